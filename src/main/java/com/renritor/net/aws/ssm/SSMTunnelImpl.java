/*
 * Opens a local port-forwarding tunnel by launching the AWS CLI command `ssm start-session` as a
 * child process, and closes it by running `ssm terminate-session` for the session ID read from
 * that process's output. createTunnelProcess loads credentials and region from the handler
 * configuration into the awsCredentials field. It builds the document parameters from a secret
 * read through the connection's AWS auth model, or else from the connection's host, and picks a
 * document from them. closeTunnel reuses the awsCredentials and debugMode fields, so it terminates
 * a session only after createTunnelProcess has set them. Credentials reach the CLI as a profile
 * argument or as environment variables, and debug mode adds --debug and appends stderr to a log
 * file.
 */
package com.renritor.net.aws.ssm;

import com.renritor.model.net.AbstractCommandLineTunnel;
import com.renritor.net.auth.aws.AWSIAMUtils;
import com.renritor.net.auth.aws.AuthModelAWSAbstract;
import com.renritor.net.auth.aws.AuthModelAWSCredentials;
import com.renritor.net.auth.aws.AuthModelAWSPreferences;
import com.google.gson.GsonBuilder;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.Log;
import org.jkiss.dbeaver.model.DBPDataSourceContainer;
import org.jkiss.dbeaver.model.access.DBAAuthCredentials;
import org.jkiss.dbeaver.model.access.DBAAuthModel;
import org.jkiss.dbeaver.model.connection.DBPConnectionConfiguration;
import org.jkiss.dbeaver.model.exec.DBCException;
import org.jkiss.dbeaver.model.net.DBWHandlerConfiguration;
import org.jkiss.dbeaver.model.net.DBWUtils;
import org.jkiss.dbeaver.model.runtime.DBRProcessDescriptor;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;
import org.jkiss.dbeaver.utils.GeneralUtils;
import org.jkiss.dbeaver.utils.RuntimeUtils;
import org.jkiss.utils.CommonUtils;

import software.amazon.awssdk.auth.credentials.AwsCredentialsProvider;

public class SSMTunnelImpl extends AbstractCommandLineTunnel {

    private static final Log log = Log.getLog(SSMTunnelImpl.class);

    /**
     * Used both as a key in the SSM document parameters and as a key in the secret's values; its
     * presence in the parameters selects the remote-host document.
     */
    public static final String HOST_PARAM = "host";
    public static final String LOCAL_PORT_NUMBER_PARAM = "localPortNumber";
    public static final String PORT_NUMBER_PARAM = "portNumber";
    /**
     * Secret key whose value becomes the document's portNumber parameter; the document itself
     * expects the name in PORT_NUMBER_PARAM.
     */
    public static final String PORT_SECRET_PARAM = "port";

    /**
     * Set by createTunnelProcess from the handler's secure properties; while it is null,
     * closeTunnel skips session termination.
     */
    private AuthModelAWSCredentials awsCredentials;
    /**
     * Read from the configuration on each createTunnelProcess call and reused when closing, to add
     * --debug, log details and redirect stderr to the debug log file.
     */
    private boolean debugMode;

    @Override
    protected Process createTunnelProcess(DBRProgressMonitor monitor, DBWHandlerConfiguration configuration, DBPConnectionConfiguration connectionInfo, int localPort) throws DBException
    {
        debugMode = configuration.getBooleanProperty(SSMConstants.PROP_SSM_DEBUG);

        monitor.subTask("Initiate SSM session");

        try {
            String instanceId = configuration.getStringProperty(SSMConstants.PROP_INSTANCE_ID);
            String regionName =  configuration.getStringProperty(SSMConstants.PROP_INSTANCE_REGION);
            if (CommonUtils.isEmpty(instanceId)) {
                throw new DBException("AWS EC2 instance not specified");
            }
            if (CommonUtils.isEmpty(regionName)) {
                throw new DBException("AWS region not specified");
            }
            // The tunnel's own credentials come from the handler's secure properties, not from the
            // connection's auth model, and their region is overwritten with the configured one.
            awsCredentials = new AuthModelAWSCredentials();
            AuthModelAWSAbstract.loadCredentialsFromMap(awsCredentials, configuration.getSecureProperties());
            awsCredentials.setRegion(regionName);

            // Insertion-ordered map of document parameters, each value a single-element list,
            // serialized as JSON such as
            // {"host":["db.internal"],"portNumber":["5432"],"localPortNumber":["61000"]}.
            Map<String, List<String>> params = new LinkedHashMap<>();

            DBAAuthModel<? extends DBAAuthCredentials> authModel = connectionInfo.getAuthModel();
            if (authModel instanceof AuthModelAWSAbstract) {
                // Authenticate with source AWS auth model. If it wasn't already authenticated then we'll need to do it again
                updateConnectionParametersFromSecrets(monitor, configuration, (AuthModelAWSAbstract) authModel, params, connectionInfo);
            } else {
                applyConnectionInfoParameters(configuration, connectionInfo, params);
            }
            // The local end of the forward is the port the caller assigned to this tunnel.
            params.put(LOCAL_PORT_NUMBER_PARAM, List.of(String.valueOf(localPort)));


            String documentName = configuration.getStringProperty(SSMConstants.PROP_SSM_DOCUMENT);
            if (CommonUtils.isEmpty(documentName)) {
                // define document based on document parameters
                if (params.get(HOST_PARAM) != null) {
                    // A host parameter means the target is reached through the instance, so the
                    // remote-host document is used; without one, a port on the instance itself is
                    // forwarded.
                    documentName = SSMConstants.DOCUMENT_PORT_FORWARDING_TO_REMOTE;
                } else {
                    documentName = SSMConstants.DOCUMENT_PORT_FORWARDING;
                }
            }

            monitor.subTask("Initialize SSM over AWS CLI");

            // Initialize provider (this will authenticate)
            awsCredentials.getAuthCredentialsProvider(monitor, connectionInfo);

            List<String> arguments = new ArrayList<>();
            String awsCliExecutablePath = AuthModelAWSCredentials.getAwsCliExecutablePath();
            arguments.add(awsCliExecutablePath);
            arguments.add("ssm");
            arguments.add("start-session");
            arguments.add("--target");
            arguments.add(instanceId);
            arguments.add("--region");
            arguments.add(awsCredentials.getRegion());
            arguments.add("--document-name");
            arguments.add(documentName);
            // serializeNulls keeps entries whose value is null in the JSON instead of dropping
            // them.
            String ssmParameters = new GsonBuilder().serializeNulls().create().toJson(params, Map.class);
            arguments.add("--parameters");
            arguments.add(escapeCLIIdentifier(ssmParameters));

            addCredentialArguments(arguments);

            if (debugMode) {
                arguments.add("--debug");
            }

            log.debug( "Execute AWS CLI ssm");
            DBRProcessDescriptor cliProcess = createProcessByArguments(arguments);
            // Access keys travel in the child's environment, not on the command line.
            addCredentialEnvironment(cliProcess);
            ProcessBuilder processBuilder = cliProcess.getProcessBuilder();
            {
                // A configured plugin folder takes precedence; otherwise one is derived from the
                // CLI path, e.g. /opt/aws/bin/aws gives parent /opt/aws/bin, grandparent /opt/aws,
                // and so /opt/aws/SessionManagerPlugin/bin.
                String ssmPluginPath = AuthModelAWSPreferences.getPreferences().getString(AuthModelAWSPreferences.AWS_SSM_PLUGIN_FOLDER);
                if (CommonUtils.isEmpty(ssmPluginPath)) {
                    // If not specified - try to find session manager plugin folder
                    Path awsCliFolder = Path.of(awsCliExecutablePath).getParent();
                    // Both parents must exist; a bare executable name such as aws has no parent,
                    // so no folder is derived.
                    if (awsCliFolder != null && awsCliFolder.getParent() != null) {
                        ssmPluginPath = awsCliFolder.getParent().resolve("SessionManagerPlugin").resolve("bin").toAbsolutePath().toString();
                    }
                }
                // The folder goes before the inherited PATH so it is searched first; a folder that
                // does not exist leaves PATH unchanged.
                if (!CommonUtils.isEmpty(ssmPluginPath) && Files.exists(Path.of(ssmPluginPath))) {
                    // Add plugin directory to PATH variable
                    processBuilder.environment().put("PATH", ssmPluginPath + File.pathSeparator + System.getenv("PATH"));
                    if (debugMode) {
                        log.debug("SSM plugin path: " + ssmPluginPath);
                    }
                }
            }
            // Redirects take effect when the process starts, so this has to come before execute.
            forwardProcessOutputToLog(processBuilder);
            try {
                if (debugMode) {
                    log.debug("\t[" + String.join(" ", processBuilder.command()));
                }
                cliProcess.execute();
            } catch (Throwable e) {
                Process process = cliProcess.getProcess();
                if (process != null) {
                    process.destroy();
                }
                throw new DBCException("Error running AWS CLI. Is it installed on the local machine?", e);
            }
            // The caller owns the returned process; closeTunnel later reads its standard output to
            // find the session ID.
            return cliProcess.getProcess();
        } catch (Exception e) {
            // Every failure, including the missing instance or region checks above, surfaces as
            // one DBException with the original as its cause.
            throw new DBException("AWS SSM session initiation filed", e);
        }
    }

    /**
     * Only in debug mode, appends the process's stderr to the debug log file, so output from start
     * and terminate runs accumulates in one file; otherwise the builder's default stderr handling
     * is kept.
     */
    private void forwardProcessOutputToLog(ProcessBuilder processBuilder) {
        if (debugMode) {
            File ssmOutputFile = getDebugLogFile().toFile();
            processBuilder.redirectError(ProcessBuilder.Redirect.appendTo(ssmOutputFile));
        }
    }

    /**
     * Takes the connection's host and the configuration's default remote port; a host that
     * DBWUtils treats as local gets no host parameter, so the instance's own port is forwarded.
     */
    private static void applyConnectionInfoParameters(DBWHandlerConfiguration configuration, DBPConnectionConfiguration connectionInfo, Map<String, List<String>> params) {
        // Use regular host and port
        String hostName = connectionInfo.getHostName();
        boolean isRemoteHost = hostName != null && !DBWUtils.isLocalAddress(hostName);
        if (isRemoteHost) {
            params.put(HOST_PARAM, List.of(hostName));
        }
        // Set default database port if port secret was not specified
        params.put(PORT_NUMBER_PARAM, List.of(getDefaultRemotePort(configuration)));
    }

    /**
     * Loads credentials from the connection's auth model and authenticates with them; if they name
     * a secret, its host and port replace the connection's, otherwise it falls back to
     * applyConnectionInfoParameters. Example: a secret with host db.internal and port 5432 yields
     * host [db.internal] and portNumber [5432], while a secret without port gets the default
     * remote port.
     */
    private static void updateConnectionParametersFromSecrets(DBRProgressMonitor monitor, DBWHandlerConfiguration configuration, AuthModelAWSAbstract authModelAwsAbstract, Map<String, List<String>> params, DBPConnectionConfiguration connectionInfo) throws DBException {
        DBPDataSourceContainer dataSource = configuration.getDataSource();
        if (dataSource == null) {
            // SSM is a data source handler, this situation can't normally happen
            return;
        }
        String hostName = connectionInfo.getHostName();

        // check if auth is complete
        AuthModelAWSCredentials awsCredentials = authModelAwsAbstract.loadCredentials(dataSource, connectionInfo);
        AwsCredentialsProvider credentialsProvider = awsCredentials.getAuthCredentialsProvider(monitor, connectionInfo);
        // The secret is read with the provider obtained just above, which is why authentication
        // has to happen first.
        if (awsCredentials.getSecretName() != null) {
            Map<String, String> secretValues = AWSIAMUtils.readSecretValue(awsCredentials.getRegion(), awsCredentials.getSecretName(), credentialsProvider);
            if (secretValues.get(HOST_PARAM) != null) {
                hostName = secretValues.get(HOST_PARAM);
            }
            // hostName is the secret's host when the secret has one, else the connection's host.
            if (hostName != null && !DBWUtils.isLocalAddress(hostName)) {
                params.put(HOST_PARAM, List.of(hostName));
            }
            if (secretValues.get(PORT_SECRET_PARAM) != null) {
                params.put(PORT_NUMBER_PARAM, List.of(secretValues.get(PORT_SECRET_PARAM)));
            } else {
                // Set default database port if port secret was not specified
                params.put(PORT_NUMBER_PARAM, List.of(getDefaultRemotePort(configuration)));
            }
        } else {
            //use connection info
            applyConnectionInfoParameters(configuration, connectionInfo, params);
        }
    }

    /**
     * Only a profile is passed as an argument; key-based credentials go through
     * addCredentialEnvironment instead.
     */
    private void addCredentialArguments(List<String> arguments) {
        if (!CommonUtils.isEmpty(awsCredentials.getProfileName())) {
            arguments.add("--profile");
            arguments.add(awsCredentials.getProfileName());
        }
    }

    /**
     * The session token is added only when present, so long-term keys work without one.
     */
    private void addCredentialEnvironment(DBRProcessDescriptor cliProcess) {
        if (!CommonUtils.isEmpty(awsCredentials.getAwsAccessKey())) {
            // Specified access credentials - we have to pass them to CLI 'ssm' command executor
            cliProcess.getProcessBuilder().environment().put("AWS_ACCESS_KEY_ID", awsCredentials.getAwsAccessKey());
            cliProcess.getProcessBuilder().environment().put("AWS_SECRET_ACCESS_KEY", awsCredentials.getAwsSecretKey());
            if (CommonUtils.isNotEmpty(awsCredentials.getAwsSessionToken())) {
                cliProcess.getProcessBuilder()
                        .environment()
                        .put("AWS_SESSION_TOKEN", awsCredentials.getAwsSessionToken());
            }
        }
    }

    @Override
    public void closeTunnel(DBRProgressMonitor monitor) throws DBException, IOException
    {
        // Termination is attempted only when this instance started a session and the CLI process
        // is still running.
        Process forwardPortProcess = getForwardPortProcess();
        if (awsCredentials != null && forwardPortProcess != null && forwardPortProcess.isAlive()) {
            // We need to terminate ssm session
            // Find SSM session ID in the input reader

            String sessionId = null;
            // Matches a CLI output line such as "Starting session with SessionId: abc-123" and
            // captures the text after the colon, in any letter case.
            Pattern sidPattern = Pattern.compile("Starting session with SessionId:\\s*(.+)\\s*", Pattern.CASE_INSENSITIVE);
            // Reads the tunnel process's standard output line by line until the first match or end
            // of stream; closing the reader also closes that stream.
            try(BufferedReader input = new BufferedReader(new InputStreamReader(forwardPortProcess.getInputStream()))) {
                for (;;) {
                    String line = input.readLine();
                    if (line == null) {
                        break;
                    }
                    Matcher matcher = sidPattern.matcher(line);
                    if (matcher.find()) {
                        sessionId = matcher.group(1);
                        break;
                    }
                }
            }
            if (!CommonUtils.isEmpty(sessionId)) {
                if (debugMode) {
                    log.debug("Terminate SSM session '" + sessionId + "'");
                }

                List<String> arguments = new ArrayList<>();
                // Region and profile or keys match those used to start the session, so the
                // terminate call runs under the same account.
                arguments.add(AuthModelAWSCredentials.getAwsCliExecutablePath());
                arguments.add("ssm");
                arguments.add("terminate-session");
                arguments.add("--session-id");
                arguments.add(sessionId);
                arguments.add("--region");
                arguments.add(awsCredentials.getRegion());
                if (!CommonUtils.isEmpty(awsCredentials.getProfileName())) {
                    addCredentialArguments(arguments);
                }

                if (debugMode) {
                    arguments.add("--debug");
                }

                monitor.subTask("Terminating AWS SSM session");
                DBRProcessDescriptor cliProcess = createProcessByArguments(arguments);
                addCredentialEnvironment(cliProcess);
                forwardProcessOutputToLog(cliProcess.getProcessBuilder());
                cliProcess.execute();

                Process process = cliProcess.getProcess();

                // If the terminate command is still running, waits up to 5 seconds and then
                // destroys it; an interrupt just ends the wait early.
                if (process.isAlive()) {
                    // Just in case
                    try {
                        process.waitFor(5, TimeUnit.SECONDS);
                    } catch (InterruptedException e) {
                        // ignore
                    }
                    if (process.isAlive()) {
                        process.destroy();
                    }
                }

            } else {
                if (debugMode) {
                    log.debug("No SSM session returned from AWS CLI - nothing to close");
                }
            }
        }
        // The superclass close runs in every case, including when no session ID was found or
        // termination was skipped.
        super.closeTunnel(monitor);

    }

    /**
     * On Windows, {"host":["h"]} becomes "{""host"":[""h""]}"; on other systems the JSON is
     * returned as is, since each list entry is already a separate argument.
     */
    public static String escapeCLIIdentifier(String name) {
        // On Windows the value is quoted and inner quotes are doubled
        if (RuntimeUtils.isWindows()) {
            return '"' + name.replace("\"", "\"\"") + '"';
        }
        return name;
    }


    /**
     * Shared by the start and terminate runs in debug mode, and appended to rather than replaced.
     */
    public static Path getDebugLogFile() {
        return GeneralUtils.getMetadataFolder().resolve(SSMConstants.DEBUG_LOG_FILE_NAME);
    }
}
