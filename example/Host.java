/*
 * Plays the host side of the plug-in from the command line: main loads a settings file, start
 * boots an OSGi framework with the plug-in bundle and sets its preferences, application mode,
 * session data and console login service, and dataSource turns the settings into a DataSource with
 * its connection, tunnel handler and external parameters. run then drives the auth model with one
 * command and main prints the result. The static framework and bundle are shared state, so start
 * must finish before create, dataSource or run can work. The tests call start, dataSource and
 * MONITOR directly.
 */
import com.renritor.model.DBPDataSourceContainerPro;
import com.renritor.model.datasource.parameters.DBPDatasourceExternalParameters;
import com.renritor.net.auth.aws.AuthModelAWSAbstract;
import com.renritor.net.auth.aws.AuthModelAWSCredentials;
import com.renritor.net.auth.aws.AuthModelAWSPreferences;
import com.renritor.net.auth.aws.AwsAuthMessages;
import com.renritor.net.aws.provider.AwsParametersProvider;
import com.renritor.net.aws.provider.AwsParametersProviderConfiguration;
import com.renritor.net.aws.ssm.SSMTunnelImpl;

import java.beans.Introspector;
import java.io.FileReader;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.felix.framework.FrameworkFactory;
import org.jkiss.dbeaver.model.DBPDataSource;
import org.jkiss.dbeaver.model.DBPDataSourceContainer;
import org.jkiss.dbeaver.model.DBPDataSourceOrigin;
import org.jkiss.dbeaver.model.DBPDataSourceOriginExternal;
import org.jkiss.dbeaver.model.auth.SMSession;
import org.jkiss.dbeaver.model.connection.DBPConnectionConfiguration;
import org.jkiss.dbeaver.model.connection.DBPDriver;
import org.jkiss.dbeaver.model.meta.IPropertyValueListProvider;
import org.jkiss.dbeaver.model.meta.IPropertyValueValidator;
import org.jkiss.dbeaver.model.meta.Property;
import org.jkiss.dbeaver.model.net.DBWHandlerConfiguration;
import org.jkiss.dbeaver.model.runtime.LoggingProgressMonitor;
import org.jkiss.dbeaver.runtime.DBWorkbench;
import org.jkiss.dbeaver.runtime.ui.UIServiceAuth;
import org.jkiss.dbeaver.utils.PropertySerializationUtils;
import org.jkiss.utils.CommonUtils;
import org.osgi.framework.Bundle;
import org.osgi.framework.Constants;
import org.osgi.framework.launch.Framework;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Plays the host tool's part for the plug-in: starts it in an OSGi framework, builds a data source
 * from a connection settings file, creates the plug-in's classes by their plugin.xml ids and calls
 * them as the host does. Usage: Host login|save|form|tunnel|params|refresh|logout SETTINGS.properties
 */
public class Host {
    /**
     * One logging monitor is shared by every call into the plug-in, from here and from the tests.
     */
    static final LoggingProgressMonitor MONITOR = new LoggingProgressMonitor();
    /**
     * Set by start. create reads plugin.xml through bundle, so both must be set before any plug-in
     * class is created.
     */
    static Framework framework;
    static Bundle bundle;

    /**
     * args[0] is the command and args[1] the settings path. With fewer than two arguments, reading
     * args[1] throws before the framework starts.
     */
    public static void main(String[] args) throws Exception {
        Properties settings = new Properties();
        try (FileReader reader = new FileReader(args[1])) {
            settings.load(reader);
        }
        start(settings);
        try {
            System.out.println(run(args[0], dataSource(settings)));
        } catch (Exception e) {
            // Only failures from dataSource or run reach this handler; a failure in start
            // propagates out of main. The cause's message is appended in parentheses, e.g. "Error:
            // A (B)".
            System.out.println("Error: " + e.getMessage() + (e.getCause() == null ? "" : " (" + e.getCause().getMessage() + ")"));
        } finally {
            framework.stop();
            // A timeout of 0 waits without limit, so main returns only after the bundle has fully
            // stopped.
            framework.waitForStop(0);
        }
    }

    /** Starts the plug-in's bundle, sets its preferences, the application mode and the console UI service. */
    static void start(Properties settings) throws Exception {
        // Each run gets a fresh temporary storage directory, so no bundle state carries over. Boot
        // delegation "*" sends every class lookup to the parent loader first, and the framework's
        // own loader is the parent.
        framework = new FrameworkFactory().newFramework(Map.of(
            Constants.FRAMEWORK_STORAGE, Files.createTempDirectory("osgi").toString(),
            Constants.FRAMEWORK_BOOTDELEGATION, "*",
            Constants.FRAMEWORK_BUNDLE_PARENT, Constants.FRAMEWORK_BUNDLE_PARENT_FRAMEWORK));
        framework.start();
        // The "reference:" location uses the compiled classes directory in place, so
        // target/classes must exist and hold plugin.xml.
        bundle = framework.getBundleContext().installBundle("reference:" + Path.of("target/classes").toUri());
        bundle.start();
        // The CLI path comes from the setting of the same key, or else from the absolute path of
        // stubs/aws resolved against the working directory.
        AuthModelAWSPreferences.getPreferences().setValue(AuthModelAWSPreferences.AWS_CLI_EXECUTABLE,
            settings.getProperty(AuthModelAWSPreferences.AWS_CLI_EXECUTABLE, Path.of("stubs/aws").toAbsolutePath().toString()));
        AuthModelAWSPreferences.getPreferences().setValue(AuthModelAWSPreferences.AWS_SSM_PLUGIN_FOLDER,
            settings.getProperty(AuthModelAWSPreferences.AWS_SSM_PLUGIN_FOLDER, ""));
        // Both flags come from the settings through flag(), so leaving a key out passes
        // CommonUtils.toBoolean a null.
        DBWorkbench.getPlatform().getApplication().setMode(flag(settings, "distributed"), flag(settings, "multiuser"));
        SMSession session = new SMSession();
        // Each "session." key becomes nested auth data: "session.p.a.b=v" gives provider p the map
        // {a={b=v}}. The loop below walks the middle parts, here only "a", creating maps as
        // needed, and the last part holds the value. "session.p=v" stores v under key p inside p's
        // own map.
        settings.stringPropertyNames().stream().filter(k -> k.startsWith("session.")).forEach(key -> {
            String[] path = key.split("\\.");
            Map<String, Object> data = session.getAuthData(path[1]);
            if (data == null) {
                session.setAuthData(path[1], data = new HashMap<>());
            }
            for (int i = 2; i < path.length - 1; i++) {
                data = (Map<String, Object>) data.computeIfAbsent(path[i], k -> new HashMap<String, Object>());
            }
            data.put(path[path.length - 1], settings.getProperty(key));
        });
        // The session is installed before any credentials load, so
        // SMAuthUtils.updateSessionCredentialsFromSession can find its data.
        DBWorkbench.getPlatform().getWorkspace().setWorkspaceSession(session);
        // The service gets a URL, a user code and a future. It prints both, then requests the URL
        // with the code as user_code; any failure cancels the future so the waiting login does not
        // continue.
        DBWorkbench.registerService(UIServiceAuth.class, (url, code, future) -> {
            System.out.println("Open " + url + " and enter the code " + code);
            try (InputStream page = URI.create(url + "?user_code=" + code).toURL().openStream()) {
                page.readAllBytes(); // the user's browser authorizes the login
            } catch (Exception e) {
                future.cancel(true);
            }
        });
    }

    static boolean flag(Properties settings, String name) {
        return CommonUtils.toBoolean(settings.getProperty(name));
    }

    /** Creates the plug-in's class that plugin.xml registers under this id. */
    static Object create(String id) throws Exception {
        // plugin.xml is parsed again on every call. "*" lists every element in document order, so
        // the first element whose id matches wins, whatever its tag.
        NodeList elements = DocumentBuilderFactory.newInstance().newDocumentBuilder()
            .parse(bundle.getEntry("plugin.xml").openStream()).getElementsByTagName("*");
        for (int i = 0; i < elements.getLength(); i++) {
            Element element = (Element) elements.item(i);
            if (element.getAttribute("id").equals(id)) {
                // Class.forName uses Host's own class loader, and the class needs a public
                // no-argument constructor.
                return Class.forName(element.getAttribute("class")).getConstructor().newInstance();
            }
        }
        // main reports this as "Error: Nothing registered as <id>".
        throw new IllegalArgumentException("Nothing registered as " + id);
    }

    /** A data source with its connection, tunnel and external parameters, built from the settings. */
    static DataSource dataSource(Properties settings) throws Exception {
        DataSource ds = new DataSource(settings);
        DBPConnectionConfiguration cfg = ds.configuration;
        cfg.setHostName(settings.getProperty("host"));
        cfg.setHostPort(settings.getProperty("port"));
        cfg.setDatabaseName(settings.getProperty("database"));
        cfg.setServerName(settings.getProperty("server"));
        cfg.setUserName(settings.getProperty("user"));
        cfg.setUserPassword(settings.getProperty("password"));
        // The URL is built from the template before any tunnel or parameters change host and port,
        // which is why run rebuilds it afterwards.
        cfg.setUrl(ds.driver.getConnectionURL(cfg));
        // Without an auth-model setting the id "iam" is used; the registered class must extend
        // AuthModelAWSAbstract or this cast fails.
        cfg.setAuthModel((AuthModelAWSAbstract) create(settings.getProperty("auth-model", "iam")));
        DBWHandlerConfiguration handler = new DBWHandlerConfiguration("aws_ssm", ds);
        Map<String, Object> parameters = new HashMap<>();
        // Keys are routed by prefix. "iam." and "ssm." keep their full names, while "provider." (9
        // characters), "tunnel." (7) and "parameters." (11) are cut off, e.g. "provider.region=x"
        // becomes provider property "region". Keys with no such prefix are skipped here.
        for (String key : settings.stringPropertyNames()) {
            String value = settings.getProperty(key);
            if (key.startsWith("iam.")) {
                cfg.setAuthProperty(key, value);
            } else if (key.startsWith("provider.")) {
                cfg.setProviderProperty(key.substring(9), value);
            } else if (key.startsWith("ssm.")) {
                handler.setProperty(key, value);
            } else if (key.startsWith("tunnel.")) {
                handler.getSecureProperties().put(key.substring(7), value);
            } else if (key.startsWith("parameters.")) {
                parameters.put(key.substring(11), value);
            }
        }
        // The handler is attached only when some "ssm." key exists; "tunnel." keys alone leave
        // ds.handler null.
        if (settings.stringPropertyNames().stream().anyMatch(key -> key.startsWith("ssm."))) {
            cfg.addHandler(handler);
            ds.handler = handler;
        }
        // External parameters exist only with a secret-name. The "parameters." values fill the
        // provider's default configuration, whose serialized secrets are stored with the secret
        // name.
        if (settings.getProperty("secret-name") != null) {
            AwsParametersProviderConfiguration configuration = ((AwsParametersProvider) create("aws-parameters-provider-basic")).createDefaultConfiguration();
            PropertySerializationUtils.updateCredentialsFromProperties(MONITOR, configuration, parameters);
            ds.external = new DBPDatasourceExternalParameters(settings.getProperty("secret-name"), configuration.serializeSecrets());
        }
        return ds;
    }

    static String run(String command, DataSource ds) throws Exception {
        DBPConnectionConfiguration cfg = ds.configuration;
        AuthModelAWSAbstract model = (AuthModelAWSAbstract) cfg.getAuthModel();
        // Credentials load first for every command, including the ones that never use them.
        AuthModelAWSCredentials credentials = model.loadCredentials(ds, cfg);
        switch (command) {
            case "save":
                model.saveCredentials(ds, cfg, credentials);
                // TreeMap sorts the keys so the output order does not change from run to run.
                return "auth properties: " + new TreeMap<>(cfg.getAuthProperties());
            case "form":
                return form(model.createCredentialsForm(ds, cfg));
            case "tunnel":
                SSMTunnelImpl tunnel = (SSMTunnelImpl) create("aws_ssm");
                // initializeHandler points the connection at a local forwarded port, so the URL is
                // rebuilt from the new host and port.
                tunnel.initializeHandler(MONITOR, ds.handler, cfg);
                cfg.setUrl(ds.driver.getConnectionURL(cfg));
                System.out.println("tunnel open: " + connection(cfg, new Properties()) + "\nPress Enter to close it");
                // Blocks until a byte arrives on standard input; the tunnel process stays up
                // meanwhile.
                System.in.read();
                tunnel.closeTunnel(MONITOR);
                return "tunnel closed";
            case "params":
                AwsParametersProvider provider = (AwsParametersProvider) create("aws-parameters-provider-basic");
                // applyParameters calls readParameters again, so the provider is read twice.
                String read = "parameters read: " + new TreeMap<>(provider.readParameters(MONITOR, ds));
                provider.applyParameters(MONITOR, ds);
                // The mapping rule may have rewritten host, port or database, so the URL is
                // rebuilt.
                cfg.setUrl(ds.driver.getConnectionURL(cfg));
                return read + "\n" + connection(cfg, new Properties());
            case "logout":
                return "session closed: " + credentials.closeSession(MONITOR);
            case "refresh":
                // Authentication is initialized into a throwaway Properties before the refresh.
                // Falling through to login initializes again, and only the second call's
                // properties are printed.
                model.initAuthentication(MONITOR, ds, credentials, cfg, new Properties());
                model.refreshCredentials(MONITOR, ds, cfg, credentials);
                // fall through: the host logs in again with the refreshed credentials
            case "login":
                Properties connProperties = new Properties();
                model.initAuthentication(MONITOR, ds, credentials, cfg, connProperties);
                return connection(cfg, connProperties);
            default:
                throw new IllegalArgumentException("Unknown command " + command);
        }
    }

    static String connection(DBPConnectionConfiguration cfg, Properties connProperties) {
        return "connection properties: " + new TreeMap<>(connProperties) + "\nhost: " + cfg.getHostName() + "\nport: "
            + cfg.getHostPort() + "\ndatabase: " + cfg.getDatabaseName() + "\nuser: " + cfg.getUserName()
            + "\nurl: " + cfg.getUrl();
    }

    /** The form's properties, as the host's property sheet shows them. */
    static String form(Object form) throws Exception {
        StringBuilder text = new StringBuilder();
        // getMethods gives public methods only. The sort on order is stable, but getMethods has no
        // set order, so two properties with equal order may print either way.
        Method[] getters = Arrays.stream(form.getClass().getMethods()).filter(m -> m.isAnnotationPresent(Property.class))
            .sorted(Comparator.comparingInt(m -> m.getAnnotation(Property.class).order())).toArray(Method[]::new);
        for (Method getter : getters) {
            Property property = getter.getAnnotation(Property.class);
            // Strips one get or is prefix and lowercases the first letter: "getAwsRegion" gives
            // "awsRegion", while a name starting with two capitals such as "URL" stays as it is.
            String name = Introspector.decapitalize(getter.getName().replaceFirst("^(get|is)", ""));
            Object value = getter.invoke(form);
            // Object.class in visibleIf means no validator, so the property shows; otherwise a new
            // validator judges the current value.
            boolean visible = property.visibleIf() == Object.class || visible(property.visibleIf(), form, value);
            text.append(AwsAuthMessages.getName(name)).append(" (").append(AwsAuthMessages.getDescription(name)).append("): ")
                .append(value).append(visible ? "" : " [hidden]")
                .append(property.hideExpr().isEmpty() ? "" : " [hidden when " + property.hideExpr() + "]");
            // Object.class here means the property has no list provider.
            if (property.listProvider() != Object.class) {
                text.append(" choices ").append(Arrays.toString(choices(property.listProvider(), form)));
            }
            text.append('\n');
        }
        return text.toString();
    }

    /** The choices that a property's list provider offers on the form. */
    static Object[] choices(Class<?> provider, Object form) throws Exception {
        // A new provider instance is created on each call; it needs a public no-argument
        // constructor.
        return ((IPropertyValueListProvider<Object>) provider.getConstructor().newInstance()).getPossibleValues(form);
    }

    /** Whether a property's visibility validator shows it on the form. */
    static boolean visible(Class<?> validator, Object form, Object value) throws Exception {
        return ((IPropertyValueValidator<Object, Object>) validator.getConstructor().newInstance()).isValidValue(form, value);
    }

    /** The host's data source: driver, connection settings, origin and flags from the settings file. */
    static class DataSource implements DBPDataSourceContainerPro, DBPDataSource {
        /**
         * Kept so that the flag and origin getters read the settings whenever they are called.
         */
        final Properties settings;
        final DBPConnectionConfiguration configuration = new DBPConnectionConfiguration();
        final DBPDriver driver;
        DBWHandlerConfiguration handler;
        DBPDatasourceExternalParameters external;

        DataSource(Properties settings) {
            this.settings = settings;
            // Falls back to a postgresql driver and a template with host, port and database
            // placeholders.
            this.driver = new DBPDriver(settings.getProperty("driver", "postgresql"),
                settings.getProperty("url-template", "jdbc:postgresql://{host}:{port}/{database}"));
        }

        public DBPDataSourceOrigin getOrigin() {
            String type = settings.getProperty("origin", "local");
            // The value "local" yields a plain origin; any other value yields an external origin,
            // so code testing for DBPDataSourceOriginExternal treats it differently. Either lambda
            // returns the origin text.
            return type.equals("local") ? () -> type : (DBPDataSourceOriginExternal) () -> type;
        }

        public boolean isSavePassword() {
            return flag(settings, "save-password");
        }

        public boolean isSharedCredentials() {
            return flag(settings, "shared-credentials");
        }

        public DBPDriver getDriver() {
            return driver;
        }

        public DBPConnectionConfiguration getConnectionConfiguration() {
            return configuration;
        }

        public DBPDatasourceExternalParameters getExternalParametersConfig() {
            // Null unless a secret-name setting was given.
            return external;
        }

        /**
         * Returns itself, since one object serves as both the container and the data source.
         */
        public DBPDataSourceContainer getContainer() {
            return this;
        }
    }
}
