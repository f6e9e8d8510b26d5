/*
 * Reads a data source's external parameters from an AWS secret. readParameters takes the
 * container's external parameters config and loads the AWS configuration from it. It checks that
 * credentials exist and the configuration is valid. It then builds an AWS credentials provider
 * from those credentials and reads the named secret in the configured region.
 */
package com.renritor.net.aws.provider;

import com.renritor.model.DBPDataSourceContainerPro;
import com.renritor.model.datasource.parameters.DBPAbstractParametersProvider;
import com.renritor.model.datasource.parameters.DBPDatasourceExternalParameters;
import com.renritor.net.auth.aws.AWSIAMUtils;
import com.renritor.net.auth.aws.AuthModelAWSCredentials;

import java.util.Map;

import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;

import software.amazon.awssdk.auth.credentials.AwsCredentialsProvider;

public class AwsParametersProvider extends DBPAbstractParametersProvider<AwsParametersProviderConfiguration> {

    @Override
    public Map<String, ?> readParameters(
            DBRProgressMonitor monitor,
            DBPDataSourceContainerPro dataSourceDescriptor) throws DBException {
        DBPDatasourceExternalParameters datasourceParametersConfig = dataSourceDescriptor.getExternalParametersConfig();
        // A container without an external parameters config yields null, not an exception.
        if (datasourceParametersConfig == null) {
            return null;
        }
        AwsParametersProviderConfiguration config = getConfiguration(datasourceParametersConfig,
                AwsParametersProviderConfiguration.class);

        AuthModelAWSCredentials credentials = config.getCredentials();
        // A missing credentials object and a failed valid() check raise the same error before any
        // AWS call. valid() also requires a region.
        if (credentials == null || !config.valid()) {
            throw new DBException("AWS credentials are not configured");
        }

        return readSecretFromAWS(monitor, credentials, datasourceParametersConfig, config);
    }

    @Override
    public AwsParametersProviderConfiguration createDefaultConfiguration() {
        // The default configuration starts with an empty id.
        return new AwsParametersProviderConfiguration("");
    }

    private Map<String, String> readSecretFromAWS(
            DBRProgressMonitor monitor,
            AuthModelAWSCredentials credentials,
            DBPDatasourceExternalParameters datasourceParametersConfig,
            AwsParametersProviderConfiguration awsParametersConfig
    ) throws DBException {
        try {
            AwsCredentialsProvider awsCredentialsProvider = credentials.getAuthCredentialsProvider(monitor);
            return AWSIAMUtils.readSecretValue(
                    awsParametersConfig.getRegion(),
                    datasourceParametersConfig.getSecretName(),
                    awsCredentialsProvider);
        } catch (Exception e) {
            throw new DBException("Error reading AWS secret: " + e.getMessage(), e);
        }
    }
}
