/*
 * Holds the AWS authentication settings of a connection and turns them into an AWS SDK credentials
 * provider. Callers go through getAuthCredentialsProvider, which builds or reuses a cached
 * provider from a named profile, the SDK default chain, or static keys. Static keys may come from
 * the user session or from the connection's user name and password. When SSO over the CLI is on, a
 * failed resolution triggers an AWS CLI SSO login, and a configured role name wraps the result in
 * an STS assume-role provider. The cached provider is shared state: the key and auth-type setters
 * drop it so the next call rebuilds it, while refreshSession and closeSession run CLI login and
 * logout for SSO.
 */
package com.renritor.net.auth.aws;

import com.renritor.model.auth.SMAuthUtils;
import com.renritor.model.auth.SMSessionAuthCredentials;
import com.renritor.net.auth.aws.model.AwsCredentialsHolder;

import java.io.BufferedReader;
import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.Log;
import org.jkiss.dbeaver.model.DBPDataSourceContainer;
import org.jkiss.dbeaver.model.access.DBAAuthCredentialsWithComplexProperties;
import org.jkiss.dbeaver.model.auth.AuthProperty;
import org.jkiss.dbeaver.model.connection.DBPConnectionConfiguration;
import org.jkiss.dbeaver.model.exec.DBCException;
import org.jkiss.dbeaver.model.impl.auth.AuthModelDatabaseNativeCredentials;
import org.jkiss.dbeaver.model.meta.IPropertyValueListProvider;
import org.jkiss.dbeaver.model.meta.Property;
import org.jkiss.dbeaver.model.meta.SecureProperty;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;
import org.jkiss.dbeaver.runtime.DBWorkbench;
import org.jkiss.dbeaver.runtime.ui.UIServiceAuth;
import org.jkiss.dbeaver.utils.RuntimeUtils;
import org.jkiss.utils.CommonUtils;

import software.amazon.awssdk.auth.credentials.AwsBasicCredentials;
import software.amazon.awssdk.auth.credentials.AwsCredentials;
import software.amazon.awssdk.auth.credentials.AwsCredentialsProvider;
import software.amazon.awssdk.auth.credentials.AwsSessionCredentials;
import software.amazon.awssdk.auth.credentials.DefaultCredentialsProvider;
import software.amazon.awssdk.auth.credentials.ProfileCredentialsProvider;
import software.amazon.awssdk.auth.credentials.StaticCredentialsProvider;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.sts.StsClient;
import software.amazon.awssdk.services.sts.auth.StsAssumeRoleCredentialsProvider;
import software.amazon.awssdk.services.sts.auth.StsAssumeRoleWithWebIdentityCredentialsProvider;
import software.amazon.awssdk.services.sts.model.AssumeRoleRequest;
import software.amazon.awssdk.services.sts.model.AssumeRoleWithWebIdentityRequest;

/**
 * Implements the session, complex-property and holder contracts, so one object is filled from the
 * property editor, from session data and from stored configuration.
 */
public class AuthModelAWSCredentials extends AuthModelDatabaseNativeCredentials implements SMSessionAuthCredentials,
        DBAAuthCredentialsWithComplexProperties, AwsCredentialsHolder {

    private static final Log log = Log.getLog(AuthModelAWSCredentials.class);

    /**
     * Role session name sent with every AssumeRole and AssumeRoleWithWebIdentity request built in
     * assumeAccountRole.
     */
    private static final String ROLE_SESSION_NAME = "dbeaver";
    /**
     * Used as the auth context key both in the AuthProperty annotations below and in the
     * SMAuthUtils session lookups.
     */
    public static final String AWS_AUTH_CONTEXT_TYPE = "aws";

    /**
     * UNIX_LINES makes only the newline a line terminator, and MULTILINE lets ^ and $ match at
     * each line, so group 1 captures the whole URL line and group 2 the whole code line printed by
     * the CLI during SSO login.
     */
    private static final Pattern AWS_CLI_LOGIN_OUTPUT = Pattern.compile(
        "Attempting to automatically open the SSO authorization page in your default browser.\n" +
            "If the browser does not open or you wish to use a different device to authorize this request," +
            " open the following URL:\n" +
            "\n" +
            "^(.*?)$" +
            "\n" +
            "\n" +
            "Then enter the code:\n" +
            "\n" +
            "^(.*?)$",
        Pattern.UNIX_LINES | Pattern.MULTILINE);

    private String region;
    private String awsServerEndpoint;
    private String profileName;
    private String pluginName;
    private boolean defaultAwsCredentials;
    private boolean sessionCredentials;
    /**
     * Marked transient, so serializers that honor the modifier do not store it, unlike the other
     * auth-type flags.
     */
    private transient boolean usePasswordCredentials;

    /**
     * Keys and token are secure properties, unlike the settings flagged nonSecuredProperty further
     * down.
     */
    @SecureProperty
    private String awsAccessKey;
    @SecureProperty
    private String awsSecretKey;
    @SecureProperty
    private String awsSessionToken;

    /**
     * Cache filled by resolveCredentialsProvider; a null value means the next request builds a new
     * provider from the current settings.
     */
    private transient AwsCredentialsProvider awsCredentialsProvider;
    private String secretName;

    /**
     * When set, credential resolution failures trigger an AWS CLI SSO login, and closeSession runs
     * an SSO logout.
     */
    private boolean ssoOverCli;
    private boolean crossAccountAccess;
    private String awsAssumeAccountId;
    private String awsAssumeRoleName;
    private String awsExternalId;

    /**
     * Starts as an empty map rather than null, which the copy constructor depends on when it
     * copies the source's attributes.
     */
    private transient Map<String, ?> attributes = Collections.emptyMap();

    public AuthModelAWSCredentials() {
    }

    /**
     * Copies every setting, including secure keys, so a working copy can be edited and discarded
     * without touching the source.
     */
    public AuthModelAWSCredentials(AuthModelAWSCredentials source) {
        this.region = source.region;
        this.profileName = source.profileName;
        this.pluginName = source.pluginName;
        this.awsServerEndpoint = source.awsServerEndpoint;
        this.sessionCredentials = source.sessionCredentials;

        this.defaultAwsCredentials = source.defaultAwsCredentials;
        this.usePasswordCredentials = source.usePasswordCredentials;

        this.awsAccessKey = source.awsAccessKey;
        this.awsSecretKey = source.awsSecretKey;
        this.awsSessionToken = source.awsSessionToken;

        this.ssoOverCli = source.ssoOverCli;

        this.crossAccountAccess = source.crossAccountAccess;
        this.awsAssumeAccountId = source.awsAssumeAccountId;
        this.awsAssumeRoleName = source.awsAssumeRoleName;
        this.awsExternalId = source.awsExternalId;
        this.secretName = source.secretName;

        // Copying into a new map keeps later attribute edits on either object from showing in the
        // other.
        this.attributes = new LinkedHashMap<>(source.attributes);

        // The cached provider is shared rather than rebuilt, so the copy starts with the same
        // resolved credentials until one of its key setters clears it.
        this.awsCredentialsProvider = source.awsCredentialsProvider;
    }

    @Property(order = 10, listProvider = AuthTypeListProvider.class,
        features = "large",
        localizationOwner = AuthModelAWSCredentialsForm.class)
    public String getAuthType() {
        // Flags are checked in this order, so if several are set the first one wins; the returned
        // strings must match the hideExpr conditions and the list provider values exactly.
        if (sessionCredentials) {
            return "Session credentials";
        } else if (defaultAwsCredentials) {
            return "Default credentials";
        } else if (usePasswordCredentials) {
            return "User name/password";
        } else {
            return "Access/secret keys";
        }
    }

    public void setAuthType(String authType) {
        // Changing the auth type makes any cached provider stale, so it is dropped before the
        // flags change.
        this.awsCredentialsProvider = null;
        // Each flag is set from an exact string match; "Access/secret keys" or any unknown string
        // leaves all three flags false, which getAuthType then reports as "Access/secret keys".
        this.setSessionCredentials("Session credentials".equals(authType));
        this.setDefaultAwsCredentials("Default credentials".equals(authType));
        this.setUsePasswordCredentials("User name/password".equals(authType));
    }

    @Override
    @Property(hidden = true)
    public String getUserPassword() {
        return super.getUserPassword();
    }

    @Property(hidden = true)
    @AuthProperty(authContextType = AWS_AUTH_CONTEXT_TYPE)
    public String getProfileName() {
        return profileName;
    }

    public void setProfileName(String profileName) {
        this.profileName = profileName;
    }

    @Property(hidden = true)
    @AuthProperty(authContextType = AWS_AUTH_CONTEXT_TYPE)
    public String getPluginName() {
        return pluginName;
    }

    public void setPluginName(String pluginName) {
        this.pluginName = pluginName;
    }

    @Property(hidden = true)
    public String getAwsServerEndpoint() {
        return awsServerEndpoint;
    }

    public void setAwsServerEndpoint(String awsServerEndpoint) {
        this.awsServerEndpoint = awsServerEndpoint;
    }

    @Override
    @Property(order = 2, nonSecuredProperty = true, required = true)
    public String getRegion() {
        return region;
    }

    @Override
    public void setRegion(String region) {
        this.region = region;
    }

    @Property(hidden = true, nonSecuredProperty = true)
    @AuthProperty(authContextType = AWS_AUTH_CONTEXT_TYPE)
    public boolean isDefaultAwsCredentials() {
        return defaultAwsCredentials;
    }

    public void setDefaultAwsCredentials(boolean defaultAwsCredentials) {
        this.defaultAwsCredentials = defaultAwsCredentials;
    }

    @Property(hidden = true, nonSecuredProperty = true)
    public boolean isSessionCredentials() {
        return sessionCredentials;
    }

    public void setSessionCredentials(boolean sessionCredentials) {
        this.sessionCredentials = sessionCredentials;
    }

    @Override
    @Property(order = 30, password = true, hideExpr = "object.authType != 'Access/secret keys'",
        localizationOwner = AuthModelAWSCredentialsForm.class)
    @AuthProperty(authContextType = AWS_AUTH_CONTEXT_TYPE)
    public String getAwsAccessKey() {
        return awsAccessKey;
    }

    @Override
    public void setAwsAccessKey(String awsAccessKey) {
        this.awsAccessKey = awsAccessKey;
        // Dropping the cached provider makes the next resolve build static credentials from the
        // new key.
        this.awsCredentialsProvider = null;
    }

    @Override
    @Property(order = 40, password = true, keyName = "iam.aws_secret_key", hideExpr = "object.authType != 'Access/secret keys'",
        localizationOwner = AuthModelAWSCredentialsForm.class)
    @AuthProperty(authContextType = AWS_AUTH_CONTEXT_TYPE)
    public String getAwsSecretKey() {
        return awsSecretKey;
    }

    @Override
    public void setAwsSecretKey(String awsSecretKey) {
        this.awsSecretKey = awsSecretKey;
        this.awsCredentialsProvider = null;
    }

    @Override
    @Property(order = 50, password = true, keyName = "iam.aws_session_token", hideExpr = "object.authType != 'Access/secret keys'",
        localizationOwner = AuthModelAWSCredentialsForm.class)
    @AuthProperty(authContextType = AWS_AUTH_CONTEXT_TYPE)
    public String getAwsSessionToken() {
        return awsSessionToken;
    }

    @Override
    public void setAwsSessionToken(String awsSessionToken) {
        this.awsSessionToken = awsSessionToken;
        this.awsCredentialsProvider = null;
    }

    public AwsCredentialsProvider getAwsCredentialsProvider() {
        return awsCredentialsProvider;
    }

    /**
     * Supplying a provider directly makes it the only source of credentials: the stored keys are
     * cleared, and resolveCredentialsProvider returns this cached provider as long as it stays
     * non-null.
     */
    public void setAwsCredentialsProvider(AwsCredentialsProvider awsCredentialsProvider) {
        this.awsCredentialsProvider = awsCredentialsProvider;
        //clear stored credentials
        this.awsAccessKey = null;
        this.awsSecretKey = null;
        this.awsSessionToken = null;
    }

    public boolean isSsoOverCli() {
        return ssoOverCli;
    }

    public void setSsoOverCli(boolean ssoOverCli) {
        this.ssoOverCli = ssoOverCli;
    }

    @Property(category = "3rd party account", order = 80, nonSecuredProperty = true,
        hideExpr = "object.authType == 'Session credentials'",
        localizationOwner = AuthModelAWSCredentialsForm.class)
    public boolean isCrossAccountAccess() {
        return crossAccountAccess;
    }

    @Override
    public void setCrossAccountAccess(boolean crossAccountAccess) {
        this.crossAccountAccess = crossAccountAccess;
    }

    @Property(category = "3rd party account", order = 90, nonSecuredProperty = true,
        hideExpr = "object.authType == 'Session credentials' || object.crossAccountAccess != true",
        localizationOwner = AuthModelAWSCredentialsForm.class)
    public String getAwsAssumeAccountId() {
        return awsAssumeAccountId;
    }

    public void setAwsAssumeAccountId(String awsAssumeAccountId) {
        this.awsAssumeAccountId = awsAssumeAccountId;
    }

    @Override
    @Property(order = 60, nonSecuredProperty = true, localizationOwner = AuthModelAWSCredentialsForm.class)
    public String getAwsAssumeRoleName() {
        return awsAssumeRoleName;
    }

    @Property(category = "3rd party account", order = 100, nonSecuredProperty = true,
        hideExpr = "object.authType == 'Session credentials' || object.crossAccountAccess != true",
        localizationOwner = AuthModelAWSCredentialsForm.class)
    public String getAwsExternalId() {
        return awsExternalId;
    }

    @Override
    public void setAwsExternalId(String awsExternalId) {
        this.awsExternalId = awsExternalId;
    }

    @Override
    public void setAwsAssumeRoleName(String awsAssumeRoleName) {
        this.awsAssumeRoleName = awsAssumeRoleName;
    }

    public AwsCredentialsProvider getAuthCredentialsProvider(DBRProgressMonitor monitor) throws DBException {
        return getAuthCredentialsProvider(monitor, null);
    }

    @Property(hidden = true, nonSecuredProperty = true)
    public String getSecretName() {
        return secretName;
    }

    public void setSecretName(String secretName) {
        this.secretName = secretName;
    }

    /**
     * Uses the stored region, which assumeAccountRole requires whenever a role name is set.
     */
    public AwsCredentialsProvider getAuthCredentialsProvider(DBRProgressMonitor monitor, DBPConnectionConfiguration configuration) throws DBException {
        return getAuthCredentialsProvider(monitor, configuration, this.region);
    }

    public AwsCredentialsProvider getAuthCredentialsProvider(
        DBRProgressMonitor monitor,
        DBPConnectionConfiguration configuration,
        String region
    ) throws DBException {
        // Returns the cached provider if there is one, otherwise builds and caches a new one from
        // the settings.
        AwsCredentialsProvider credentialsProvider = resolveCredentialsProvider(monitor, configuration);

        // Resolving once here is a probe: an expired or missing SSO token fails at this point,
        // before STS or the database sees it.
        if (ssoOverCli) {
            try {
                credentialsProvider.resolveCredentials();
            } catch (Throwable e) {
                // Any failure triggers one CLI login and one retry; if the retry also fails, its
                // exception propagates to the caller.
                loginSSO(monitor);
                credentialsProvider.resolveCredentials();
            }
        }

        // A null web identity token selects plain AssumeRole in assumeAccountRole.
        credentialsProvider = assumeAccountRole(monitor, credentialsProvider, region, null);

        return credentialsProvider;
    }

    /**
     * Wraps the given provider in an STS assume-role provider when a role name is set, and
     * otherwise returns it unchanged. A non-null jwtToken switches to AssumeRoleWithWebIdentity,
     * in which case the external ID is not sent.
     */
    public AwsCredentialsProvider assumeAccountRole(DBRProgressMonitor monitor, AwsCredentialsProvider credentialsProvider, String region, String jwtToken) throws DBException {
        // Check if we need to assume additional account role
        AwsCredentialsProvider currentProvider = credentialsProvider;
        // If cross account access is required
        if (crossAccountAccess) {
            // Cross-account access needs both a target account and a role; without them no role
            // ARN for the other account can be built.
            if (CommonUtils.isEmpty(awsAssumeAccountId)) {
                throw new DBCException("AWS account ID must be specified for 3rd party account access");
            }
            if (CommonUtils.isEmpty(awsAssumeRoleName)) {
                throw new DBCException("AWS IAM role name must be specified when 3rd party IAM account is specified");
            }
        }
        // The role is assumed whenever a role name is set, even without cross-account access; in
        // that case the caller's own account is used.
        if (!CommonUtils.isEmpty(awsAssumeRoleName)) {
            if (CommonUtils.isEmpty(region)) {
                throw new DBCException("AWS region must be specified when assume role name is specified");
            }

            // The STS client is created below with the incoming provider, so the base credentials
            // sign the STS calls.
            monitor.subTask("Assume AWS role");

            // Not closed here: the role's provider calls this client each time it fetches credentials.
            StsClient stsClient = AWSIAMUtils.createStsClient(
                currentProvider,
                Region.of(region));
            {
                // Full IAM role (from plugin config)
                String roleArn;
                // A role name that already starts with the ARN prefix for this region's partition
                // is taken as a full ARN and used as given.
                if (awsAssumeRoleName.startsWith(getRoleArnPrefix(region))) {
                    roleArn = awsAssumeRoleName;
                } else {
                    String accId;
                    if (crossAccountAccess) {
                        accId = this.awsAssumeAccountId;
                    } else {
                        accId = null;
                    }
                    // Without cross-account access the account is looked up through
                    // GetCallerIdentity, which is a network call made with the base credentials.
                    if (accId == null) {
                        accId = stsClient.getCallerIdentity().account();
                    }
                    // For example, account 123456789012 and role name ReadOnly give the prefix
                    // followed by "123456789012:role/ReadOnly".
                    roleArn = getRoleArnPrefix(region) + accId + ":role/" + awsAssumeRoleName; //$NON-NLS-1$
                }
                // The web-identity provider signs its refresh requests with the token rather than
                // with the base credentials.
                if (jwtToken != null) {
                    AssumeRoleWithWebIdentityRequest arRequest = AssumeRoleWithWebIdentityRequest.builder()
                        .roleArn(roleArn)
                        .webIdentityToken(jwtToken)
                        .roleSessionName(ROLE_SESSION_NAME)
                        .build();

                    currentProvider = StsAssumeRoleWithWebIdentityCredentialsProvider.builder()
                        .stsClient(stsClient)
                        .refreshRequest(arRequest)
                        .build();
                } else {
                    AssumeRoleRequest.Builder arRequestBuilder = AssumeRoleRequest.builder()
                        .roleArn(roleArn)
                        .roleSessionName(ROLE_SESSION_NAME);
                    // The external ID is sent only when it is non-empty; an empty value is left
                    // out of the request.
                    if (!CommonUtils.isEmpty(awsExternalId)) {
                        arRequestBuilder.externalId(awsExternalId);
                    }

                    AssumeRoleRequest arRequest = arRequestBuilder.build();

                    currentProvider = StsAssumeRoleCredentialsProvider.builder()
                        .stsClient(stsClient)
                        .refreshRequest(arRequest)
                        .build();
                }
            }
        }
        return currentProvider;

    }

    /**
     * Mutates the given map by removing secretName when the secret manager is switched off, so
     * callers must pass a mutable map.
     */
    public void updateCredentialsFromComplexProperties(Map<String, ?> complexProperties) {
        Object authTypeValue = complexProperties.get("authType");
        if (authTypeValue != null) {
            setAuthType(CommonUtils.toString(authTypeValue));
        }
        Object useSecretManager = complexProperties.get("useSecretManager");
        // Only an explicit false clears the secret name; a missing useSecretManager entry leaves
        // both the field and the map unchanged.
        if (useSecretManager != null && !CommonUtils.toBoolean(useSecretManager)) {
            setSecretName(null);
            complexProperties.remove("secretName");
        }
    }

    public boolean isUsePasswordCredentials() {
        return usePasswordCredentials;
    }

    public void setUsePasswordCredentials(boolean usePasswordCredentials) {
        this.usePasswordCredentials = usePasswordCredentials;
    }

    /**
     * Supplies the fixed choices for the authType property; custom values are rejected.
     */
    public static class AuthTypeListProvider implements IPropertyValueListProvider<AuthModelAWSCredentials> {
        public boolean allowCustomValue() {
            return false;
        }

        @Override
        public Object[] getPossibleValues(AuthModelAWSCredentials object) {
            // The list holds two or three entries depending on the platform mode; "User
            // name/password" is not offered here, though setAuthType accepts it.
            List<String> authTypes = new ArrayList<>();
            // Session credentials are only offered in distributed or multi-user mode
            if (DBWorkbench.isDistributed() || DBWorkbench.getPlatform().getApplication().isMultiuser()) {
                authTypes.add("Session credentials");
            }
            authTypes.add("Default credentials");
            authTypes.add("Access/secret keys");

            return authTypes.toArray();
        }
    }

    /**
     * The partition comes from AWSIAMUtils for the given region, so the same role name can yield
     * different ARNs in different regions.
     */
    private String getRoleArnPrefix(String region) {
        return "arn:" + AWSIAMUtils.getArnPartition(region) + ":iam::";
    }

    /**
     * Synchronized, so concurrent callers do not both build and cache a provider; the first
     * caller's result is reused by later ones.
     */
    private synchronized AwsCredentialsProvider resolveCredentialsProvider(
        DBRProgressMonitor monitor,
        DBPConnectionConfiguration configuration
    ) throws DBException {
        if (awsCredentialsProvider != null) {
            return awsCredentialsProvider;
        }

        AwsCredentialsProvider credentialsProvider;
        // A profile name takes precedence over every auth type flag, including session and default
        // credentials.
        if (!CommonUtils.isEmpty(profileName)) {
            monitor.subTask("Read AWS profiles");

            if (CommonUtils.isEmpty(profileName)) {
                throw new DBCException("AWS profile name must be specified");
            }

            credentialsProvider = ProfileCredentialsProvider.builder().profileName(profileName).build();
        } else if (defaultAwsCredentials) {
            // Turning off reuse of the last provider makes the default chain check every source
            // again each time instead of sticking with the first one that worked.
            credentialsProvider = DefaultCredentialsProvider
                .builder()
                .reuseLastProviderEnabled(false)
                .build();
        } else {
            // Session credentials are fetched only when no access key is stored yet; once the key
            // is filled, later calls reuse it.
            if (sessionCredentials && CommonUtils.isEmpty(awsAccessKey)) {
                if (!SMAuthUtils.updateSessionCredentialsFromSession(
                    monitor,
                    AWS_AUTH_CONTEXT_TYPE,
                    "AWS",
                    this
                )) {
                    throw new DBCException("AWS session credentials are missing");
                }
            }
            String accessKey = this.awsAccessKey;
            String secretKey = this.awsSecretKey;
            String sessionToken = this.awsSessionToken;
            // The connection's user name and password fill in the access key and secret key only
            // where the stored values are empty; the session token has no fallback.
            if (configuration != null) {
                if (CommonUtils.isEmpty(accessKey)) {
                    accessKey = configuration.getUserName();
                }
                if (CommonUtils.isEmpty(secretKey)) {
                    secretKey = configuration.getUserPassword();
                }
            }
            // Both values are required; for example, an access key with an empty secret and no
            // configuration fails here.
            if (CommonUtils.isEmpty(accessKey) || CommonUtils.isEmpty(secretKey)) {
                throw new DBCException("AWS access key and secret key must be specified");
            }
            AwsCredentials credentials;
            // An empty token yields basic credentials, and a present token yields session
            // credentials that carry it.
            if (CommonUtils.isEmpty(sessionToken)) {
                credentials = AwsBasicCredentials.create(
                    accessKey, secretKey);
            } else {
                credentials = AwsSessionCredentials.create(
                    accessKey,
                    secretKey,
                    sessionToken);
            }
            credentialsProvider = StaticCredentialsProvider.create(credentials);
        }
        // Cached so that later calls and refreshSession work on the same provider instance.
        this.awsCredentialsProvider = credentialsProvider;
        return credentialsProvider;
    }

    /**
     * Runs the CLI login synchronously; it returns only after the CLI process exits successfully
     * and otherwise throws.
     */
    private void loginSSO(DBRProgressMonitor monitor) throws DBCException {
        monitor.subTask("Perform SSO login using AWS CLI");
        executeCLI(monitor, CliCommand.LOGIN);
        monitor.subTask("SSO login finished");
    }

    private void logoutSSO(DBRProgressMonitor monitor) throws DBCException {
        monitor.subTask("Perform SSO logout using AWS CLI");
        executeCLI(monitor, CliCommand.LOGOUT);
        monitor.subTask("SSO logout finished");
    }

    /**
     * The future is completed in finally whether the CLI succeeds, fails or is canceled, so any
     * code popup waiting on it is released.
     */
    private void executeCLI(DBRProgressMonitor monitor, CliCommand command) throws DBCException {
        CompletableFuture<Void> future = new CompletableFuture<>();
        try {
            executeCLI(monitor, command, future);
        } catch (IOException e) {
            throw new DBCException("Unexpected error while running AWS CLI", e);
        } finally {
            // We complete the future automatically to notify the UI part
            // any service no longer needs it.
            future.complete(null);
        }
    }

    /**
     * Starts the CLI, shows the device code for logins when a UI service exists, then waits for
     * the process to exit while polling for cancellation.
     */
    private void executeCLI(
        DBRProgressMonitor monitor,
        CliCommand command,
        CompletableFuture<Void> future
    ) throws DBCException, IOException {

        List<String> args = buildCliArgs(command);

        log.debug("Perform " + command + " using AWS CLI - " + args);

        final Process process;
        try {
            process = new ProcessBuilder()
                .command(args)
                .start();
        } catch (Exception e) {
            throw new DBCException("Can't start AWS CLI. Is it installed on the local machine?", e);
        }

        final UIServiceAuth service = DBWorkbench.getService(UIServiceAuth.class);
        // The code popup is shown only for logins and only when the UI service is available;
        // logouts just wait for the process.
        if (service != null && command == CliCommand.LOGIN) {
            try {
                // Reads at most eight lines, which is enough for the prompt text the pattern
                // expects; joining them with newlines matches the pattern's literal line breaks.
                final String lines = process.inputReader().lines()
                        .limit(8)
                        .collect(Collectors.joining("\n"));
                final Matcher matcher = AWS_CLI_LOGIN_OUTPUT.matcher(lines);
                // If the output does not match, no popup is shown and the login still proceeds in
                // the CLI.
                if (matcher.find()) {
                    final URI url = URI.create(matcher.group(1));
                    final String code = matcher.group(2);
                    service.showCodePopup(url, code, future);
                }
            } catch (final Exception e) {
                // A failure to show the code popup must not break the login itself
                log.error("Unable to retrieve SSO information from the CLI", e);
            }
        }

        // Poll the process so that the login can be canceled by the user.
        while (process.isAlive()) {
            // A cancel from the progress monitor or from the popup's future kills the CLI process
            // and aborts with an exception.
            if (monitor.isCanceled() || future.isCancelled()) {
                process.destroy();
                throw new DBCException("AWS SSO initialization has been canceled");
            }
            // The 50 ms pause keeps the loop from busy-waiting while still reacting to a cancel
            // quickly.
            RuntimeUtils.pause(50);
        }

        // Exit status 0 counts as success; any other status falls through to the error reporting
        // below.
        int status = process.exitValue();
        if (status == 0) {
            return;
        }

        // There's not much error information printed to system.err
        // But still, it's better than our own error when status code is not zero.
        try (BufferedReader reader = process.inputReader()) {
            // Standard output is only logged, since it rarely explains the failure.
            String output = reader.lines().collect(Collectors.joining(System.lineSeparator()));
            if (!output.isEmpty()) {
                log.debug("AWS SSO login info message:\n" + output);
            }
        }

        try (BufferedReader reader = process.errorReader()) {
            // The error stream text becomes the exception message when there is any; otherwise
            // only the exit status is reported.
            String error = reader.lines().collect(Collectors.joining(System.lineSeparator()));
            if (!error.isEmpty()) {
                throw new DBCException("AWS SSO login failed: " + error);
            } else {
                throw new DBCException("AWS SSO login failed with status code " + status);
            }
        }
    }

    /**
     * For example, with no executable preference and profile "dev" this gives aws sso login
     * --profile dev; without a profile the CLI uses its own default profile.
     */
    private List<String> buildCliArgs(CliCommand command) {
        List<String> args = new ArrayList<>();
        args.add(getAwsCliExecutablePath());
        args.add("sso");
        args.add(command.name);

        if (!CommonUtils.isEmpty(profileName)) {
            args.add("--profile");
            args.add(profileName);
        }

        return args;
    }

    /**
     * Returns true when session credentials were reloaded or an SSO login was performed, and false
     * when nothing needed to be done.
     */
    public boolean refreshSession(
        DBRProgressMonitor monitor,
        DBPDataSourceContainer dataSource
    ) throws DBException {
        // Session credentials are always reloaded from the session and reported as refreshed,
        // whatever the update returns.
        if (sessionCredentials) {
            SMAuthUtils.updateSessionCredentialsFromSession(
                monitor,
                AWS_AUTH_CONTEXT_TYPE,
                "AWS",
                this
            );
            return true;
        }

        boolean isSSO = ssoOverCli;

        // A cached profile provider is probed, so a profile whose SSO token has expired is handled
        // as SSO even when ssoOverCli is off.
        if (!isSSO && awsCredentialsProvider instanceof ProfileCredentialsProvider) {
            try {
                // Try to get credentials.
                // This must be fast because we don't do any refresh.
                awsCredentialsProvider.resolveCredentials();
            } catch (Exception e) {
                // Only token-expiry errors lead to a login; any other resolution error propagates
                // unchanged.
                if (AWSIAMUtils.isTokenExpiredError(e)) {
                    isSSO = true;
                } else {
                    throw e;
                }
            }
        }
        // Neither SSO nor an expired token means there is nothing to refresh.
        if (!isSSO) {
            return false;
        }

        // Token might be expired. Drop old provider and try to log in
        this.awsCredentialsProvider = null;
        loginSSO(monitor);
        return true;
    }

    /**
     * Only an SSO-over-CLI setup has a CLI session to log out of; other setups report false.
     */
    public boolean closeSession(DBRProgressMonitor monitor) throws DBCException {
        if (!ssoOverCli) {
            return false;
        }
        logoutSSO(monitor);
        return true;
    }

    /**
     * An empty preference falls back to "aws", which the operating system resolves from the
     * process path.
     */
    public static String getAwsCliExecutablePath() {
        String executable = AuthModelAWSPreferences.getPreferences().getString(AuthModelAWSPreferences.AWS_CLI_EXECUTABLE);
        return CommonUtils.isEmpty(executable) ? "aws" : executable;
    }

    public Map<String, ?> getAttributes() {
        return attributes;
    }

    public void setAttributes(Map<String, ?> attributes) {
        this.attributes = attributes;
    }

    /**
     * Guards against a null map, since setAttributes accepts null.
     */
    public Object getAttribute(String name) {
        return attributes == null ? null : attributes.get(name);
    }

    /**
     * Clears the credential sources and role settings along with the cached provider; region,
     * endpoint, external ID, cross-account flag and SSO flag keep their values.
     */
    void resetSettings() {
        this.awsCredentialsProvider = null;
        this.sessionCredentials = false;
        this.defaultAwsCredentials = false;
        this.profileName = null;
        this.awsAccessKey = null;
        this.awsSecretKey = null;
        this.awsSessionToken = null;
        this.secretName = null;
        this.pluginName = null;

        this.awsAssumeAccountId = null;
        this.awsAssumeRoleName = null;
    }

    /**
     * Each constant holds the sso subcommand word that buildCliArgs passes to the CLI.
     */
    private enum CliCommand {
        LOGIN("login"),
        LOGOUT("logout");
        private final String name;

        CliCommand(String name) {
            this.name = name;
        }
    }
}
