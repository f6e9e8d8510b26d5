// Stand-in for the host tool's API (not the host itself): only what the plug-in calls.
package org.jkiss.dbeaver.model.preferences;

public interface DBPPreferenceStore {
    String getString(String name);

    void setValue(String name, String value);
}
