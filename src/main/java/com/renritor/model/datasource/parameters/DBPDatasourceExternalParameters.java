package com.renritor.model.datasource.parameters;

/**
 * A data source's link to an external parameters provider: the secret to read, and the provider
 * configuration's secrets as DBPComplexSecretParameters serialized them.
 */
public class DBPDatasourceExternalParameters {
    private final String secretName;
    private final String configurationSecrets;

    public DBPDatasourceExternalParameters(String secretName, String configurationSecrets) {
        this.secretName = secretName;
        this.configurationSecrets = configurationSecrets;
    }

    public String getSecretName() {
        return secretName;
    }

    public String getConfigurationSecrets() {
        return configurationSecrets;
    }
}
