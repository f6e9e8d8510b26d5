/*
 * Resolves AWS credentials through the plug-in's auth model for data sources that Fixture builds
 * from compact setting strings, then checks the key, secret, token or, through account(), the
 * account an STS caller-identity call reports for them. Every test relies on Fixture's one-time
 * setup, which starts the local AWS endpoint and the plug-in before the first test runs. Failures
 * are checked through the exact or partial message that Fixture.error captures.
 */
import com.renritor.net.auth.aws.AWSIAMUtils;
import com.renritor.net.auth.aws.AuthModelAWSCredentials;

import java.util.Properties;

import org.junit.jupiter.api.Test;

import software.amazon.awssdk.auth.credentials.AwsCredentials;
import software.amazon.awssdk.auth.credentials.AwsCredentialsProvider;
import software.amazon.awssdk.auth.credentials.AwsSessionCredentials;
import software.amazon.awssdk.auth.credentials.StaticCredentialsProvider;
import software.amazon.awssdk.regions.Region;

import static org.junit.jupiter.api.Assertions.*;

/** Jobs 6 and 7: AWS credentials from each source, assumed roles and 3rd-party accounts. */
class CredentialsTest {

    /**
     * Validation failures surface as exceptions from this chain: loading the credentials, building
     * the provider for the connection, or resolving it.
     */
    static AwsCredentials resolve(String... settings) throws Exception {
        Host.DataSource ds = Fixture.ds(settings);
        return Fixture.credentials(ds).getAuthCredentialsProvider(Host.MONITOR, ds.configuration).resolveCredentials();
    }

    static String account(AwsCredentials credentials) {
        // The STS client uses whatever endpoint the aws.endpointUrl system property holds, which
        // Fixture sets to the local server.
        return AWSIAMUtils.createStsClient(StaticCredentialsProvider.create(credentials), Region.US_EAST_1).getCallerIdentity().account();
    }

    @Test
    void credentialSources() throws Exception {
        // Fixture writes the "static" profile with KEY and SECRET into the credentials file.
        assertEquals(Fixture.KEY, resolve("iam.profile_name=static").accessKeyId());
        // These properties feed the default credentials chain. The finally block clears them so
        // later resolutions do not pick them up.
        System.setProperty("aws.accessKeyId", "DEFAULTKEY");
        System.setProperty("aws.secretAccessKey", "default-secret");
        try {
            assertEquals("DEFAULTKEY", resolve("iam.use_default_aws=true").accessKeyId());
        } finally {
            System.clearProperty("aws.accessKeyId");
            System.clearProperty("aws.secretAccessKey");
        }
        assertEquals(Fixture.SECRET, resolve(Fixture.KEYS).secretAccessKey());
        // A session token makes the result session credentials, hence the cast.
        assertEquals("tok", ((AwsSessionCredentials) resolve(Fixture.KEYS, "iam.aws_session_token=tok")).sessionToken());
        // With use_password the connection's user and password supply the access key and the
        // secret.
        AwsCredentials fromConnection = resolve("iam.use_password=true,user=CONNKEY,password=conn-secret");
        assertEquals("CONNKEY,conn-secret", fromConnection.accessKeyId() + "," + fromConnection.secretAccessKey());
        // An access key without a secret key is rejected with this message.
        assertEquals("AWS access key and secret key must be specified", Fixture.error(() -> resolve("iam.aws_access_key=ONLYKEY")));
    }

    @Test
    void providerCachedUntilChange() throws Exception {
        AuthModelAWSCredentials credentials = Fixture.credentials(Fixture.ds(Fixture.KEYS));
        AwsCredentialsProvider provider = credentials.getAuthCredentialsProvider(Host.MONITOR);
        // Unchanged credentials return the very same provider object.
        assertSame(provider, credentials.getAuthCredentialsProvider(Host.MONITOR));
        credentials.setAwsSecretKey("other");
        // After the secret changes, the next provider resolves the new secret.
        assertEquals("other", credentials.getAuthCredentialsProvider(Host.MONITOR).resolveCredentials().secretAccessKey());
        credentials.setAuthType("Default credentials");
        // Changing the auth type must leave a different provider object in place.
        assertNotSame(provider, credentials.getAwsCredentialsProvider());
    }

    @Test
    void assumeRole() throws Exception {
        // Assuming a role needs a region and gives a different access key, whose account the
        // endpoint's data reports.
        AwsCredentials role = resolve(Fixture.KEYS, "iam.region=us-east-1,iam.role_name=Reader");
        assertNotEquals(Fixture.KEY, role.accessKeyId());
        assertEquals("111122223333", account(role));
        Properties properties = Fixture.login(Fixture.ds(Fixture.KEYS, "auth-model=iam_simple,driver=athena,server=us-east-1,iam.role_name=Reader"));
        // With the iam_simple model and the athena driver, login passes the assumed role's key to
        // the driver; AWS temporary access keys begin with "ASIA".
        assertTrue(properties.getProperty("AwsCredentialsProviderArguments").startsWith("ASIA"));
    }

    @Test
    void thirdPartyAccount() throws Exception {
        String partner = Fixture.KEYS + ",iam.region=us-east-1,iam.cross_account_access=true,iam.account_id=444455556666,iam.role_name=Partner";
        assertEquals("444455556666", account(resolve(partner, "iam.external_id=ext-42")));
        // A wrong external id and a missing one are both refused by the role's trust check.
        assertTrue(Fixture.error(() -> resolve(partner, "iam.external_id=wrong")).contains("Not authorized to perform sts:AssumeRole"));
        assertTrue(Fixture.error(() -> resolve(partner)).contains("Not authorized"));
    }

    @Test
    void fullRoleArnAndWebIdentity() throws Exception {
        // A full role ARN is used as given, here with a China partition ARN and region.
        assertEquals("444455556666", account(resolve(Fixture.KEYS, "iam.region=cn-north-1,iam.role_name=arn:aws-cn:iam::444455556666:role/Reader")));
        AuthModelAWSCredentials credentials = Fixture.credentials(Fixture.ds("iam.role_name=Reader"));
        // Calls the role assumption directly, with base credentials from KEYS and a dotted
        // three-part token as its last argument.
        AwsCredentialsProvider provider = credentials.assumeAccountRole(Host.MONITOR,
            StaticCredentialsProvider.create(resolve(Fixture.KEYS)), "us-east-1", "header.payload.signature");
        assertEquals("111122223333", account(provider.resolveCredentials()));
    }

    @Test
    void roleErrors() {
        // Each missing piece of role settings has its own message: the account id, the role name,
        // or the region when a role name is given.
        assertEquals("AWS account ID must be specified for 3rd party account access",
            Fixture.error(() -> resolve(Fixture.KEYS, "iam.region=us-east-1,iam.cross_account_access=true,iam.role_name=R")));
        assertEquals("AWS IAM role name must be specified when 3rd party IAM account is specified",
            Fixture.error(() -> resolve(Fixture.KEYS, "iam.region=us-east-1,iam.cross_account_access=true,iam.account_id=1")));
        assertEquals("AWS region must be specified when assume role name is specified",
            Fixture.error(() -> resolve(Fixture.KEYS, "iam.role_name=Reader")));
    }
}
