/*
 * Drives the AWS login paths end to end. Each test builds a data source from a comma-separated
 * key=value descriptor through Fixture.ds, runs Fixture.login or the auth model directly, and
 * checks the resulting connection properties, rewritten URL or error text. RDS tests read a signed
 * IAM token out of the password property. Secret tests read the user, password and URL taken from
 * a named secret. Athena tests read the credentials-provider class and its arguments. The last two
 * tests call AWSIAMUtils.tryExecuteRecover with a counting lambda to see whether an expired-token
 * failure is retried once and any other failure is rethrown.
 */
import com.renritor.net.auth.aws.AWSIAMUtils;
import com.renritor.net.auth.aws.AuthModelAWSCredentials;

import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicInteger;

import org.jkiss.dbeaver.DBException;
import org.junit.jupiter.api.Test;

import software.amazon.awssdk.services.sso.auth.ExpiredTokenException;

import static org.junit.jupiter.api.Assertions.*;

/** Jobs 1, 2, 3 and 10: RDS token, RDS from Secrets Manager, Athena login, token-expiry recovery. */
class LoginTest {
    /**
     * Base RDS descriptor with host, port, user and region. Tests derive variants by adding
     * entries or by deleting one with replace, and each deletion relies on that entry ending in a
     * comma.
     */
    static final String RDS = "host=db.example,port=5432,database=app,user=alice,iam.region=eu-west-1," + Fixture.KEYS;
    /**
     * Base Athena descriptor. It names no region, so each test supplies one through server or
     * provider.AwsRegion, and the test that gives neither expects the region error.
     */
    static final String ATHENA = "auth-model=iam_simple,driver=aws_athena,url-template=jdbc:athena://x," + Fixture.KEYS;

    /**
     * Expected SigV4 credential scope inside the presigned token: access key, UTC date as
     * yyyyMMdd, region and the rds-db service, with each slash URL-encoded as %2F. The date is
     * taken in UTC as signing is, so a local date could differ around midnight.
     */
    static String scope(String region) {
        return "X-Amz-Credential=" + Fixture.KEY + "%2F" + LocalDate.now(ZoneOffset.UTC).format(DateTimeFormatter.BASIC_ISO_DATE) + "%2F" + region + "%2Frds-db%2F";
    }

    @Test
    void rdsTokenLogin() throws Exception {
        Properties properties = Fixture.login(Fixture.ds(RDS));
        assertEquals("alice", properties.get("user"));
        String token = properties.getProperty("password");
        // The token starts with host:port and the connect action for the configured user, then
        // carries the presigned query parameters checked below.
        assertTrue(token.startsWith("db.example:5432/?DBUser=alice&Action=connect"), token);
        assertTrue(token.contains(scope("eu-west-1")), token);
        assertTrue(token.contains("X-Amz-Signature="), token);
    }

    @Test
    void rdsTokenEndpointAndRegion() throws Exception {
        // iam.rds_host replaces both host and port in the signed endpoint, so proxy.example:6543
        // appears instead of db.example:5432.
        String token = Fixture.login(Fixture.ds(RDS, "iam.rds_host=proxy.example:6543")).getProperty("password");
        assertTrue(token.startsWith("proxy.example:6543/?DBUser=alice&"), token);
        // With iam.region removed the token is still signed, and its scope names aws-global as the
        // fallback region.
        token = Fixture.login(Fixture.ds(RDS.replace("iam.region=eu-west-1,", ""))).getProperty("password");
        assertTrue(token.contains(scope("aws-global")), token);
    }

    @Test
    void passwordSkipsToken() throws Exception {
        // A typed password wins over token generation. With iam.use_password the stored password
        // passes through, and without one no password property is set at all.
        assertEquals("typed", Fixture.login(Fixture.ds(RDS, "password=typed")).get("password"));
        assertEquals("pw", Fixture.login(Fixture.ds(RDS, "iam.use_password=true,password=pw")).get("password"));
        assertNull(Fixture.login(Fixture.ds(RDS, "iam.use_password=true")).get("password"));
    }

    @Test
    void rdsTokenErrors() {
        // Each required part of the token endpoint is checked before signing, and removing one
        // entry yields that part's exact message.
        assertEquals("Host name is empty", Fixture.error(() -> Fixture.login(Fixture.ds(RDS.replace("host=db.example,", "")))));
        assertEquals("Port number not specified", Fixture.error(() -> Fixture.login(Fixture.ds(RDS.replace("port=5432,", "")))));
        assertEquals("username is empty", Fixture.error(() -> Fixture.login(Fixture.ds(RDS.replace("user=alice,", "")))));
    }

    @Test
    void secretLogin() throws Exception {
        // A secret name switches login to Secrets Manager: user and password come from the secret,
        // and the URL is rebuilt from its host, port and database.
        Host.DataSource ds = Fixture.ds(RDS, "iam.aws_secret_name=prod/db");
        Properties properties = Fixture.login(ds);
        assertEquals("app", properties.get("user"));
        assertEquals("s3cret", properties.get("password"));
        assertEquals("jdbc:postgresql://db.internal:5433/sales", ds.configuration.getUrl());
    }

    @Test
    void secretKeepsTunnelHostAndPort() throws Exception {
        // With an SSM instance id present, the URL keeps the configured db.example:5432 and takes
        // only the database name sales from the secret.
        Host.DataSource ds = Fixture.ds(RDS, "iam.aws_secret_name=prod/db,ssm.instance.id=i-1");
        Fixture.login(ds);
        assertEquals("jdbc:postgresql://db.example:5432/sales", ds.configuration.getUrl());
    }

    @Test
    void secretFormats() throws Exception {
        // The prod/plain and prod/binary secrets each yield a password. prod/nopass, which lacks
        // the password field, fails with the message below.
        assertEquals("only-a-password", Fixture.login(Fixture.ds(RDS, "iam.aws_secret_name=prod/plain")).get("password"));
        assertEquals("binary-pass", Fixture.login(Fixture.ds(RDS, "iam.aws_secret_name=prod/binary")).get("password"));
        assertEquals("Secret doesn't contain a password, please verify that your secret has the required field",
            Fixture.error(() -> Fixture.login(Fixture.ds(RDS, "iam.aws_secret_name=prod/nopass"))));
    }

    @Test
    void athenaLogin() throws Exception {
        // For Athena, login names a credentials-provider class and passes the keys as its
        // comma-separated arguments. Here the region comes from server.
        Properties properties = Fixture.login(Fixture.ds(ATHENA, "server=us-west-2"));
        assertEquals("com.renritor.db.athena.AthenaCredentialsProvider", properties.get("AwsCredentialsProviderClass"));
        assertEquals(Fixture.KEY + "," + Fixture.SECRET, properties.get("AwsCredentialsProviderArguments"));
    }

    @Test
    void athenaRegionAndSessionToken() throws Exception {
        // A session token becomes the third argument after key and secret, and provider.AwsRegion
        // satisfies the region check in place of server.
        Properties properties = Fixture.login(Fixture.ds(ATHENA, "provider.AwsRegion=us-west-2,iam.aws_session_token=tok"));
        assertEquals(Fixture.KEY + "," + Fixture.SECRET + ",tok", properties.get("AwsCredentialsProviderArguments"));
        assertEquals("AWS region not specified", Fixture.error(() -> Fixture.login(Fixture.ds(ATHENA))));
        // an empty server name falls back to the provider property, which the assumed role needs
        properties = Fixture.login(Fixture.ds(ATHENA, "server=,provider.AwsRegion=us-west-2,iam.role_name=Reader"));
        // ASIA is the prefix AWS gives temporary keys, so the arguments carry the credentials of
        // the assumed Reader role.
        assertTrue(properties.getProperty("AwsCredentialsProviderArguments").startsWith("ASIA"));
    }

    @Test
    void otherDriverUntouched() throws Exception {
        Host.DataSource ds = Fixture.ds(ATHENA, "driver=postgresql,server=us-west-2");
        AuthModelAWSCredentials credentials = Fixture.credentials(ds);
        Properties properties = new Properties();
        // With driver=postgresql, initAuthentication hands back the very same credentials object
        // and adds no properties, unlike the Athena cases above.
        assertSame(credentials, Fixture.model(ds).initAuthentication(Host.MONITOR, ds, credentials, ds.configuration, properties));
        assertTrue(properties.isEmpty());
    }

    @Test
    void expiredTokenRecovers() throws Exception {
        AuthModelAWSCredentials credentials = new AuthModelAWSCredentials();
        credentials.setSessionCredentials(true);
        // Recovery reloads keys from the session's aws auth data, so after the retry the access
        // key reads FROM-SESSION.
        Fixture.session().setAuthData("aws", java.util.Map.of("awsAccessKey", "FROM-SESSION"));
        AtomicInteger calls = new AtomicInteger();
        // The action fails once with the expiry message and then succeeds. tryExecuteRecover must
        // retry exactly once, so calls ends at 2.
        assertEquals("done", AWSIAMUtils.tryExecuteRecover(Host.MONITOR, credentials, () -> {
            if (calls.incrementAndGet() == 1) {
                throw new DBException("The security token included in the request is expired");
            }
            return "done";
        }));
        assertEquals(2, calls.get());
        assertEquals("FROM-SESSION", credentials.getAwsAccessKey());
        calls.set(0);
        // The SDK's own ExpiredTokenException is recovered the same way as the DBException whose
        // message mentions expiry.
        assertEquals("done", AWSIAMUtils.tryExecuteRecover(Host.MONITOR, credentials, () -> {
            if (calls.incrementAndGet() == 1) {
                throw ExpiredTokenException.builder().message("expired").build();
            }
            return "done";
        }));
        // Cleared so that later tests sharing the session see no aws data.
        Fixture.session().setAuthData("aws", null);
    }

    @Test
    void otherFailurePassesThrough() {
        DBException failure = new DBException("Access denied");
        AtomicInteger calls = new AtomicInteger();
        // A failure without the expiry wording is rethrown as the same instance after a single
        // attempt, so calls stays 1.
        assertSame(failure, assertThrows(DBException.class, () -> AWSIAMUtils.tryExecuteRecover(Host.MONITOR, new AuthModelAWSCredentials(), () -> {
            calls.incrementAndGet();
            throw failure;
        })));
        assertEquals(1, calls.get());
    }
}
