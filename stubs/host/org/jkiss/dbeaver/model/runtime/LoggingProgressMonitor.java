// Stand-in for the host tool's API (not the host itself): only what the plug-in calls.
package org.jkiss.dbeaver.model.runtime;

import org.jkiss.dbeaver.Log;

public class LoggingProgressMonitor implements DBRProgressMonitor {
    private static final Log log = Log.getLog(LoggingProgressMonitor.class);

    @Override
    public void subTask(String name) {
        log.debug(name);
    }

    @Override
    public boolean isCanceled() {
        return false;
    }
}
