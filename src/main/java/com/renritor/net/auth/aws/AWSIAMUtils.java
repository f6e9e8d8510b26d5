/*
 * Reads database login data from a Secrets Manager secret and merges it into a connection's
 * credentials and configuration; it also builds STS clients and retries a call once after a token
 * expiry. readSecretValue fetches the secret and parses it into a string map, and
 * initSecretAuthentication applies that map, rebuilding the connection URL only when host, port or
 * database actually changed. updateCredentialsFromSessionData fills an existing credentials object
 * in place from session data through Gson. tryExecuteRecover relies on isTokenExpiredError to
 * decide whether to refresh the session and run the call a second time.
 */
package com.renritor.net.auth.aws;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.InstanceCreator;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.Map;

import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.Log;
import org.jkiss.dbeaver.model.DBPDataSource;
import org.jkiss.dbeaver.model.connection.DBPConnectionConfiguration;
import org.jkiss.dbeaver.model.data.json.JSONUtils;
import org.jkiss.dbeaver.model.runtime.DBRInvoker;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;
import org.jkiss.utils.Base64;
import org.jkiss.utils.CommonUtils;

import software.amazon.awssdk.auth.credentials.AwsCredentialsProvider;
import software.amazon.awssdk.core.client.config.ClientOverrideConfiguration;
import software.amazon.awssdk.core.retry.RetryMode;
import software.amazon.awssdk.http.apache.ApacheHttpClient;
import software.amazon.awssdk.regions.PartitionMetadata;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.secretsmanager.SecretsManagerClient;
import software.amazon.awssdk.services.secretsmanager.model.GetSecretValueRequest;
import software.amazon.awssdk.services.secretsmanager.model.GetSecretValueResponse;
import software.amazon.awssdk.services.sso.auth.ExpiredTokenException;
import software.amazon.awssdk.services.sts.StsClient;

public class AWSIAMUtils {
    private static final Log log = Log.getLog(AWSIAMUtils.class);

    /**
     * Gson target type for the secret body: a flat JSON object whose values are all read as
     * strings.
     */
    private static final Type SECRET_TYPE = new TypeToken<Map<String, String>>() {}.getType();
    public static final String AWS_SSM_HANDLER_ID = "aws_ssm";

    public static void initSecretAuthentication(
        AuthModelAWSCredentials credentials,
        String region,
        String secretName,
        AwsCredentialsProvider credentialsProvider,
        DBPDataSource dataSource,
        DBPConnectionConfiguration configuration
    ) throws DBException {

        // The password field is mandatory. If it is missing, DBException aborts before any
        // username or configuration change is made.
        final Map<String, String> map = readSecretValue(region, secretName, credentialsProvider);
        final String password = map.get("password");

        if (password != null) {
            credentials.setUserPassword(password);
        } else {
            throw new DBException("Secret doesn't contain a password, please verify that your secret has the required field");
        }

        // A username from the secret always replaces the configured one; a mismatch is only logged
        // as a warning, never rejected.
        final String username = map.get(AuthModelAWSConstants.CONNECTON_PARAM_USERNAME);
        if (username != null) {
            if (!username.equals(credentials.getUserName())) {
                log.warn("Expected username is different from actual: actual = " + username + ", expected = " + credentials.getUserName());
            }
            credentials.setUserName(username);
        }

        // For example, if the secret holds port "5433" and the configuration has "5432", the port
        // is replaced, the flag becomes true and the URL is rebuilt. If every value matches or is
        // absent, the URL is left untouched.
        boolean connectionUrlChanged = false;
        final String host = map.get("host");
        final String port = map.get("port");
        // Host and port from the secret are ignored whenever the connection has the aws_ssm
        // handler, so such a connection keeps its configured endpoint; the database name is still
        // applied.
        if (!configuration.hasHandler(AWS_SSM_HANDLER_ID)) {
            if (host != null && !host.equals(configuration.getHostName())) {
                log.debug("Expected host is different from actual: actual = " + host + ", expected = " + configuration.getHostName());
                configuration.setHostName(host);
                connectionUrlChanged = true;
            }
            if (port != null && !port.equals(configuration.getHostPort())) {
                log.debug("Expected port is different from actual: actual = " + port + ", expected = " + configuration.getHostPort());
                configuration.setHostPort(port);
                connectionUrlChanged = true;
            }
        }

        final String database = map.get(AuthModelAWSConstants.CONNECTON_PARAM_DBNAME);
        if (database != null && !database.equals(configuration.getDatabaseName())) {
            log.debug("Expected database is different from actual: actual = " + database + ", expected = " + configuration.getDatabaseName());
            configuration.setDatabaseName(database);
            connectionUrlChanged = true;
        }

        // Need to reconfigure URL to apply host/port/database changes
        if (connectionUrlChanged) {
            configuration.setUrl(dataSource.getContainer().getDriver().getConnectionURL(configuration));
        }
    }

    public static Map<String, String> readSecretValue(
        String region,
        String secretName,
        AwsCredentialsProvider credentialsProvider
    ) throws DBException {
        String secretJSON;
        // A new client is built for every call from the given region name and credentials
        // provider, and try-with-resources closes it as soon as the response is read.
        try (SecretsManagerClient client = SecretsManagerClient.builder()
            .region(Region.of(region))
            .credentialsProvider(credentialsProvider)
            .build()
        ) {
            final GetSecretValueRequest getSecretValueRequest = GetSecretValueRequest.builder()
                .secretId(secretName)
                .build();
            final GetSecretValueResponse getSecretValueResponse = client.getSecretValue(getSecretValueRequest);

            // Text secrets are used as they are. Otherwise the binary payload is read as UTF-8
            // text, Base64-decoded, and turned into a string with the platform default charset.
            if (getSecretValueResponse.secretString() != null) {
                secretJSON = getSecretValueResponse.secretString();
            } else {
                secretJSON = new String(Base64.decode(getSecretValueResponse.secretBinary().asUtf8String()));
            }
        }
        final Gson gson = new Gson();
        // A body that fails JSON parsing but has no newline becomes the single-entry map
        // {password: body}, so a plain-text password still satisfies initSecretAuthentication; a
        // multi-line body is rejected.
        try {
            return gson.fromJson(secretJSON, SECRET_TYPE);
        } catch (JsonSyntaxException e) {
            // The secret might be a raw string (plaintext password or key) and not in JSON format
            if (!secretJSON.contains("\n")) {
                return Map.of("password", secretJSON);
            } else {
                throw new DBException("The secret value must be in JSON or plaintext format.");
            }
        }
    }

    public static void updateCredentialsFromSessionData(
        Map<String, Object> objectMap,
        AuthModelAWSCredentials iamCredentials
    ) {
        // Only the "aws-credentials" object inside the session data is used. An absent or empty
        // object leaves iamCredentials untouched.
        Map<String, Object> credentialsMap = JSONUtils.getObjectOrNull(objectMap, AuthModelAWSConstants.AUTH_AWS_CREDENTIALS);
        if (!CommonUtils.isEmpty(credentialsMap)) {
            log.debug("Use AWS credentials from current session");
            // resetSettings clears the target first, so fields absent from the session map end at
            // their reset values instead of keeping old ones. The session-credentials flag is
            // saved and restored around this, so its value never comes from the session map.
            boolean originalSessionCredentials = iamCredentials.isSessionCredentials();
            iamCredentials.resetSettings();
            // The instance creator hands Gson the existing object instead of a new one. The
            // map-to-JSON-tree-to-object round trip therefore writes the fields straight into
            // iamCredentials, and the return value of fromJson can be ignored.
            InstanceCreator<AuthModelAWSCredentials> iamCredCreator = type -> iamCredentials;
            Gson gson = new GsonBuilder()
                .registerTypeAdapter(AuthModelAWSCredentials.class, iamCredCreator)
                .create();
            gson.fromJson(gson.toJsonTree(credentialsMap), AuthModelAWSCredentials.class);
            iamCredentials.setSessionCredentials(originalSessionCredentials);
        }
    }

    public static StsClient createStsClient(AwsCredentialsProvider credentialsProvider, Region region) {
        // Each client gets its own Apache HTTP client capped at 500 connections and uses the SDK's
        // adaptive retry mode. The caller owns the returned client and is responsible for closing
        // it.
        return StsClient.builder()
            .region(region)
            .httpClientBuilder(ApacheHttpClient.builder().maxConnections(500))
            .overrideConfiguration(ClientOverrideConfiguration.builder().retryStrategy(RetryMode.ADAPTIVE_V2).build())
            .credentialsProvider(credentialsProvider)
            .build();
    }

    public static <T> T tryExecuteRecover(
        DBRProgressMonitor monitor,
        AuthModelAWSCredentials credentials,
        DBRInvoker<T> runnable
    ) throws DBException {
        // There is exactly one retry: on a recognized token-expiry error the session is refreshed
        // with no data source and the call runs once more. Any exception from the refresh or the
        // second run propagates, and every other error is rethrown unchanged.
        try {
            return runnable.invoke();
        } catch (Exception e) {
            if (isTokenExpiredError(e)) {
                credentials.refreshSession(monitor, null);
                return runnable.invoke();
            } else {
                throw e;
            }
        }
    }

    /**
     * Returns true if the token was expired.
     */
    public static boolean isTokenExpiredError(Exception e)
    {
        // Matching is by exception type or by lower-cased substrings of the message, so any
        // wording containing one of these phrases counts. That includes a shut-down connection
        // pool, which triggers a refresh just as an expired token does.
        final String message = CommonUtils.notEmpty(e.getMessage()).toLowerCase();
        return e instanceof ExpiredTokenException ||
            message.contains("token is expired") ||
            message.contains("token has expired") ||
            message.contains("token not found or invalid") ||
            message.contains("token included in the request is expired") ||
            message.contains("connection pool shut down");
    }

    /**
     * Maps a region name to the partition id used in ARNs; for example, "us-east-1" gives "aws".
     */
    public static String getArnPartition(String region) {
        return PartitionMetadata.of(Region.of(region)).id();
    }
}
