// Stand-in for the host tool's API (not the host itself): only what the plug-in calls.
package org.jkiss.dbeaver.model;

import org.jkiss.dbeaver.model.connection.DBPConnectionConfiguration;
import org.jkiss.dbeaver.model.connection.DBPDriver;

public interface DBPDataSourceContainer {
    DBPDataSourceOrigin getOrigin();

    boolean isSavePassword();

    boolean isSharedCredentials();

    DBPDriver getDriver();

    DBPConnectionConfiguration getConnectionConfiguration();
}
