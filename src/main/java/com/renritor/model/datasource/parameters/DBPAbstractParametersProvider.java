package com.renritor.model.datasource.parameters;

import com.renritor.model.DBPDataSourceContainerPro;

import java.util.Map;

import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;

/**
 * Reads a data source's connection parameters from an outside store.
 */
public abstract class DBPAbstractParametersProvider<T extends DBPParametersConfiguration> {

    public abstract Map<String, ?> readParameters(DBRProgressMonitor monitor, DBPDataSourceContainerPro dataSource) throws DBException;

    public abstract T createDefaultConfiguration();

    /**
     * The provider's configuration of the data source, restored from its serialized secrets.
     */
    protected T getConfiguration(DBPDatasourceExternalParameters parameters, Class<T> type) {
        T configuration = createDefaultConfiguration();
        if (configuration instanceof DBPComplexSecretParameters secretParameters && parameters.getConfigurationSecrets() != null) {
            secretParameters.resolveSecrets(parameters.getConfigurationSecrets());
        }
        return type.cast(configuration);
    }

    /**
     * Reads the parameters and puts them into the data source's connection through the mapping rules.
     */
    public void applyParameters(DBRProgressMonitor monitor, DBPDataSourceContainerPro dataSource) throws DBException {
        Map<String, ?> values = readParameters(monitor, dataSource);
        if (values != null) {
            createDefaultConfiguration().mappingRule.apply(values, dataSource.getConnectionConfiguration());
        }
    }
}
