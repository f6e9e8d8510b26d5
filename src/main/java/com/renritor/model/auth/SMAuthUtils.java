package com.renritor.model.auth;

import java.beans.Introspector;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import org.jkiss.dbeaver.model.auth.AuthProperty;
import org.jkiss.dbeaver.model.auth.SMSession;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;
import org.jkiss.dbeaver.runtime.DBWorkbench;
import org.jkiss.dbeaver.utils.PropertySerializationUtils;
import org.jkiss.utils.CommonUtils;

public class SMAuthUtils {

    /**
     * What the auth provider put into the session at sign-in, or null.
     */
    public static Map<String, Object> getCredentialsFromSession(SMSession session, String providerId) {
        return session.getAuthData(providerId);
    }

    /**
     * Sets the credentials' properties marked with this auth context from the workspace session's
     * data of that context (its values, and those of the objects in it). Returns false when the
     * session holds none.
     */
    public static boolean updateSessionCredentialsFromSession(
        DBRProgressMonitor monitor,
        String authContextType,
        String displayName,
        SMSessionAuthCredentials credentials
    ) {
        SMSession session = DBWorkbench.getPlatform().getWorkspace().getWorkspaceSession();
        Map<String, Object> data = session == null ? null : getCredentialsFromSession(session, authContextType);
        if (CommonUtils.isEmpty(data)) {
            return false;
        }
        monitor.subTask("Read " + displayName + " credentials from session");
        Map<String, Object> values = new HashMap<>(data);
        data.values().stream().filter(Map.class::isInstance).forEach(object -> values.putAll((Map<String, Object>) object));
        Map<String, Object> properties = new HashMap<>();
        for (Method getter : credentials.getClass().getMethods()) {
            AuthProperty authProperty = getter.getAnnotation(AuthProperty.class);
            String name = Introspector.decapitalize(getter.getName().replaceFirst("^(get|is)", ""));
            if (authProperty != null && authProperty.authContextType().equals(authContextType) && values.containsKey(name)) {
                properties.put(name, values.get(name));
            }
        }
        PropertySerializationUtils.updateCredentialsFromProperties(monitor, credentials, properties);
        return true;
    }
}
