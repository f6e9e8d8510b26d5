// Stand-in for the host tool's API (not the host itself): only what the plug-in calls.
package org.jkiss.dbeaver.model.access;

import java.util.Map;

/**
 * Credentials with properties that are not plain fields; the host hands them the whole property map.
 */
public interface DBAAuthCredentialsWithComplexProperties {
    void updateCredentialsFromComplexProperties(Map<String, ?> complexProperties);
}
