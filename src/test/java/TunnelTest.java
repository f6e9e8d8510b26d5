/*
 * Tests the SSM port-forwarding tunnel by starting it against a data source and inspecting the AWS
 * CLI process it launches. open reads that process's command line and environment from /proc, so
 * these tests depend on a Linux /proc file system. The forwarding test also pushes a byte through
 * the local port to a listening socket. Preference changes are undone in finally blocks.
 */
import com.renritor.net.auth.aws.AuthModelAWSPreferences;
import com.renritor.net.aws.ssm.SSMTunnelImpl;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.jkiss.dbeaver.model.connection.DBPConnectionConfiguration;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** Job 11: the SSM port-forwarding tunnel. */
class TunnelTest {
    /**
     * Targets a local database port through instance i-tunneltest. The tunnel.iam keys are the
     * ones handed to the CLI.
     */
    static final String TUNNEL = "user=alice,password=typed,host=127.0.0.1,port=5432,ssm.instance.id=i-tunneltest,ssm.instance.region=eu-west-1,"
        + "tunnel.iam.aws_access_key=" + Fixture.KEY + ",tunnel.iam.aws_secret_key=" + Fixture.SECRET;

    /** Opens the tunnel as the host does; returns the CLI's command line and environment. */
    static String open(SSMTunnelImpl tunnel, Host.DataSource ds) throws Exception {
        // Initializing the handler starts the CLI process, and the loop below waits until it has
        // started.
        tunnel.initializeHandler(Host.MONITOR, ds.handler, ds.configuration);
        Path proc = Path.of("/proc/" + tunnel.getForwardPortProcess().pid());
        for (int i = 0; ; i++) {
            // The /proc cmdline and environ files are NUL-separated. Both are re-read because the
            // first reads can be empty.
            String cmdline = Files.readString(proc.resolve("cmdline")), environ = Files.readString(proc.resolve("environ"));
            // Gives up after 20 tries, about two seconds, and returns whatever was read.
            if (i == 20 || !cmdline.isEmpty() && !environ.isEmpty()) {
                // Arguments are joined with spaces and environment entries go one per line, so a
                // check for newline, name, value and newline matches one whole variable.
                return cmdline.replace('\0', ' ') + "\n" + environ.replace('\0', '\n');
            }
            Thread.sleep(100); // the CLI's interpreter is between two execs, which read as empty
        }
    }

    static SSMTunnelImpl tunnel() throws Exception {
        return (SSMTunnelImpl) Host.create("aws_ssm");
    }

    @Test
    void tunnelForwardsAndCloses() throws Exception {
        // Port 0 picks a free loopback port, with a backlog of 1, for the database end.
        try (ServerSocket target = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            Host.DataSource ds = Fixture.ds(TUNNEL.replace("port=5432", "port=" + target.getLocalPort()));
            SSMTunnelImpl tunnel = tunnel();
            // Session files are recorded first, so the check after closing compares against them
            // rather than against an empty set.
            Set<String> sessions = sessions();
            String cli = open(tunnel, ds);
            DBPConnectionConfiguration connection = ds.configuration;
            // portNumber is the remote database port, and localPortNumber is the port the handler
            // wrote into the configuration.
            assertTrue(cli.contains("ssm start-session --target i-tunneltest --region eu-west-1 --document-name AWS-StartPortForwardingSession --parameters "
                + "{\"portNumber\":[\"" + target.getLocalPort() + "\"],\"localPortNumber\":[\"" + connection.getHostPort() + "\"]}"), cli);
            // Keys reach the CLI as environment variables. With no session token configured,
            // AWS_SESSION_TOKEN is absent.
            assertTrue(cli.contains("\nAWS_ACCESS_KEY_ID=" + Fixture.KEY + "\n") && !cli.contains("AWS_SESSION_TOKEN"), cli);
            Socket client = null;
            // The forwarder may not be listening yet, so connecting retries up to 50 times at 100
            // ms intervals.
            for (int i = 0; client == null && i < 50; i++) {
                try {
                    client = new Socket(connection.getHostName(), Integer.parseInt(connection.getHostPort()));
                } catch (java.net.ConnectException e) {
                    Thread.sleep(100);
                }
            }
            // Reading byte 42 on the accepted database socket shows that the tunnel forwards
            // traffic.
            client.getOutputStream().write(42);
            try (Socket database = target.accept()) {
                assertEquals(42, database.getInputStream().read());
            }
            client.close();
            Process process = tunnel.getForwardPortProcess();
            // Closing must end the CLI process within five seconds and leave the same session
            // files as before.
            tunnel.closeTunnel(Host.MONITOR);
            assertTrue(process.waitFor(5, TimeUnit.SECONDS));
            assertEquals(sessions, sessions());
        }
    }

    /** The stand-in's open sessions, one file each; others may be left from an earlier run. */
    static Set<String> sessions() {
        // The listing is null when the directory does not exist, which gives an empty set.
        String[] files = new File(System.getProperty("java.io.tmpdir"), "aws-ssm-sessions").list();
        return files == null ? Set.of() : Set.of(files);
    }

    @Test
    void remoteHostDocumentProfileAndPluginFolder() throws Exception {
        SSMTunnelImpl tunnel = tunnel();
        AuthModelAWSPreferences.getPreferences().setValue(AuthModelAWSPreferences.AWS_SSM_PLUGIN_FOLDER, new File("stubs").getAbsolutePath());
        try {
            // The regex removes every tunnel.iam entry with its trailing comma. For example,
            // ...eu-west-1,tunnel.iam.aws_access_key=K,tunnel.iam.aws_secret_key=S becomes
            // ...eu-west-1, so the named profile replaces the keys.
            String cli = open(tunnel, Fixture.ds(TUNNEL.replaceAll("tunnel.iam[^,]*,?", ""), "host=db.remote,tunnel.iam.profile_name=static,ssm.debug=true"));
            // A remote host name switches to the remote-host document, which passes the host along
            // with the database port.
            assertTrue(cli.contains("--document-name AWS-StartPortForwardingSessionToRemoteHost --parameters {\"host\":[\"db.remote\"],\"portNumber\":[\"5432\"]"), cli);
            assertTrue(cli.contains("--profile static --debug") && !cli.contains("AWS_ACCESS_KEY_ID"), cli);
            // The plugin folder is put in front of PATH in the CLI environment.
            assertTrue(cli.contains(new File("stubs").getAbsolutePath() + File.pathSeparator + System.getenv("PATH") + "\n"), cli);
            assertTrue(Files.exists(SSMTunnelImpl.getDebugLogFile()));
        } finally {
            tunnel.closeTunnel(Host.MONITOR);
            AuthModelAWSPreferences.getPreferences().setValue(AuthModelAWSPreferences.AWS_SSM_PLUGIN_FOLDER, "");
        }
        tunnel = tunnel();
        // ssm.document overrides the document name, and a session token is passed as
        // AWS_SESSION_TOKEN.
        String cli = open(tunnel, Fixture.ds(TUNNEL, "ssm.document=Custom-Document,tunnel.iam.aws_session_token=tok"));
        tunnel.closeTunnel(Host.MONITOR);
        assertTrue(cli.contains("--document-name Custom-Document ") && cli.contains("\nAWS_SESSION_TOKEN=tok\n"), cli);
    }

    @Test
    void hostAndPortFromSecret() throws Exception {
        SSMTunnelImpl tunnel = tunnel();
        String cli = open(tunnel, Fixture.ds(TUNNEL, Fixture.KEYS, "iam.region=eu-west-1,iam.aws_secret_name=prod/db"));
        tunnel.closeTunnel(Host.MONITOR);
        assertTrue(cli.contains("{\"host\":[\"db.internal\"],\"portNumber\":[\"5433\"],"), cli);
    }

    @Test
    void tunnelErrors() throws Exception {
        for (String missing : List.of("ssm.instance.id=i-tunneltest", "ssm.instance.region=eu-west-1")) {
            // Each required setting is replaced by ssm.debug=false so the descriptor stays
            // well-formed. The outer error is generic, and its cause names what is missing.
            Exception error = assertThrows(Exception.class, () -> open(tunnel(), Fixture.ds(TUNNEL.replace(missing, "ssm.debug=false"))));
            assertEquals("AWS SSM session initiation filed", error.getMessage());
            assertTrue(error.getCause().getMessage().matches("AWS (EC2 instance|region) not specified"));
        }
        String cli = AuthModelAWSPreferences.getPreferences().getString(AuthModelAWSPreferences.AWS_CLI_EXECUTABLE);
        AuthModelAWSPreferences.getPreferences().setValue(AuthModelAWSPreferences.AWS_CLI_EXECUTABLE, "/nonexistent/aws");
        try {
            // A CLI that cannot be started surfaces as the cause of the tunnel error.
            assertEquals("Error running AWS CLI. Is it installed on the local machine?",
                assertThrows(Exception.class, () -> open(tunnel(), Fixture.ds(TUNNEL))).getCause().getMessage());
        } finally {
            AuthModelAWSPreferences.getPreferences().setValue(AuthModelAWSPreferences.AWS_CLI_EXECUTABLE, cli);
        }
    }
}
