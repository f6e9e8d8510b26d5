// Stand-in for the host tool's API (not the host itself): only what the plug-in calls.
package org.jkiss.dbeaver.runtime;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jkiss.dbeaver.model.auth.SMSession;

/**
 * The running host: its application mode, workspace and services.
 */
public class DBWorkbench {
    private static final Platform PLATFORM = new Platform();
    private static final Map<Class<?>, Object> SERVICES = new ConcurrentHashMap<>();

    public static Platform getPlatform() {
        return PLATFORM;
    }

    public static boolean isDistributed() {
        return PLATFORM.application.distributed;
    }

    public static <T> T getService(Class<T> type) {
        return type.cast(SERVICES.get(type));
    }

    public static <T> void registerService(Class<T> type, T service) {
        SERVICES.put(type, service);
    }

    public static class Platform {
        private final Application application = new Application();
        private final Workspace workspace = new Workspace();

        public Application getApplication() {
            return application;
        }

        public Workspace getWorkspace() {
            return workspace;
        }
    }

    public static class Application {
        private boolean distributed;
        private boolean multiuser;

        public boolean isMultiuser() {
            return multiuser;
        }

        /**
         * In this stub the mode is set by hand, and both flags stay false until this is called; in
         * the host, the running application decides whether it is distributed or multiuser.
         */
        public void setMode(boolean distributed, boolean multiuser) {
            this.distributed = distributed;
            this.multiuser = multiuser;
        }
    }

    public static class Workspace {
        private SMSession workspaceSession;

        public SMSession getWorkspaceSession() {
            return workspaceSession;
        }

        public void setWorkspaceSession(SMSession workspaceSession) {
            this.workspaceSession = workspaceSession;
        }
    }
}
