/*
 * Exercises SSO login through the AWS CLI for a named profile. Resolving credentials runs the CLI
 * login, which leaves a token in the SSO cache under the test home, and refreshSession and
 * closeSession later renew and remove it. Each test starts from an emptied cache, so a login has
 * to happen. Failure tests point the CLI preference at a missing file, use an unknown profile, or
 * cancel through the auth service or the progress monitor.
 */
import com.renritor.net.auth.aws.AuthModelAWSCredentials;
import com.renritor.net.auth.aws.AuthModelAWSPreferences;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;
import org.jkiss.dbeaver.runtime.DBWorkbench;
import org.jkiss.dbeaver.runtime.ui.UIServiceAuth;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** Job 8: SSO over the AWS CLI. */
class SsoTest {
    static final String SSO = "auth-model=iam_simple,driver=athena,server=us-east-1,iam.profile_name=sso-dev,iam.sso_over_cli=true";
    /**
     * The CLI keeps SSO tokens here, so counting its files shows whether a login or logout
     * happened.
     */
    static final Path CACHE = Fixture.HOME.resolve(".aws/sso/cache");

    @BeforeEach
    void loggedOut() throws Exception {
        // listFiles is null when the directory does not exist yet, which counts as already logged
        // out.
        for (File file : CACHE.toFile().listFiles() == null ? new File[0] : CACHE.toFile().listFiles()) {
            Files.delete(file.toPath());
        }
    }

    @Test
    void ssoLoginRefreshLogout() throws Exception {
        Host.DataSource ds = Fixture.ds(SSO);
        AuthModelAWSCredentials credentials = Fixture.credentials(ds);
        // This first resolve performs the login and creates exactly one cache file.
        String key = credentials.getAuthCredentialsProvider(Host.MONITOR, ds.configuration).resolveCredentials().accessKeyId();
        assertTrue(key.startsWith("ASIA"), key);
        assertEquals(1, CACHE.toFile().list().length);
        assertTrue(Fixture.login(ds).getProperty("AwsCredentialsProviderArguments").startsWith("ASIA"));
        // Refresh returns true and yields a different temporary key than the first login did.
        assertTrue(credentials.refreshSession(Host.MONITOR, ds));
        assertNotEquals(key, credentials.getAuthCredentialsProvider(Host.MONITOR).resolveCredentials().accessKeyId());
        // Closing the session logs out, which deletes the cached token.
        assertTrue(credentials.closeSession(Host.MONITOR));
        assertEquals(0, CACHE.toFile().list().length);
    }

    @Test
    void nothingToRefreshOrClose() throws Exception {
        // Plain keys have no session, so refresh and close both report false.
        AuthModelAWSCredentials credentials = Fixture.credentials(Fixture.ds(Fixture.KEYS));
        credentials.getAuthCredentialsProvider(Host.MONITOR);
        assertFalse(credentials.refreshSession(Host.MONITOR, null));
        assertFalse(credentials.closeSession(Host.MONITOR));
    }

    @Test
    void cliFailures() throws Exception {
        assertEquals("AWS SSO login failed: The config profile (missing) could not be found",
            Fixture.error(() -> CredentialsTest.resolve(SSO.replace("sso-dev", "missing"))));
        // The current CLI path is saved and restored in finally, so later tests still reach the
        // CLI.
        String cli = AuthModelAWSCredentials.getAwsCliExecutablePath();
        AuthModelAWSPreferences.getPreferences().setValue(AuthModelAWSPreferences.AWS_CLI_EXECUTABLE, "/nonexistent/aws");
        try {
            assertEquals("Can't start AWS CLI. Is it installed on the local machine?", Fixture.error(() -> CredentialsTest.resolve(SSO)));
        } finally {
            AuthModelAWSPreferences.getPreferences().setValue(AuthModelAWSPreferences.AWS_CLI_EXECUTABLE, cli);
        }
    }

    @Test
    void cancelledLogin() throws Exception {
        UIServiceAuth console = DBWorkbench.getService(UIServiceAuth.class);
        // Replaces the auth service with one that cancels the login future it receives, as a
        // dismissed prompt would.
        DBWorkbench.registerService(UIServiceAuth.class, (url, code, future) -> future.cancel(true));
        try {
            assertEquals("AWS SSO initialization has been canceled", Fixture.error(() -> CredentialsTest.resolve(SSO)));
        } finally {
            DBWorkbench.registerService(UIServiceAuth.class, console);
        }
        Host.DataSource ds = Fixture.ds(SSO);
        // A monitor that always reports cancelled must abort the login with the same message.
        DBRProgressMonitor cancelled = new DBRProgressMonitor() {
            public void subTask(String name) {
            }

            public boolean isCanceled() {
                return true;
            }
        };
        assertEquals("AWS SSO initialization has been canceled",
            Fixture.error(() -> Fixture.credentials(ds).getAuthCredentialsProvider(cancelled, ds.configuration)));
        // Gives the CLI login process time to exit, then checks that no live child process with a
        // login argument remains, so cancelling also stops the process.
        Thread.sleep(300);
        assertTrue(ProcessHandle.current().children().noneMatch(p -> p.isAlive() && p.info().arguments().map(List::of).orElse(List.of()).contains("login")));
    }
}
