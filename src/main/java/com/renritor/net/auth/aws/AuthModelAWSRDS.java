/*
 * Provides IAM authentication for RDS. Unless password credentials or an explicit password are
 * configured, it resolves region, host and port. It then either generates an RDS auth token or
 * reads the login from Secrets Manager, stores the result in the credentials, and finally
 * delegates to the base class, which runs after the credentials are filled.
 */
package com.renritor.net.auth.aws;

import java.util.Properties;

import org.jkiss.code.NotNull;
import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.Log;
import org.jkiss.dbeaver.model.DBPDataSource;
import org.jkiss.dbeaver.model.DBPDataSourceContainer;
import org.jkiss.dbeaver.model.connection.DBPConnectionConfiguration;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;
import org.jkiss.utils.CommonUtils;

import software.amazon.awssdk.auth.credentials.AwsCredentialsProvider;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.rds.RdsUtilities;
import software.amazon.awssdk.services.rds.model.GenerateAuthenticationTokenRequest;

public class AuthModelAWSRDS extends AuthModelAWSAbstract {

    public static final String ID = "iam";

    private static final Log log = Log.getLog(AuthModelAWSRDS.class);


    @Override
    public Object initAuthentication(
        @NotNull DBRProgressMonitor monitor,
        @NotNull DBPDataSource dataSource,
        @NotNull AuthModelAWSCredentials credentials,
        @NotNull DBPConnectionConfiguration configuration,
        @NotNull Properties connProperties)
        throws DBException
    {
        // Both early returns skip IAM token work: either the credentials use password mode, or the
        // configuration already holds a non-empty password.
        if (credentials.isUsePasswordCredentials()) {
            return super.initAuthentication(monitor, dataSource, credentials, configuration, connProperties);
        }
        if (CommonUtils.isNotEmpty(configuration.getUserPassword())) {
            return super.initAuthentication(monitor, dataSource, credentials, configuration, connProperties);
        }
        // Generate temporary password
        String region = credentials.getRegion();
        // Region fallback order is credentials, then the configuration's auth property, then the
        // global region id.
        if (CommonUtils.isEmpty(region)) {
            region = configuration.getAuthProperty(AuthModelAWSConstants.REGION);
        }
        if (CommonUtils.isEmpty(region)) {
            region = Region.AWS_GLOBAL.id();
        }

        // The database user comes from the configuration, not from the credentials. It is copied
        // into the credentials only after a token is made.
        String username = configuration.getUserName();

        // Read actual host/port from resolved connection
        DBPConnectionConfiguration realConfig = dataSource.getContainer().getConnectionConfiguration();

        // An endpoint override may carry a port: "host:5433" becomes host "host" and port 5433.
        // Only the last colon splits. With no colon, or a suffix that parses to zero or less, the
        // port falls back to the resolved connection's port.
        String realHostName = credentials.getAwsServerEndpoint();
        int realPortNumber = 0;
        if (!CommonUtils.isEmpty(realHostName)) {
            // Trim ':xxx' from hostname
            int divPos = realHostName.lastIndexOf(':');
            if (divPos != -1) {
                realPortNumber =CommonUtils.toInt(realHostName.substring(divPos + 1));
                realHostName = realHostName.substring(0, divPos);
            }
        }

        String hostname = CommonUtils.isEmpty(realHostName) ? realConfig.getHostName() : realHostName;
        if (CommonUtils.isEmpty(hostname)) {
            throw new DBException("Host name is empty");
        }
        // If neither the endpoint nor the resolved configuration yields a positive port, the
        // connection fails before any AWS call.
        int port = realPortNumber <= 0 ? CommonUtils.toInt(realConfig.getHostPort()) : realPortNumber;
        if (port <= 0) {
            throw new DBException("Port number not specified");
        }

        // This copy is effectively final for the lambda. It is also stored back into the
        // credentials so later steps see the resolved region.
        String finalRegion = region;
        credentials.setRegion(finalRegion);

        // The lambda's null return is discarded; its effect is the user name and password it
        // writes into the credentials.
        AWSIAMUtils.tryExecuteRecover(monitor, credentials, () -> {
            AwsCredentialsProvider credentialsProvider = credentials.getAuthCredentialsProvider(monitor, configuration);

            String secretName = credentials.getSecretName();
            // An empty secret name selects token generation; any secret name switches to Secrets
            // Manager.
            if (CommonUtils.isEmpty(secretName)) {
                initRDSTokenAuthentication(monitor, credentials, finalRegion, username, hostname, port, credentialsProvider);
            } else {
                AWSIAMUtils.initSecretAuthentication(credentials, finalRegion, secretName, credentialsProvider, dataSource, configuration);
            }
            return null;
        });

        return super.initAuthentication(monitor, dataSource, credentials, configuration, connProperties);
    }

    /**
     * Builds a token request from host, port, region and user, signed through the given provider,
     * and stores the short-lived token as the password. An empty user name fails first.
     */
    private void initRDSTokenAuthentication(DBRProgressMonitor monitor, AuthModelAWSCredentials credentials, String region, String username, String hostname, int port, AwsCredentialsProvider credentialsProvider) throws DBException {
        if (CommonUtils.isEmpty(username)) {
            throw new DBException("username is empty");
        }

        final RdsUtilities rdsUtils = RdsUtilities.builder()
            .credentialsProvider(credentialsProvider)
            .build();

        GenerateAuthenticationTokenRequest req = GenerateAuthenticationTokenRequest.builder()
            .hostname(hostname)
            .port(port)
            .region(Region.of(region))
            .username(username)
            .credentialsProvider(credentialsProvider)
            .build();

        // Token generation gets its own recovery wrapper, nested inside the one in
        // `initAuthentication`.
        String rdsAuthToken = AWSIAMUtils.tryExecuteRecover(monitor, credentials, () -> rdsUtils.generateAuthenticationToken(req));

        credentials.setUserName(username);
        credentials.setUserPassword(rdsAuthToken);
    }

    @Override
    public void endAuthentication(
        DBPDataSourceContainer dataSource,
        DBPConnectionConfiguration configuration,
        Properties connProperties)
    {
        super.endAuthentication(dataSource, configuration, connProperties);
    }

}
