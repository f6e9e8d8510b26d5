// Stand-in for the host tool's API (not the host itself): only what the plug-in calls.
package org.jkiss.dbeaver.model.access;

import java.util.Properties;

import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.DBPDataSource;
import org.jkiss.dbeaver.model.DBPDataSourceContainer;
import org.jkiss.dbeaver.model.connection.DBPConnectionConfiguration;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;

public interface DBAAuthModel<T extends DBAAuthCredentials> {
    T createCredentials();

    T loadCredentials(DBPDataSourceContainer dataSource, DBPConnectionConfiguration configuration);

    void saveCredentials(DBPDataSourceContainer dataSource, DBPConnectionConfiguration configuration, T credentials);

    void provideCredentials(DBPDataSourceContainer dataSource, DBPConnectionConfiguration configuration, T credentials);

    void refreshCredentials(DBRProgressMonitor monitor, DBPDataSourceContainer dataSource, DBPConnectionConfiguration configuration, T credentials) throws DBException;

    Object initAuthentication(DBRProgressMonitor monitor, DBPDataSource dataSource, T credentials, DBPConnectionConfiguration configuration, Properties connProperties) throws DBException;

    void endAuthentication(DBPDataSourceContainer dataSource, DBPConnectionConfiguration configuration, Properties connProperties);
}
