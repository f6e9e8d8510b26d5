// Stand-in for the host tool's API (not the host itself): only what the plug-in calls.
package org.jkiss.dbeaver.model.runtime;

import java.io.IOException;

public class DBRProcessDescriptor {
    private final ProcessBuilder processBuilder;
    private Process process;

    public DBRProcessDescriptor(ProcessBuilder processBuilder) {
        this.processBuilder = processBuilder;
    }

    public ProcessBuilder getProcessBuilder() {
        return processBuilder;
    }

    public Process getProcess() {
        return process;
    }

    public void execute() throws IOException {
        process = processBuilder.start();
    }
}
