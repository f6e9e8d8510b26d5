// Stand-in for the host tool's API (not the host itself): only what the plug-in calls.
package org.jkiss.dbeaver.model.impl.preferences;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jkiss.dbeaver.model.preferences.DBPPreferenceStore;
import org.osgi.framework.Bundle;

/**
 * The preferences of one bundle, kept by its symbolic name for the life of the host.
 */
public class BundlePreferenceStore implements DBPPreferenceStore {
    private static final Map<String, Map<String, String>> STORES = new ConcurrentHashMap<>();

    private final Map<String, String> values;

    public BundlePreferenceStore(Bundle bundle) {
        this.values = STORES.computeIfAbsent(bundle.getSymbolicName(), name -> new ConcurrentHashMap<>());
    }

    @Override
    public String getString(String name) {
        return values.getOrDefault(name, "");
    }

    @Override
    public void setValue(String name, String value) {
        values.put(name, value);
    }
}
