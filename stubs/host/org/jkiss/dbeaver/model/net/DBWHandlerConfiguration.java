// Stand-in for the host tool's API (not the host itself): only what the plug-in calls.
package org.jkiss.dbeaver.model.net;

import java.util.LinkedHashMap;
import java.util.Map;

import org.jkiss.dbeaver.model.DBPDataSourceContainer;
import org.jkiss.utils.CommonUtils;

public class DBWHandlerConfiguration {
    private final String id;
    private final DBPDataSourceContainer dataSource;
    private final Map<String, String> properties = new LinkedHashMap<>();
    private final Map<String, String> secureProperties = new LinkedHashMap<>();

    public DBWHandlerConfiguration(String id, DBPDataSourceContainer dataSource) {
        this.id = id;
        this.dataSource = dataSource;
    }

    public String getId() {
        return id;
    }

    public DBPDataSourceContainer getDataSource() {
        return dataSource;
    }

    public String getStringProperty(String name) {
        return properties.get(name);
    }

    public boolean getBooleanProperty(String name) {
        return CommonUtils.toBoolean(properties.get(name));
    }

    public void setProperty(String name, String value) {
        properties.put(name, value);
    }

    public Map<String, String> getSecureProperties() {
        return secureProperties;
    }
}
