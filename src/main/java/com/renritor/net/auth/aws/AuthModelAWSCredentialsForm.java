/*
 * Presents the fields of an AWS credentials object as annotated properties for a property editor,
 * with the form's getters reading straight from the wrapped credentials. The auth type is the
 * exception: it is derived from the connection configuration's auth property flags. Nested list
 * providers supply the allowed auth type titles and region ids. Nested validators decide field
 * visibility, either from flags fixed in the constructor or from the container's origin. Hide
 * expressions compare `object.authType` with literal titles, so a key or password field shows only
 * when `getAuthType` returns exactly that literal.
 */
package com.renritor.net.auth.aws;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.jkiss.code.NotNull;
import org.jkiss.code.Nullable;
import org.jkiss.dbeaver.model.DBPDataSourceContainer;
import org.jkiss.dbeaver.model.access.DBAAuthCredentialsForm;
import org.jkiss.dbeaver.model.auth.AuthProperty;
import org.jkiss.dbeaver.model.connection.DBPConnectionConfiguration;
import org.jkiss.dbeaver.model.meta.IPropertyValueListProvider;
import org.jkiss.dbeaver.model.meta.IPropertyValueValidator;
import org.jkiss.dbeaver.model.meta.Property;
import org.jkiss.dbeaver.runtime.DBWorkbench;
import org.jkiss.utils.CommonUtils;

import software.amazon.awssdk.regions.Region;

@SuppressWarnings("unused")
public class AuthModelAWSCredentialsForm implements DBAAuthCredentialsForm {
    /**
     * Filled once in the constructor. Its order is the order in which `AuthTypeListProvider`
     * offers the titles.
     */
    protected final List<AWSAuthType> applicableAuthTypes = new ArrayList<>();

    private final DBPDataSourceContainer container;
    private final DBPConnectionConfiguration configuration;
    protected final AuthModelAWSCredentials credentials;
    private final boolean userNameVisible;
    private final boolean regionVisible;
    private final boolean serverEndpointVisible;

    /**
     * Container and configuration may be null. The three flags fix the visibility of the user
     * name, region and endpoint fields for the life of the form.
     */
    public AuthModelAWSCredentialsForm(
            @Nullable DBPDataSourceContainer container,
            @Nullable DBPConnectionConfiguration configuration,
            @NotNull AuthModelAWSCredentials credentials,
            boolean userNameVisible,
            boolean regionVisible,
            boolean serverEndpointVisible) {
        this.container = container;
        this.configuration = configuration;
        this.credentials = credentials;
        this.userNameVisible = userNameVisible;
        this.regionVisible = regionVisible;
        this.serverEndpointVisible = serverEndpointVisible;
        
        // Access/secret keys
        applicableAuthTypes.add(AWSAuthType.KEY);
        // Default AWS credentials
        applicableAuthTypes.add(AWSAuthType.DEFAULT);
        // Password
        applicableAuthTypes.add(AWSAuthType.USER_PASSWORD);
        // Session credentials join the list only in distributed or multiuser runs. `getAuthType`
        // repeats this check, so a stored session flag is ignored on a single-user desktop.
        if (isMultiUserApplication()) {
            // Session credentials for multiuser applications only
            applicableAuthTypes.add(AWSAuthType.SESSION_CREDENTIALS);
        }
    }

    @Property(
        order = 1,
        listProvider = AuthTypeListProvider.class,
        visibleIf = AwsAuthTypeFieldVisibleValidator.class,
        features = "large")
    public String getAuthType() {
        if (configuration != null) {
            Map<String, String> authProperties = configuration.getAuthProperties();
            // A missing property is read as false here, because false is the explicit default.
            if (CommonUtils.getBoolean(authProperties.get(AuthModelAWSConstants.USE_DEFAULT_AWS), false)) {
                return AWSAuthType.DEFAULT.getTitle();
            }
            if (isMultiUserApplication()) {
                if (CommonUtils.toBoolean(authProperties.get(AuthModelAWSConstants.USE_SESSION_CREDENTIALS))) {
                    return AWSAuthType.SESSION_CREDENTIALS.getTitle();
                }
            }
            // The raw value is turned into a string before parsing, so a missing entry goes
            // through the same boolean parse as a stored one.
            if (CommonUtils.getBoolean(CommonUtils.toString(authProperties.get(AuthModelAWSConstants.USE_PASSWORD)))) {
                return AWSAuthType.USER_PASSWORD.getTitle();
            }
        }

        return AWSAuthType.KEY.getTitle();
    }


    /**
     * The region is required and not secured, and its choices come only from
     * `AwsRegionValuesProvider`, which rejects custom values.
     */
    @Property(order = 2, nonSecuredProperty = true, required = true, visibleIf = AwsRegionFieldVisibleValidator.class, listProvider = AwsRegionValuesProvider.class)
    public String getRegion() {
        return credentials.getRegion();
    }

    @Property(order = 3, hideExpr = "object.authType != 'Access/secret keys'")
    @AuthProperty(authContextType = "aws")
    public String getAwsAccessKey() {
        return credentials.getAwsAccessKey();
    }

    @Property(order = 4, password = true, keyName = "iam.aws_secret_key", hideExpr = "object.authType != 'Access/secret keys'")
    @AuthProperty(authContextType = "aws")
    public String getAwsSecretKey() {
        return credentials.getAwsSecretKey();
    }

    /**
     * The session token is shown under the access/secret keys type, alongside the key pair, not
     * under the session credentials type.
     */
    @Property(order = 5, password = true, keyName = "iam.aws_session_token", hideExpr = "object.authType != 'Access/secret keys'")
    @AuthProperty(authContextType = "aws")
    public String getAwsSessionToken() {
        return credentials.getAwsSessionToken();
    }

    /**
     * This field has no hide expression, so its visibility depends only on the constructor flag,
     * whatever the auth type.
     */
    @Property(order = 3, visibleIf = AwsUserNameFieldVisibleValidator.class)
    public String getUserName() {
        return credentials.getUserName();
    }

    @Property(order = 4, password = true, hideExpr = "object.authType != 'User name/password'")
    public String getUserPassword() {
        return credentials.getUserPassword();
    }

    /**
     * The assume-role name carries no visibility rule and is shown for every auth type.
     */
    @Property(order = 10, nonSecuredProperty = true)
    public String getAwsAssumeRoleName() {
        return credentials.getAwsAssumeRoleName();
    }

    @Property(order = 11, nonSecuredProperty = true, visibleIf = AwsServerEndpointFieldVisibleValidator.class)
    public String getAwsServerEndpoint() {
        return credentials.getAwsServerEndpoint();
    }

    @Property(order = 80, nonSecuredProperty = true, category = "3rd party account")
    public boolean isCrossAccountAccess() {
        return credentials.isCrossAccountAccess();
    }

    @Property(order = 81, nonSecuredProperty = true, category = "3rd party account", hideExpr = "object.crossAccountAccess != true")
    public String getAwsAssumeAccountId() {
        return credentials.getAwsAssumeAccountId();
    }

    @Property(order = 82, nonSecuredProperty = true, category = "3rd party account", hideExpr = "object.crossAccountAccess != true")
    public String getAwsExternalId() {
        return credentials.getAwsExternalId();
    }

    @Property(order = 90, nonSecuredProperty = true, category = "Secret Manager")
    public boolean isUseSecretManager() {
        // There is no stored flag behind this value: it is true whenever a secret name is
        // non-empty, so clearing the name turns it off.
        return CommonUtils.isNotEmpty(credentials.getSecretName());
    }

    @Property(order = 91, nonSecuredProperty = true, category = "Secret Manager", hideExpr = "object.useSecretManager != true")
    public String getSecretName() {
        return credentials.getSecretName();
    }

    /**
     * This is true when the workbench runs distributed or the platform application reports
     * multiuser mode. It feeds both the constructor and `getAuthType`.
     */
    private boolean isMultiUserApplication() {
        return DBWorkbench.isDistributed() || DBWorkbench.getPlatform().getApplication().isMultiuser();
    }

    public static class AuthTypeListProvider implements IPropertyValueListProvider<AuthModelAWSCredentialsForm> {
        @Override
        public boolean allowCustomValue() {
            return false;
        }

        @Override
        public Object[] getPossibleValues(AuthModelAWSCredentialsForm object) {
            // Maps the instance's `applicableAuthTypes` to titles, so the dropdown matches the
            // constructor's order and multiuser check.
            return object.applicableAuthTypes.stream().map(AWSAuthType::getTitle).toArray();
        }
    }

    public static class AwsRegionValuesProvider implements IPropertyValueListProvider<AuthModelAWSCredentialsForm> {

        @Override
        public boolean allowCustomValue() {
            return false;
        }

        @Override
        public Object[] getPossibleValues(AuthModelAWSCredentialsForm object) {
            // Global regions are excluded and the ids are sorted as plain strings. The RDS
            // fallback to the global region id is therefore never offered here.
            return Region.regions().stream().filter(r -> !r.isGlobalRegion()).map(Region::id).sorted().toArray();
        }
    }

    public static class AwsAuthTypeFieldVisibleValidator implements IPropertyValueValidator<AuthModelAWSCredentialsForm, Object> {
        @Override
        public boolean isValidValue(AuthModelAWSCredentialsForm object, Object value) throws IllegalArgumentException {
            // A null container means the data source is still being created. The field is shown
            // then, so the auth type can be chosen.
            if (object.container == null) {
                // In most cases this dialog is not used without container. But we need to specify auth type when datasource is not yet created
                return true;
            }
            // With a container present, the auth type selector is shown only for containers whose
            // origin type is "local".
            return CommonUtils.equalObjects("local", object.container.getOrigin().getType());
        }
    }

    public static class AwsUserNameFieldVisibleValidator implements IPropertyValueValidator<AuthModelAWSCredentialsForm, Object> {
        @Override
        public boolean isValidValue(AuthModelAWSCredentialsForm object, Object value) throws IllegalArgumentException {
            // The value being validated is ignored; visibility comes only from the constructor
            // flag.
            return object.userNameVisible;
        }
    }

    public static class AwsRegionFieldVisibleValidator implements IPropertyValueValidator<AuthModelAWSCredentialsForm, Object> {
        @Override
        public boolean isValidValue(AuthModelAWSCredentialsForm object, Object value) throws IllegalArgumentException {
            return object.regionVisible;
        }
    }

    public static class AwsServerEndpointFieldVisibleValidator implements IPropertyValueValidator<AuthModelAWSCredentialsForm, Object> {
        @Override
        public boolean isValidValue(AuthModelAWSCredentialsForm object, Object value) throws IllegalArgumentException {
            return object.serverEndpointVisible;
        }
    }

}
