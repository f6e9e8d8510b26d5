// Stand-in for the host tool's API (not the host itself): only what the plug-in calls.
package org.jkiss.dbeaver.model.impl.auth;

import java.util.Properties;

import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.DBPDataSource;
import org.jkiss.dbeaver.model.DBPDataSourceContainer;
import org.jkiss.dbeaver.model.access.DBAAuthModel;
import org.jkiss.dbeaver.model.connection.DBPConnectionConfiguration;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;

/**
 * The database's own login: user name and password kept with the connection and passed to the driver.
 */
public abstract class AuthModelDatabaseNative<T extends AuthModelDatabaseNativeCredentials> implements DBAAuthModel<T> {

    @Override
    public T loadCredentials(DBPDataSourceContainer dataSource, DBPConnectionConfiguration configuration) {
        T credentials = createCredentials();
        credentials.setUserName(configuration.getUserName());
        credentials.setUserPassword(configuration.getUserPassword());
        return credentials;
    }

    @Override
    public void saveCredentials(DBPDataSourceContainer dataSource, DBPConnectionConfiguration configuration, T credentials) {
        configuration.setUserName(credentials.getUserName());
        configuration.setUserPassword(credentials.getUserPassword());
    }

    @Override
    public void provideCredentials(DBPDataSourceContainer dataSource, DBPConnectionConfiguration configuration, T credentials) {
        saveCredentials(dataSource, configuration, credentials);
    }

    @Override
    public void refreshCredentials(DBRProgressMonitor monitor, DBPDataSourceContainer dataSource, DBPConnectionConfiguration configuration, T credentials) throws DBException {
    }

    @Override
    public Object initAuthentication(DBRProgressMonitor monitor, DBPDataSource dataSource, T credentials, DBPConnectionConfiguration configuration, Properties connProperties) throws DBException {
        if (credentials.getUserName() != null) {
            connProperties.put("user", credentials.getUserName());
        }
        if (credentials.getUserPassword() != null) {
            connProperties.put("password", credentials.getUserPassword());
        }
        return credentials;
    }

    @Override
    public void endAuthentication(DBPDataSourceContainer dataSource, DBPConnectionConfiguration configuration, Properties connProperties) {
    }
}
