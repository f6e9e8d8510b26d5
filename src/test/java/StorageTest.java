/*
 * Checks how AWS settings move between data source auth properties, the credentials object, the
 * credentials form and the plugin preferences. The credentials tests load every iam.* entry and
 * write it back through saveCredentials or provideCredentials, and keys survive saving only when
 * the password may be saved. Further tests feed keys through the iam.credentials runtime
 * attribute. Others read the form's auth types, regions and field visibility under different
 * origins and modes. The last test changes the CLI and SSM plugin preferences and restores each
 * one in a finally block.
 */
import com.renritor.net.auth.aws.AuthModelAWSCredentials;
import com.renritor.net.auth.aws.AuthModelAWSCredentialsForm;
import com.renritor.net.auth.aws.AuthModelAWSPreferences;
import com.renritor.net.auth.aws.AwsAuthMessages;

import java.util.Arrays;
import java.util.List;

import org.jkiss.dbeaver.model.connection.DBPConnectionConfiguration;
import org.jkiss.dbeaver.runtime.DBWorkbench;
import org.junit.jupiter.api.Test;

import software.amazon.awssdk.auth.credentials.StaticCredentialsProvider;

import static org.junit.jupiter.api.Assertions.*;

/** Jobs 4, 5 and 13: credentials kept with the connection, the credentials form, preferences. */
class StorageTest {
    /**
     * One value for each stored iam setting, so a single round trip covers every field.
     */
    static final String STORED = "iam.profile_name=dev,iam.region=eu-west-1,iam.use_default_aws=false,iam.aws_session_token=tok,"
        + "iam.sso_over_cli=true,iam.role_name=Reader,iam.rds_host=proxy:1,iam.cross_account_access=true,iam.account_id=444455556666,"
        + "iam.external_id=ext,iam.aws_secret_name=prod/db," + Fixture.KEYS;

    @Test
    void credentialsRoundTrip() throws Exception {
        Host.DataSource ds = Fixture.ds(STORED);
        AuthModelAWSCredentials credentials = Fixture.credentials(ds);
        // Each getter returns its property unchanged. rds_host lands in the server endpoint and
        // role_name in the assume-role name.
        assertEquals(List.of("dev", "eu-west-1", Fixture.KEY, Fixture.SECRET, "tok", "Reader", "proxy:1", "444455556666", "ext", "prod/db"),
            List.of(credentials.getProfileName(), credentials.getRegion(), credentials.getAwsAccessKey(), credentials.getAwsSecretKey(),
                credentials.getAwsSessionToken(), credentials.getAwsAssumeRoleName(), credentials.getAwsServerEndpoint(),
                credentials.getAwsAssumeAccountId(), credentials.getAwsExternalId(), credentials.getSecretName()));
        assertTrue(credentials.isSsoOverCli() && credentials.isCrossAccountAccess());
        Host.DataSource target = Fixture.ds("save-password=true");
        // Saving into a data source with save-password=true must reproduce every auth property of
        // the source.
        Fixture.model(ds).saveCredentials(target, target.configuration, credentials);
        ds.configuration.getAuthProperties().forEach((key, value) -> assertEquals(value, target.configuration.getAuthProperty(key), key));
        // A false flag is written out explicitly rather than omitted.
        assertEquals("false", target.configuration.getAuthProperty("iam.use_default_aws"));
    }

    @Test
    void keysKeptOnlyWithSavedPassword() throws Exception {
        // Only save-password=false drops the access key and the session token. Shared credentials
        // keep them, just as a saved password does.
        for (String flags : List.of("save-password=false", "shared-credentials=true", "save-password=true")) {
            Host.DataSource ds = Fixture.ds(STORED, flags);
            Fixture.model(ds).saveCredentials(ds, ds.configuration, Fixture.credentials(ds));
            assertEquals(flags.equals("save-password=false") ? null : Fixture.KEY, ds.configuration.getAuthProperty("iam.aws_access_key"), flags);
            assertEquals(flags.equals("save-password=false") ? null : "tok", ds.configuration.getAuthProperty("iam.aws_session_token"), flags);
        }
        Host.DataSource ds = Fixture.ds(STORED);
        // provideCredentials, called here without any save flag, still puts the secret key into
        // the auth properties.
        Fixture.model(ds).provideCredentials(ds, ds.configuration, Fixture.credentials(ds));
        assertEquals(Fixture.SECRET, ds.configuration.getAuthProperty("iam.aws_secret_key"));
    }

    @Test
    void keysFromCloudCredentials() throws Exception {
        AuthModelAWSCredentials cloud = new AuthModelAWSCredentials();
        cloud.setAwsAccessKey("CLOUD");
        cloud.setAwsSecretKey("cloud-secret");
        cloud.setAwsSessionToken("cloud-token");
        Host.DataSource ds = Fixture.ds("iam.region=eu-west-1");
        // Keys from the iam.credentials runtime attribute fill a data source that stores none of
        // its own.
        ds.configuration.setRuntimeAttribute("iam.credentials", cloud);
        AuthModelAWSCredentials credentials = Fixture.credentials(ds);
        assertEquals(List.of("CLOUD", "cloud-secret", "cloud-token"),
            List.of(credentials.getAwsAccessKey(), credentials.getAwsSecretKey(), credentials.getAwsSessionToken()));
        ds = Fixture.ds(Fixture.KEYS);
        ds.configuration.setRuntimeAttribute("iam.credentials", cloud);
        // A data source's own keys take precedence over the runtime attribute.
        assertEquals(Fixture.KEY, Fixture.credentials(ds).getAwsAccessKey());
        cloud.setAwsCredentialsProvider(StaticCredentialsProvider.create(software.amazon.awssdk.auth.credentials.AwsBasicCredentials.create("P", "p")));
        ds = Fixture.ds("iam.region=eu-west-1");
        ds.configuration.setRuntimeAttribute("iam.credentials", cloud);
        // When the attached credentials carry a provider object, that exact instance is returned
        // instead of one built from keys.
        assertSame(cloud.getAwsCredentialsProvider(), Fixture.credentials(ds).getAuthCredentialsProvider(Host.MONITOR));
    }

    @Test
    void credentialsForm() throws Exception {
        Host.DataSource ds = Fixture.ds("iam.use_password=true,iam.region=eu-west-1");
        AuthModelAWSCredentialsForm form = (AuthModelAWSCredentialsForm) Fixture.model(ds).createCredentialsForm(ds, ds.configuration);
        // iam.use_password selects the User name/password auth type on the form.
        assertEquals("User name/password", form.getAuthType());
        assertEquals("eu-west-1", form.getRegion());
        // Outside the session mode the form offers three types, ending with User name/password.
        assertEquals(List.of("Access/secret keys", "Default credentials", "User name/password"),
            Arrays.asList(Host.choices(AuthModelAWSCredentialsForm.AuthTypeListProvider.class, form)));
        Object[] regions = Host.choices(AuthModelAWSCredentialsForm.AwsRegionValuesProvider.class, form);
        // Regions include ones such as eu-west-1, leave out aws-global and arrive sorted.
        assertTrue(Arrays.asList(regions).contains("eu-west-1") && !Arrays.asList(regions).contains("aws-global"));
        assertArrayEquals(Arrays.stream(regions).sorted().toArray(), regions);
        assertTrue(Host.visible(AuthModelAWSCredentialsForm.AwsAuthTypeFieldVisibleValidator.class, form, null));
        assertTrue(Host.visible(AuthModelAWSCredentialsForm.AwsUserNameFieldVisibleValidator.class, form, null));
        // Labels and descriptions come from AwsAuthMessages, keyed by field name.
        assertEquals("Region", AwsAuthMessages.getName("region"));
        assertEquals("Name or ARN of the secret", AwsAuthMessages.getDescription("secretName"));
    }

    @Test
    void formFlagsAndModes() throws Exception {
        // A cloud-origin data source using session credentials hides the auth type, user name and
        // region fields but shows the server endpoint.
        Host.DataSource ds = Fixture.ds("auth-model=iam_simple,origin=cloud,iam.use_session_credentials=true,iam.use_default_aws=false");
        Object form = Fixture.model(ds).createCredentialsForm(ds, ds.configuration);
        assertFalse(Host.visible(AuthModelAWSCredentialsForm.AwsAuthTypeFieldVisibleValidator.class, form, null));
        assertFalse(Host.visible(AuthModelAWSCredentialsForm.AwsUserNameFieldVisibleValidator.class, form, null));
        assertFalse(Host.visible(AuthModelAWSCredentialsForm.AwsRegionFieldVisibleValidator.class, form, null));
        assertTrue(Host.visible(AuthModelAWSCredentialsForm.AwsServerEndpointFieldVisibleValidator.class, form, null));
        // In the default mode the stored session flag still reads as Access/secret keys.
        assertEquals("Access/secret keys", ((AuthModelAWSCredentialsForm) form).getAuthType());
        // A form built without a data source or configuration shows the auth type field again.
        assertTrue(Host.visible(AuthModelAWSCredentialsForm.AwsAuthTypeFieldVisibleValidator.class, Fixture.model(ds).createCredentialsForm(null, null), null));
        // setMode(false, true) lets the session flag show as an auth type, and the finally block
        // resets the mode.
        DBWorkbench.getPlatform().getApplication().setMode(false, true);
        try {
            form = Fixture.model(ds).createCredentialsForm(ds, ds.configuration);
            assertEquals("Session credentials", ((AuthModelAWSCredentialsForm) form).getAuthType());
            // Session credentials is added as the fourth choice, after the three listed above.
            assertEquals("Session credentials", Host.choices(AuthModelAWSCredentialsForm.AuthTypeListProvider.class, form)[3]);
        } finally {
            DBWorkbench.getPlatform().getApplication().setMode(false, false);
        }
    }

    @Test
    void preferences() throws Exception {
        // The CLI path configured for these tests ends with stubs/aws.
        assertTrue(AuthModelAWSCredentials.getAwsCliExecutablePath().endsWith("stubs/aws"));
        AuthModelAWSPreferences.getPreferences().setValue(AuthModelAWSPreferences.AWS_SSM_PLUGIN_FOLDER, "/opt/ssm");
        // The SSM plugin folder constant maps to the aws.ssm.plugin.folder key.
        assertEquals("/opt/ssm", AuthModelAWSPreferences.getPreferences().getString("aws.ssm.plugin.folder"));
        String cli = AuthModelAWSPreferences.getPreferences().getString(AuthModelAWSPreferences.AWS_CLI_EXECUTABLE);
        AuthModelAWSPreferences.getPreferences().setValue(AuthModelAWSPreferences.AWS_CLI_EXECUTABLE, "");
        // An empty CLI preference falls back to the bare command name aws.
        assertEquals("aws", AuthModelAWSCredentials.getAwsCliExecutablePath());
        // With the bundle stopped, getPreferences fails with Bundle was stopped. The finally block
        // restarts it and resets both preferences.
        Host.bundle.stop();
        try {
            assertEquals("Bundle was stopped", Fixture.error(AuthModelAWSPreferences::getPreferences));
        } finally {
            Host.bundle.start();
            AuthModelAWSPreferences.getPreferences().setValue(AuthModelAWSPreferences.AWS_CLI_EXECUTABLE, cli);
            AuthModelAWSPreferences.getPreferences().setValue(AuthModelAWSPreferences.AWS_SSM_PLUGIN_FOLDER, "");
        }
    }
}
