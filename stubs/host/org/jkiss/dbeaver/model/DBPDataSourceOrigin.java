// Stand-in for the host tool's API (not the host itself): only what the plug-in calls.
package org.jkiss.dbeaver.model;

public interface DBPDataSourceOrigin {
    String getType();
}
