/*
 * Holds the settings for reading external parameters from AWS: auth type, region, keys or user
 * name and password, assume-role name and a global flag. Every credential value is stored in one
 * AuthModelAWSCredentials object. The @Property annotations expose these values as form fields,
 * and hideExpr switches between the key group and the user group based on the authType title.
 * getAuthType derives the shown title by saving the credentials to a map and testing its flags.
 * setAuthType pushes a chosen title back through the credentials. Secrets are written as JSON with
 * a secure-properties Gson and read back by applying the parsed map to the current credentials
 * object.
 */
package com.renritor.net.aws.provider;

import com.renritor.model.datasource.parameters.DBPComplexSecretParameters;
import com.renritor.model.datasource.parameters.DBPParametersConfiguration;
import com.renritor.net.auth.aws.AWSAuthType;
import com.renritor.net.auth.aws.AuthModelAWSAbstract;
import com.renritor.net.auth.aws.AuthModelAWSConstants;
import com.renritor.net.auth.aws.AuthModelAWSCredentials;
import com.renritor.net.auth.aws.AuthModelAWSCredentialsForm;
import com.renritor.net.auth.aws.model.AwsCredentialsHolder;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jkiss.dbeaver.model.auth.AuthProperty;
import org.jkiss.dbeaver.model.meta.IPropertyValueListProvider;
import org.jkiss.dbeaver.model.meta.Property;
import org.jkiss.dbeaver.model.runtime.LoggingProgressMonitor;
import org.jkiss.dbeaver.runtime.DBWorkbench;
import org.jkiss.dbeaver.utils.PropertySerializationUtils;
import org.jkiss.utils.CommonUtils;

import software.amazon.awssdk.regions.Region;

public class AwsParametersProviderConfiguration extends DBPParametersConfiguration
    implements AwsCredentialsHolder, DBPComplexSecretParameters {
    public static final String AWS_PROVIDER_ID = "aws-parameters-provider-basic";

    /**
     * Both serializeSecrets and resolveSecrets use this one instance, so writing and reading share
     * the same Gson configuration.
     */
    private static final Gson SAVE_SECURED_PROPS_GSON = PropertySerializationUtils.baseSecurePropertiesGsonBuilder()
        .create();

    /**
     * Computed once at class load. Whether the session-credentials option appears is therefore
     * fixed by the platform mode at that moment.
     */
    private static final List<AWSAuthType> APPLICABLE_AUTH_TYPES = getApplicableAuthTypes();

    /**
     * Null means unset; isGlobalConfiguration treats null as true.
     */
    protected Boolean globalConfiguration = null;
    /**
     * All credential getters and setters in this class go through this object; setCredentials
     * replaces it.
     */
    protected AuthModelAWSCredentials credentials = new AuthModelAWSCredentials();

    /**
     * KEY and DEFAULT are always added, in that order. SESSION_CREDENTIALS is appended only in
     * multi-user or distributed mode. USER_PASSWORD is not added to this list.
     */
    private static List<AWSAuthType> getApplicableAuthTypes() {
        List<AWSAuthType> applicableAuthTypes = new ArrayList<>();
        applicableAuthTypes.add(AWSAuthType.KEY);
        applicableAuthTypes.add(AWSAuthType.DEFAULT);

        if (isApplicationMultiUserOrDistributed()) {
            applicableAuthTypes.add(AWSAuthType.SESSION_CREDENTIALS);
        }

        return applicableAuthTypes;
    }

    protected AwsParametersProviderConfiguration(String id) {
        super(AWS_PROVIDER_ID, id);

        // Adds mapping rules that pair the AWS database-name and user-name connection parameters
        // with "database" and "user".
        mappingRule.addRule(AuthModelAWSConstants.CONNECTON_PARAM_DBNAME, "database");
        mappingRule.addRule(AuthModelAWSConstants.CONNECTON_PARAM_USERNAME, "user");
    }

    @Property(order = 1, listProvider = AuthTypeListProvider.class, features = "large", localizationOwner = AuthModelAWSCredentialsForm.class)
    public String getAuthType() {
        // The checks run in this order: default AWS chain, then session credentials (only in
        // multi-user or distributed mode), then user/password. Anything else falls back to the KEY
        // title, including null credentials. For example, a map with USE_DEFAULT_AWS=true and
        // USE_PASSWORD=true yields the DEFAULT title. A missing USE_DEFAULT_AWS entry counts as
        // false.
        if (getCredentials() != null) {
            Map<String, String> authProperties = new LinkedHashMap<>();
            AuthModelAWSAbstract.saveCredentialsToMap(getCredentials(), authProperties);
            if (CommonUtils.getBoolean(authProperties.get(AuthModelAWSConstants.USE_DEFAULT_AWS), Boolean.FALSE)) {
                return AWSAuthType.DEFAULT.getTitle();
            }
            if (isApplicationMultiUserOrDistributed() && CommonUtils.toBoolean(authProperties.get(AuthModelAWSConstants.USE_SESSION_CREDENTIALS))) {
                return AWSAuthType.SESSION_CREDENTIALS.getTitle();
            }
            if (CommonUtils.getBoolean(CommonUtils.toString(authProperties.get(AuthModelAWSConstants.USE_PASSWORD)))) {
                return AWSAuthType.USER_PASSWORD.getTitle();
            }
        }

        return AWSAuthType.KEY.getTitle();
    }

    @SuppressWarnings("unused")
    public void setAuthType(String value) {
        // The title goes under the key "authType" through the credentials' complex-property
        // update, not through a direct flag setter.
        final HashMap<String,String> properties = new HashMap<>();
        properties.put("authType", value);
        credentials.updateCredentialsFromComplexProperties(properties);
    }

    @Override
    @Property(order = 2, nonSecuredProperty = true, required = true, listProvider = AwsRegionValuesProvider.class, localizationOwner = AuthModelAWSCredentialsForm.class)
    public String getRegion() {
        return credentials.getRegion();
    }

    @SuppressWarnings("unused")
    @Override
    public void setRegion(String value) {
        credentials.setRegion(value);
    }

    @Override
    @Property(order = 3, hideExpr = "object.authType != 'Access/secret keys'")
    @AuthProperty(authContextType = "aws")
    public String getAwsAccessKey() {
        return credentials.getAwsAccessKey();
    }

    @SuppressWarnings("unused")
    @Override
    public void setAwsAccessKey(String key) {
        credentials.setAwsAccessKey(key);
    }

    @Override
    @Property(order = 4, password = true, keyName = "iam.aws_secret_key", hideExpr = "object.authType != 'Access/secret keys'")
    @AuthProperty(authContextType = "aws")
    public String getAwsSecretKey() {
        return credentials.getAwsSecretKey();
    }

    @SuppressWarnings("unused")
    @Override
    public void setAwsSecretKey(String secret) {
        credentials.setAwsSecretKey(secret);
    }

    @Override
    @Property(order = 5, password = true, keyName = "iam.aws_session_token", hideExpr = "object.authType != 'Access/secret keys'")
    @AuthProperty(authContextType = "aws")
    public String getAwsSessionToken() {
        return credentials.getAwsSessionToken();
    }

    @SuppressWarnings("unused")
    @Override
    public void setAwsSessionToken(String token) {
        credentials.setAwsSessionToken(token);
    }

    @Override
    @Property(order = 3, hideExpr = "object.authType != 'User name/password'", localizationOwner = AuthModelAWSCredentialsForm.class)
    public String getUserName() {
        return credentials.getUserName();
    }

    @SuppressWarnings("unused")
    @Override
    public void setUserName(String userName) {
        credentials.setUserName(userName);
    }

    @Override
    @Property(order = 4, password = true, hideExpr = "object.authType != 'User name/password'", localizationOwner = AuthModelAWSCredentialsForm.class)
    public String getUserPassword() {
        return credentials.getUserPassword();
    }

    @SuppressWarnings("unused")
    @Override
    public void setUserPassword(String password) {
        credentials.setUserPassword(password);
    }

    @Override
    @Property(order = 10, nonSecuredProperty = true)
    public String getAwsAssumeRoleName() {
        return credentials.getAwsAssumeRoleName();
    }

    @SuppressWarnings("unused")
    @Override
    public void setAwsAssumeRoleName(String roleName) {
        credentials.setAwsAssumeRoleName(roleName);
    }

    @Property(order = 11, requiredFeatures = "distributed")
    public boolean isGlobalConfiguration() {
        return globalConfiguration == null || globalConfiguration;
    }

    public void setGlobalConfiguration(boolean globalConfiguration) {
        this.globalConfiguration = globalConfiguration;
    }

    public AuthModelAWSCredentials getCredentials() {
        return credentials;
    }

    public void setCredentials(AuthModelAWSCredentials credentials) {
        this.credentials = credentials;
    }

    @Override
    public void setAwsExternalId(String externalId) {
        credentials.setAwsExternalId(externalId);
    }

    @Override
    public void setCrossAccountAccess(boolean isCrossAccess) {
        credentials.setCrossAccountAccess(isCrossAccess);
    }

    @Override
    public boolean valid() {
        // Adds two checks to the base rule: a credentials object must exist and the region must be
        // non-null. An empty region string still passes.
        return super.valid()
            && getCredentials() != null
            && credentials.getRegion() != null;
    }

    /////////////////////
    // Serialization

    @Override
    public String serializeSecrets() {
        // Writes the credentials object with the secure-properties Gson; resolveSecrets reads that
        // output back.
        return SAVE_SECURED_PROPS_GSON.toJson(credentials);
    }

    @Override
    public void resolveSecrets(String serializedProperties) {
        // Parsed into an untyped Map. It is then applied to the existing credentials object, with
        // a logging monitor in place of a caller's monitor.
        Map<String, Object> secureCredentialsMap = SAVE_SECURED_PROPS_GSON.fromJson(serializedProperties, Map.class);

        PropertySerializationUtils.updateCredentialsFromProperties(
                new LoggingProgressMonitor(), credentials,
                secureCredentialsMap);
    }

    private static boolean isApplicationMultiUserOrDistributed() {
        // True when the workbench runs distributed or the application reports itself as
        // multi-user.
        return DBWorkbench.isDistributed() || DBWorkbench.getPlatform().getApplication().isMultiuser();
    }

    public static class AuthTypeListProvider implements IPropertyValueListProvider<AwsParametersProviderConfiguration> {

        @Override
        public boolean allowCustomValue() {
            return false;
        }

        @Override
        public Object[] getPossibleValues(AwsParametersProviderConfiguration object) {
            // Maps the list fixed at class load to titles; the object argument is not used.
            return APPLICABLE_AUTH_TYPES.stream().map(AWSAuthType::getTitle).toArray();
        }
    }

    public static class AwsRegionValuesProvider implements IPropertyValueListProvider<AwsParametersProviderConfiguration> {

        @Override
        public boolean allowCustomValue() {
            return false;
        }

        @Override
        public Object[] getPossibleValues(AwsParametersProviderConfiguration object) {
            // Lists every region the SDK knows except global ones, as sorted ids such as
            // "us-east-1". Because allowCustomValue is false, input is limited to these ids.
            return Region.regions().stream()
                    .filter(r -> !r.isGlobalRegion())
                    .map(Region::id)
                    .sorted()
                    .toArray();
        }
    }

}
