// Stand-in for the host tool's API (not the host itself): only what the plug-in calls.
package org.jkiss.dbeaver.utils;

import com.google.gson.GsonBuilder;

import java.lang.reflect.Method;
import java.util.Map;

import org.jkiss.dbeaver.Log;
import org.jkiss.dbeaver.model.access.DBAAuthCredentialsWithComplexProperties;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;
import org.jkiss.utils.CommonUtils;

public class PropertySerializationUtils {
    private static final Log log = Log.getLog(PropertySerializationUtils.class);

    public static GsonBuilder baseSecurePropertiesGsonBuilder() {
        return new GsonBuilder();
    }

    /**
     * Sets each value through the object's setter of that property name; complex credentials get the whole map.
     */
    public static void updateCredentialsFromProperties(DBRProgressMonitor monitor, Object object, Map<String, ?> properties) {
        for (Map.Entry<String, ?> property : properties.entrySet()) {
            String setterName = "set" + Character.toUpperCase(property.getKey().charAt(0)) + property.getKey().substring(1);
            for (Method method : object.getClass().getMethods()) {
                if (method.getName().equals(setterName) && method.getParameterCount() == 1) {
                    Class<?> type = method.getParameterTypes()[0];
                    Object value = property.getValue();
                    try {
                        method.invoke(object, type == boolean.class ? CommonUtils.toBoolean(value) : type == String.class && value != null ? value.toString() : value);
                    } catch (ReflectiveOperationException | IllegalArgumentException e) {
                        log.warn("Property " + property.getKey() + " not set: " + e.getMessage());
                    }
                }
            }
        }
        if (object instanceof DBAAuthCredentialsWithComplexProperties complex) {
            complex.updateCredentialsFromComplexProperties(properties);
        }
    }
}
