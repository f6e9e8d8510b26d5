/*
 * Keeps the started activator in a static field and builds a preference store from the bundle when
 * start runs. stop clears both, so getDefault and getPreferenceStore throw NullPointerException
 * with "Bundle was stopped" before start or after stop.
 */
package com.renritor.net.auth.aws.internal;

import java.util.Objects;

import org.jkiss.dbeaver.model.impl.preferences.BundlePreferenceStore;
import org.jkiss.dbeaver.model.preferences.DBPPreferenceStore;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

public class AuthModelAWSActivator implements BundleActivator {

    /**
     * Set in start and cleared in stop; read only through getDefault, which rejects null.
     */
    private static AuthModelAWSActivator activator;

    private DBPPreferenceStore preferenceStore;

    public void start(BundleContext context) throws Exception {
        activator = this;
        preferenceStore = new BundlePreferenceStore(context.getBundle());
    }

    public void stop(BundleContext context) {
        preferenceStore = null;
        activator = null;
    }

    public static AuthModelAWSActivator getDefault() {
        return Objects.requireNonNull(activator, "Bundle was stopped");
    }

    public DBPPreferenceStore getPreferenceStore() {
        return Objects.requireNonNull(preferenceStore, "Bundle was stopped");
    }

}
