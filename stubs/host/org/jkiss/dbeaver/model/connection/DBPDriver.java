// Stand-in for the host tool's API (not the host itself): only what the plug-in calls.
package org.jkiss.dbeaver.model.connection;

/**
 * A driver with an URL template, in which {host}, {port} and {database} are replaced.
 */
public class DBPDriver {
    private final String id;
    private final String urlTemplate;

    public DBPDriver(String id, String urlTemplate) {
        this.id = id;
        this.urlTemplate = urlTemplate;
    }

    public String getId() {
        return id;
    }

    public String getConnectionURL(DBPConnectionConfiguration configuration) {
        return urlTemplate.replace("{host}", String.valueOf(configuration.getHostName()))
            .replace("{port}", String.valueOf(configuration.getHostPort()))
            .replace("{database}", String.valueOf(configuration.getDatabaseName()));
    }
}
