package com.renritor.model.net;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.List;

import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.DBPDataSourceContainer;
import org.jkiss.dbeaver.model.connection.DBPConnectionConfiguration;
import org.jkiss.dbeaver.model.net.DBWHandlerConfiguration;
import org.jkiss.dbeaver.model.runtime.DBRProcessDescriptor;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;

/**
 * A network handler whose tunnel is a command line process that forwards a local port to the
 * database.
 */
public abstract class AbstractCommandLineTunnel {

    private Process forwardPortProcess;

    protected abstract Process createTunnelProcess(DBRProgressMonitor monitor, DBWHandlerConfiguration configuration, DBPConnectionConfiguration connectionInfo, int localPort) throws DBException;

    /**
     * Picks a free local port, starts the tunnel process to forward it and points the connection
     * settings at that port.
     */
    public DBPConnectionConfiguration initializeHandler(DBRProgressMonitor monitor, DBWHandlerConfiguration configuration, DBPConnectionConfiguration connectionInfo) throws DBException, IOException {
        int localPort;
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            localPort = socket.getLocalPort();
        }
        forwardPortProcess = createTunnelProcess(monitor, configuration, connectionInfo, localPort);
        connectionInfo.setHostName(InetAddress.getLoopbackAddress().getHostAddress());
        connectionInfo.setHostPort(String.valueOf(localPort));
        return connectionInfo;
    }

    public Process getForwardPortProcess() {
        return forwardPortProcess;
    }

    protected DBRProcessDescriptor createProcessByArguments(List<String> arguments) {
        return new DBRProcessDescriptor(new ProcessBuilder(arguments));
    }

    /**
     * The data source's own port, which the tunnel forwards to.
     */
    public static String getDefaultRemotePort(DBWHandlerConfiguration configuration) {
        DBPDataSourceContainer dataSource = configuration.getDataSource();
        return dataSource == null ? null : dataSource.getConnectionConfiguration().getHostPort();
    }

    public void closeTunnel(DBRProgressMonitor monitor) throws DBException, IOException {
        if (forwardPortProcess != null) {
            forwardPortProcess.destroy();
            forwardPortProcess = null;
        }
    }
}
