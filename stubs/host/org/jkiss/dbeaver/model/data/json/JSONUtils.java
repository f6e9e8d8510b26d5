// Stand-in for the host tool's API (not the host itself): only what the plug-in calls.
package org.jkiss.dbeaver.model.data.json;

import java.util.Map;

public class JSONUtils {
    @SuppressWarnings("unchecked")
    public static Map<String, Object> getObjectOrNull(Map<String, Object> map, String name) {
        return map.get(name) instanceof Map<?, ?> object ? (Map<String, Object>) object : null;
    }
}
