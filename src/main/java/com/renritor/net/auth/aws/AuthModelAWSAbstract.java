/*
 * Base for AWS-based database authentication models: it loads, stores and refreshes
 * AuthModelAWSCredentials on top of the parent's native user and password handling. Loading layers
 * three sources in order: the parent's stored credentials, then either the workspace session or
 * the connection's auth properties, then keys held in a runtime attribute. Saving writes the same
 * property keys that loading reads, through the shared helpers saveCredentialsToMap and
 * loadCredentialsFromMap. Three overridable flags decide which fields the credentials form offers.
 */
package com.renritor.net.auth.aws;

import com.renritor.model.auth.SMAuthUtils;

import java.util.LinkedHashMap;
import java.util.Map;

import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.DBPDataSourceContainer;
import org.jkiss.dbeaver.model.DBPDataSourceOriginExternal;
import org.jkiss.dbeaver.model.access.DBAAuthCredentialsForm;
import org.jkiss.dbeaver.model.auth.SMSession;
import org.jkiss.dbeaver.model.connection.DBPConnectionConfiguration;
import org.jkiss.dbeaver.model.impl.auth.AuthModelDatabaseNative;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;
import org.jkiss.dbeaver.runtime.DBWorkbench;
import org.jkiss.utils.CommonUtils;

public abstract class AuthModelAWSAbstract extends AuthModelDatabaseNative<AuthModelAWSCredentials> {
    @Override
    public AuthModelAWSCredentials createCredentials() {
        return new AuthModelAWSCredentials();
    }

    @Override
    public AuthModelAWSCredentials loadCredentials(DBPDataSourceContainer dataSource, DBPConnectionConfiguration configuration) {
        // The parent fills the native fields first, and the AWS fields below are then set on the
        // same object.
        final AuthModelAWSCredentials credentials = super.loadCredentials(dataSource, configuration);

        final Map<String, String> authProperties = configuration.getAuthProperties();
        // Session credentials are used only in a distributed single-user application, and only
        // when the stored properties have the session flag set. Otherwise any non-empty property
        // map is applied field by field, and a null or empty map leaves the AWS fields as the
        // parent produced them.
        if (DBWorkbench.isDistributed() && !DBWorkbench.getPlatform().getApplication().isMultiuser() && !CommonUtils.isEmpty(authProperties) && CommonUtils.toBoolean(authProperties.get(AuthModelAWSConstants.USE_SESSION_CREDENTIALS))) {
            // AWS credentials are taken from the workspace session
            updateAWSCredentialsFromSession(credentials);
        } else if (!CommonUtils.isEmpty(authProperties)) {
            // AWS credentials are stored in config
            loadCredentialsFromMap(credentials, authProperties);
        }

        // Runtime-attribute keys are merged in a single-user application, for a data source of
        // external origin, or when the session flag just loaded is set. In a multi-user
        // application, other data sources skip this step.
        if (!DBWorkbench.getPlatform().getApplication().isMultiuser()
            || dataSource.getOrigin() instanceof DBPDataSourceOriginExternal
            || credentials.isSessionCredentials()) {
            copyCredentialsFromCloudSession(credentials, configuration);
        }

        return credentials;
    }

    public DBAAuthCredentialsForm createCredentialsForm(
        DBPDataSourceContainer dataSource,
        DBPConnectionConfiguration configuration
    ) {
        // When either argument is null, as for a new connection, the form starts from fresh
        // credentials instead of loading anything.
        final AuthModelAWSCredentials credentials = dataSource != null && configuration != null
            ? this.loadCredentials(dataSource, configuration)
            : this.createCredentials();

        return new AuthModelAWSCredentialsForm(
            dataSource,
            configuration,
            credentials,
            supportsDatabaseUser(),
            supportsRegion(),
            supportsRDSServerEndpoint()
        );
    }

    private void copyCredentialsFromCloudSession(
        AuthModelAWSCredentials credentials,
        DBPConnectionConfiguration configuration
    ) {
        // The runtime attribute must hold AuthModelAWSCredentials for the cast to succeed. A
        // missing attribute leaves the credentials unchanged.
        final AuthModelAWSCredentials cloudCredentials = (AuthModelAWSCredentials) configuration.getRuntimeAttribute(AuthModelAWSConstants.IAM_CREDENTIALS);
        if (cloudCredentials == null) {
            return;
        }

        // Keys are copied only when both the access key and the secret key are empty, so keys
        // already present always take precedence. The session token is copied along with them
        // unconditionally.
        if (CommonUtils.isEmpty(credentials.getAwsAccessKey()) && CommonUtils.isEmpty(credentials.getAwsSecretKey())) {
            credentials.setAwsAccessKey(cloudCredentials.getAwsAccessKey());
            credentials.setAwsSecretKey(cloudCredentials.getAwsSecretKey());
            credentials.setAwsSessionToken(cloudCredentials.getAwsSessionToken());
            // Setting a provider clears the keys, so only a provider that is there replaces them.
            if (cloudCredentials.getAwsCredentialsProvider() != null) {
                credentials.setAwsCredentialsProvider(cloudCredentials.getAwsCredentialsProvider());
            }
        }
    }

    private void updateAWSCredentialsFromSession(AuthModelAWSCredentials iamCredentials) {
        // With no workspace session, or no AWS entry in it, the credentials keep what was loaded
        // before.
        final SMSession mainSession = DBWorkbench.getPlatform().getWorkspace().getWorkspaceSession();
        if (mainSession != null) {
            final Map<String, Object> objectMap = SMAuthUtils.getCredentialsFromSession(mainSession, AuthModelAWSConstants.AWS_PROVIDER_ID);
            if (!CommonUtils.isEmpty(objectMap)) {
                AWSIAMUtils.updateCredentialsFromSessionData(objectMap, iamCredentials);
            }
        }
    }

    // Save in configuration
    @Override
    public void saveCredentials(
        DBPDataSourceContainer dataSource,
        DBPConnectionConfiguration configuration,
        AuthModelAWSCredentials credentials
    ) {
        // Keys are gathered in a fresh insertion-ordered map and then written one by one.
        // Properties the map lacks, such as an empty profile name or region, keep whatever value
        // the configuration already held.
        final Map<String, String> authProperties = new LinkedHashMap<>();
        saveCredentialsToMap(credentials, authProperties);


        // When the password is neither saved nor shared, the access key, secret key and session
        // token entries are written as null instead of their values; all other settings are still
        // written.
        if (!dataSource.isSavePassword() && !dataSource.isSharedCredentials()) {
            authProperties.put(AuthModelAWSConstants.AWS_ACCESS_KEY, null);
            authProperties.put(AuthModelAWSConstants.AWS_SECRET_KEY, null);
            authProperties.put(AuthModelAWSConstants.AWS_SESSION_TOKEN, null);
        }

        for (Map.Entry<String, String> ap : authProperties.entrySet()) {
            configuration.setAuthProperty(ap.getKey(), ap.getValue());
        }

        // The parent then stores the native user and password part.
        super.saveCredentials(dataSource, configuration, credentials);
    }

    @Override
    public void provideCredentials(
        DBPDataSourceContainer dataSource,
        DBPConnectionConfiguration configuration,
        AuthModelAWSCredentials credentials
    ) {
        // Same steps as saveCredentials but without the save-password check, so the keys and token
        // are always written with the values the credentials hold.
        final Map<String, String> authProperties = new LinkedHashMap<>();
        saveCredentialsToMap(credentials, authProperties);

        for (Map.Entry<String, String> ap : authProperties.entrySet()) {
            configuration.setAuthProperty(ap.getKey(), ap.getValue());
        }

        super.saveCredentials(dataSource, configuration, credentials);
    }

    @Override
    public void refreshCredentials(DBRProgressMonitor monitor, DBPDataSourceContainer dataSource, DBPConnectionConfiguration configuration, AuthModelAWSCredentials credentials) throws DBException {
        // Refreshing is left entirely to the credentials object, which receives the data source.
        credentials.refreshSession(monitor, dataSource);
    }

    /**
     * Every field is assigned, so a key missing from the map overwrites the current value with
     * whatever a null lookup yields instead of leaving it alone.
     */
    public static void loadCredentialsFromMap(AuthModelAWSCredentials credentials, Map<String, String> authProperties) {
        credentials.setProfileName(authProperties.get(AuthModelAWSConstants.AWS_PROFILE_NAME));
        credentials.setRegion(authProperties.get(AuthModelAWSConstants.REGION));
        credentials.setDefaultAwsCredentials(CommonUtils.getBoolean(authProperties.get(AuthModelAWSConstants.USE_DEFAULT_AWS)));
        credentials.setSessionCredentials(CommonUtils.toBoolean(authProperties.get(AuthModelAWSConstants.USE_SESSION_CREDENTIALS)));
        credentials.setUsePasswordCredentials(CommonUtils.toBoolean(authProperties.get(AuthModelAWSConstants.USE_PASSWORD)));
        credentials.setAwsAccessKey(authProperties.get(AuthModelAWSConstants.AWS_ACCESS_KEY));
        credentials.setAwsSecretKey(authProperties.get(AuthModelAWSConstants.AWS_SECRET_KEY));
        credentials.setAwsSessionToken(authProperties.get(AuthModelAWSConstants.AWS_SESSION_TOKEN));
        credentials.setSsoOverCli(CommonUtils.getBoolean(authProperties.get(AuthModelAWSConstants.AWS_SSO_OVER_CLI)));
        credentials.setAwsAssumeRoleName(authProperties.get(AuthModelAWSConstants.AWS_ROLE_NAME));
        credentials.setAwsServerEndpoint(authProperties.get(AuthModelAWSConstants.AWS_RDS_HOST_NAME));
        credentials.setCrossAccountAccess(CommonUtils.getBoolean(authProperties.get(AuthModelAWSConstants.AWS_CROSS_ACCOUNT_ACCESS)));
        credentials.setAwsAssumeAccountId(authProperties.get(AuthModelAWSConstants.AWS_ACCOUNT_ID));
        credentials.setAwsExternalId(authProperties.get(AuthModelAWSConstants.AWS_EXTERNAL_ID));
        credentials.setSecretName(authProperties.get(AuthModelAWSConstants.AWS_SECRET_NAME));
    }

    /**
     * Flags are always written as "true" or "false". Profile, region, account id and role name are
     * written only when non-empty. Empty keys, token, secret name and external id are stored as
     * null, and the server endpoint is stored as it is.
     */
    public static void saveCredentialsToMap(AuthModelAWSCredentials credentials, Map<String, String> authProperties) {
        if (!CommonUtils.isEmpty(credentials.getProfileName())) {
            authProperties.put(AuthModelAWSConstants.AWS_PROFILE_NAME, credentials.getProfileName());
        }
        if (!CommonUtils.isEmpty(credentials.getRegion())) {
            authProperties.put(AuthModelAWSConstants.REGION, credentials.getRegion());
        }
        authProperties.put(AuthModelAWSConstants.USE_DEFAULT_AWS, String.valueOf(credentials.isDefaultAwsCredentials()));
        authProperties.put(AuthModelAWSConstants.USE_SESSION_CREDENTIALS, String.valueOf(credentials.isSessionCredentials()));
        authProperties.put(AuthModelAWSConstants.USE_PASSWORD, String.valueOf(credentials.isUsePasswordCredentials()));
        authProperties.put(AuthModelAWSConstants.AWS_ACCESS_KEY, CommonUtils.nullIfEmpty(credentials.getAwsAccessKey()));
        authProperties.put(AuthModelAWSConstants.AWS_SECRET_KEY, CommonUtils.nullIfEmpty(credentials.getAwsSecretKey()));
        authProperties.put(AuthModelAWSConstants.AWS_SESSION_TOKEN, CommonUtils.nullIfEmpty(credentials.getAwsSessionToken()));
        authProperties.put(AuthModelAWSConstants.AWS_SSO_OVER_CLI, String.valueOf(credentials.isSsoOverCli()));
        authProperties.put(AuthModelAWSConstants.AWS_CROSS_ACCOUNT_ACCESS, String.valueOf(credentials.isCrossAccountAccess()));
        if (!CommonUtils.isEmpty(credentials.getAwsAssumeAccountId())) {
            authProperties.put(AuthModelAWSConstants.AWS_ACCOUNT_ID, credentials.getAwsAssumeAccountId());
        }
        if (!CommonUtils.isEmpty(credentials.getAwsAssumeRoleName())) {
            authProperties.put(AuthModelAWSConstants.AWS_ROLE_NAME, credentials.getAwsAssumeRoleName());
        }
        authProperties.put(AuthModelAWSConstants.AWS_RDS_HOST_NAME, credentials.getAwsServerEndpoint());
        authProperties.put(AuthModelAWSConstants.AWS_SECRET_NAME, CommonUtils.nullIfEmpty(credentials.getSecretName()));
        authProperties.put(AuthModelAWSConstants.AWS_EXTERNAL_ID, CommonUtils.nullIfEmpty(credentials.getAwsExternalId()));
    }

    public boolean supportsDatabaseUser() {
        return true;
    }

    /**
     * Region support follows the database-user flag, so a subclass that turns off
     * supportsDatabaseUser also reports no region support unless it overrides supportsRegion too.
     */
    public boolean supportsRegion() {
        return supportsDatabaseUser();
    }

    public boolean supportsRDSServerEndpoint() {
        return true;
    }
}
