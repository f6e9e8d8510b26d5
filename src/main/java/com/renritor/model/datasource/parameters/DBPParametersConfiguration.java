package com.renritor.model.datasource.parameters;

import java.util.HashMap;
import java.util.Map;

import org.jkiss.dbeaver.model.connection.DBPConnectionConfiguration;
import org.jkiss.utils.CommonUtils;

/**
 * One configuration of a parameters provider, with the rules that map the values it reads to
 * connection parameters.
 */
public class DBPParametersConfiguration {
    protected final MappingRule mappingRule = new MappingRule();
    private final String providerId;
    private final String id;

    public DBPParametersConfiguration(String providerId, String id) {
        this.providerId = providerId;
        this.id = id;
    }

    public boolean valid() {
        return !CommonUtils.isEmpty(providerId) && id != null;
    }

    public static class MappingRule {
        private final Map<String, String> rules = new HashMap<>();

        public void addRule(String secretKey, String parameterName) {
            rules.put(secretKey, parameterName);
        }

        /**
         * Puts each value into the connection under its mapped parameter name, or its own name
         * when no rule maps it; names that are not connection fields become provider properties.
         */
        public void apply(Map<String, ?> values, DBPConnectionConfiguration configuration) {
            values.forEach((key, value) -> {
                String text = CommonUtils.toString(value);
                String name = rules.getOrDefault(key, key);
                switch (name) {
                    case "host" -> configuration.setHostName(text);
                    case "port" -> configuration.setHostPort(text);
                    case "database" -> configuration.setDatabaseName(text);
                    case "user" -> configuration.setUserName(text);
                    case "password" -> configuration.setUserPassword(text);
                    default -> configuration.setProviderProperty(name, text);
                }
            });
        }
    }
}
