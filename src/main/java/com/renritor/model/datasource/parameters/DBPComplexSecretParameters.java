package com.renritor.model.datasource.parameters;

/**
 * A configuration that keeps its secrets as one serialized text.
 */
public interface DBPComplexSecretParameters {
    String serializeSecrets();

    void resolveSecrets(String serializedProperties);
}
