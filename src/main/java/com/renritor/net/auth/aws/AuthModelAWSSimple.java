/*
 * Registers the "iam_simple" model. It does credential work only for drivers whose id contains
 * "athena": it resolves AWS credentials and passes them to the driver as connection properties.
 * Other drivers get the credentials back untouched. Its credentials type hides the user name,
 * `endAuthentication` does nothing, and database users are not supported.
 */
package com.renritor.net.auth.aws;

import java.util.Properties;

import org.jkiss.code.NotNull;
import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.DBPDataSource;
import org.jkiss.dbeaver.model.DBPDataSourceContainer;
import org.jkiss.dbeaver.model.connection.DBPConnectionConfiguration;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;
import org.jkiss.utils.CommonUtils;

import software.amazon.awssdk.auth.credentials.AwsCredentials;
import software.amazon.awssdk.auth.credentials.AwsCredentialsProvider;
import software.amazon.awssdk.auth.credentials.AwsSessionCredentials;

public class AuthModelAWSSimple extends AuthModelAWSAbstract {

    public static final String ID = "iam_simple";

    public AuthModelAWSSimple() {
    }

    @Override
    public AuthModelAWSCredentials createCredentials() {
        return new AuthModelAWSNeptuneCredentials();
    }

    @Override
    public Object initAuthentication(
        @NotNull DBRProgressMonitor monitor,
        @NotNull DBPDataSource dataSource,
        @NotNull AuthModelAWSCredentials credentials,
        @NotNull DBPConnectionConfiguration configuration,
        @NotNull Properties connProperties)
        throws DBException
    {
        // This is a substring test on the driver id, so any driver whose id contains "athena"
        // takes this path.
        if (dataSource.getContainer().getDriver().getId().contains("athena")) {
            return AWSIAMUtils.tryExecuteRecover(
                monitor,
                credentials,
                () -> initAthenaAuthentication(monitor, dataSource, credentials, configuration, connProperties));
        }
        return credentials;
    }

    @Deprecated
    private Object initAthenaAuthentication(
        @NotNull DBRProgressMonitor monitor,
        @NotNull DBPDataSource dataSource,
        @NotNull AuthModelAWSCredentials credentials,
        @NotNull DBPConnectionConfiguration configuration,
        @NotNull Properties connProperties)
        throws DBException
    {
        // Server name holds the region, with the "AwsRegion" provider property as fallback when it
        // is empty.
        String regionName = configuration.getServerName();
        // An empty server name falls back to the Athena region provider property. If both are
        // empty, the call fails before any credentials are resolved.
        if (CommonUtils.isEmpty(regionName)) {
            regionName = configuration.getProviderProperty(AuthModelAWSConstants.ATHENA_REGION_PROVIDER_PROPERTY);
        }

        if (CommonUtils.isEmpty(regionName)) {
            throw new DBException("AWS region not specified");
        }

        // The region is stored before the provider is built, so the provider is created with it
        // set.
        credentials.setRegion(regionName);

        AwsCredentialsProvider credentialsProvider = credentials.getAuthCredentialsProvider(monitor, configuration);
        AwsCredentials awsCredentials = credentialsProvider.resolveCredentials();

        // The arguments are comma-joined: key K, secret S and token T give "K,S,T", and without
        // session credentials only "K,S".
        StringBuilder cpParams = new StringBuilder();
        if (!CommonUtils.isEmpty(awsCredentials.accessKeyId())) {
            cpParams.append(awsCredentials.accessKeyId()).append(",").append(awsCredentials.secretAccessKey());
        }
        if (awsCredentials instanceof AwsSessionCredentials sessionCredentials) {
            cpParams.append(",").append(sessionCredentials.sessionToken());
        }

        // The driver is told which provider class to load, and the joined string is passed as that
        // class's arguments.
        connProperties.put("AwsCredentialsProviderClass", "com.renritor.db.athena.AthenaCredentialsProvider");
        connProperties.put("AwsCredentialsProviderArguments", cpParams.toString());

        return credentials;
    }

    @Override
    public void endAuthentication(
        DBPDataSourceContainer dataSource,
        DBPConnectionConfiguration configuration, Properties connProperties)
    {
    }

    @Override
    public boolean supportsDatabaseUser() {
        // Returning false marks this model as not supporting database users.
        return false;
    }

}
