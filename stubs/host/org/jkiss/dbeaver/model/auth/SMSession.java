// Stand-in for the host tool's API (not the host itself): only what the plug-in calls.
package org.jkiss.dbeaver.model.auth;

import java.util.HashMap;
import java.util.Map;

/**
 * A signed-in user's session: what each auth provider put in it at sign-in.
 */
public class SMSession {
    private final Map<String, Map<String, Object>> authData = new HashMap<>();

    public Map<String, Object> getAuthData(String providerId) {
        return authData.get(providerId);
    }

    public void setAuthData(String providerId, Map<String, Object> data) {
        authData.put(providerId, data);
    }
}
