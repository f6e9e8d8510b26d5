/*
 * Runs once per test JVM, on first use of the class: it starts a local Python process serving AWS
 * endpoints from example/aws-data.json, points the SDK and the ~/.aws files at it, and starts the
 * plug-in through Host.start with empty settings. Its helpers build data sources from "key=value"
 * strings, load credentials and log in the way Host does.
 */
import com.renritor.net.auth.aws.AuthModelAWSAbstract;
import com.renritor.net.auth.aws.AuthModelAWSCredentials;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.auth.SMSession;
import org.jkiss.dbeaver.runtime.DBWorkbench;
import org.junit.jupiter.api.function.Executable;

import static org.junit.jupiter.api.Assertions.assertThrows;

/**
 * Starts the AWS services stand-in and the plug-in (through the example's host part) once for all tests.
 */
class Fixture {
    static final String KEY = "AKIAEXAMPLEALICE0001";
    static final String SECRET = "alice-secret-key";
    static final String KEYS = "iam.aws_access_key=" + KEY + ",iam.aws_secret_key=" + SECRET;
    /**
     * If HOME is unset, Path.of gets a null and class setup fails.
     */
    static final Path HOME = Path.of(System.getenv("HOME"));

    static {
        try {
            // Port 0 lets the server choose its port, which it prints as its first output line.
            Process server = new ProcessBuilder("python3", "stubs/aws-services.py", "example/aws-data.json", "0").start();
            // The server process is destroyed when the JVM shuts down.
            Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
            String endpoint = "http://127.0.0.1:" + new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
            System.setProperty("aws.endpointUrl", endpoint);
            Files.createDirectories(HOME.resolve(".aws"));
            // Overwrites ~/.aws/config with the example config and appends the local endpoint_url
            // line.
            Files.writeString(HOME.resolve(".aws/config"), Files.readString(Path.of("example/aws-config")) + "endpoint_url = " + endpoint + "\n");
            // Overwrites ~/.aws/credentials with a single "static" profile holding KEY and SECRET.
            Files.writeString(HOME.resolve(".aws/credentials"), "[static]\naws_access_key_id = " + KEY + "\naws_secret_access_key = " + SECRET + "\n");
            // Empty settings leave every flag false, set no session data and use the default CLI
            // path.
            Host.start(new Properties());
        } catch (Exception e) {
            // A failed setup makes this first use fail, and any later use of Fixture then throws
            // NoClassDefFoundError.
            throw new ExceptionInInitializerError(e);
        }
    }

    /** A data source from settings given as "key=value" items, several to an argument with commas. */
    static Host.DataSource ds(String... settings) throws Exception {
        Properties properties = new Properties();
        // Runs of commas are split as one, so empty items are skipped. Each item splits at its
        // first "=", so a value may contain "=" but an item without one throws. A repeated key
        // keeps its last value.
        for (String item : String.join(",", settings).split(",+")) {
            properties.setProperty(item.substring(0, item.indexOf('=')), item.substring(item.indexOf('=') + 1));
        }
        return Host.dataSource(properties);
    }

    static AuthModelAWSAbstract model(Host.DataSource ds) {
        return (AuthModelAWSAbstract) ds.configuration.getAuthModel();
    }

    static AuthModelAWSCredentials credentials(Host.DataSource ds) {
        // Loads a fresh credentials object on each call, so login works with credentials separate
        // from any the test holds.
        return model(ds).loadCredentials(ds, ds.configuration);
    }

    /** Logs in as the host does and returns the connection properties for the driver. */
    static Properties login(Host.DataSource ds) throws DBException {
        Properties properties = new Properties();
        model(ds).initAuthentication(Host.MONITOR, ds, credentials(ds), ds.configuration, properties);
        return properties;
    }

    static SMSession session() {
        return DBWorkbench.getPlatform().getWorkspace().getWorkspaceSession();
    }

    static String error(Executable executable) {
        // Any exception is accepted and its message returned; the test fails if nothing is thrown.
        return assertThrows(Exception.class, executable).getMessage();
    }
}
