// Stand-in for the host tool's API (not the host itself): only what the plug-in calls.
package org.jkiss.dbeaver;

import java.util.logging.Level;
import java.util.logging.Logger;

public class Log {
    private final Logger logger;

    private Log(Logger logger) {
        this.logger = logger;
    }

    public static Log getLog(Class<?> type) {
        return new Log(Logger.getLogger(type.getName()));
    }

    public void debug(Object message) {
        logger.fine(String.valueOf(message));
    }

    public void warn(Object message) {
        logger.warning(String.valueOf(message));
    }

    public void error(Object message, Throwable error) {
        logger.log(Level.SEVERE, String.valueOf(message), error);
    }
}
