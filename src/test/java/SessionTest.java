/*
 * Checks how session-held AWS keys replace stored ones when the application runs in the mode set
 * before each test. Each test puts a map under the shared session's aws auth data, then logs in or
 * builds credentials. The after-each hook resets the mode and clears that data so no test leaks
 * keys into another.
 */
import com.renritor.net.auth.aws.AuthModelAWSCredentials;

import java.util.Map;

import org.jkiss.dbeaver.model.auth.SMSession;
import org.jkiss.dbeaver.runtime.DBWorkbench;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** Job 9: session credentials in a distributed application. */
class SessionTest {
    /**
     * Athena with session credentials on and no stored keys, so every key must come from the
     * session.
     */
    static final String ATHENA = "auth-model=iam_simple,driver=athena,server=eu-central-1,iam.use_session_credentials=true";
    final SMSession session = Fixture.session();

    @BeforeEach
    void distributed() {
        DBWorkbench.getPlatform().getApplication().setMode(true, false);
    }

    @AfterEach
    void local() {
        DBWorkbench.getPlatform().getApplication().setMode(false, false);
        session.setAuthData("aws", null);
    }

    @Test
    void sessionLogin() throws Exception {
        session.setAuthData("aws", Map.of("aws-credentials", Map.of("awsAccessKey", Fixture.KEY, "awsSecretKey", Fixture.SECRET)));
        // The session keys become the provider arguments even though a role name is configured.
        assertEquals(Fixture.KEY + "," + Fixture.SECRET, Fixture.login(Fixture.ds(ATHENA, "iam.region=x,iam.role_name=R")).get("AwsCredentialsProviderArguments"));
        AuthModelAWSCredentials credentials = Fixture.credentials(Fixture.ds(ATHENA, "iam.region=x,iam.role_name=R"));
        // The configured role name is dropped when session credentials are in use.
        assertNull(credentials.getAwsAssumeRoleName());
    }

    @Test
    void noSessionData() throws Exception {
        // Stored keys are ignored in this mode, but the user name still loads.
        AuthModelAWSCredentials credentials = Fixture.credentials(Fixture.ds(ATHENA, Fixture.KEYS, "user=bob"));
        assertNull(credentials.getAwsAccessKey());
        assertEquals("bob", credentials.getUserName());
    }

    @Test
    void sessionFillsMissingKeys() throws Exception {
        // Switches to the other mode flag for this test only; the after-each hook resets it.
        DBWorkbench.getPlatform().getApplication().setMode(false, true);
        // There is no session data yet, so login fails instead of proceeding without keys.
        assertEquals("AWS session credentials are missing", Fixture.error(() -> Fixture.login(Fixture.ds(ATHENA))));
        session.setAuthData("aws", Map.of("aws-credentials", Map.of("awsAccessKey", Fixture.KEY, "awsSecretKey", Fixture.SECRET, "awsSessionToken", "tok")));
        AuthModelAWSCredentials credentials = Fixture.credentials(Fixture.ds(ATHENA));
        // With a token in the session map, the provider resolves to session credentials that carry
        // it.
        assertEquals("tok", ((software.amazon.awssdk.auth.credentials.AwsSessionCredentials) credentials.getAuthCredentialsProvider(Host.MONITOR).resolveCredentials()).sessionToken());
        session.setAuthData("aws", Map.of("aws-credentials", Map.of("awsAccessKey", "NEWKEY")));
        // refreshSession re-reads the session map and reports true, which picks up NEWKEY.
        assertTrue(credentials.refreshSession(Host.MONITOR, null));
        assertEquals("NEWKEY", credentials.getAwsAccessKey());
    }
}
