// Stand-in for the host tool's API (not the host itself): only what the plug-in calls.
package org.jkiss.dbeaver.utils;

import java.util.Locale;
import java.util.ResourceBundle;

import org.osgi.framework.Bundle;

public class RuntimeUtils {
    public static void pause(int millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public static boolean isWindows() {
        return System.getProperty("os.name").toLowerCase(Locale.ROOT).startsWith("windows");
    }

    /**
     * The bundle's localization file (Bundle-Localization, by default OSGI-INF/l10n/bundle) for the locale,
     * read from the class path; a class outside a framework has no bundle and gets the default.
     */
    public static ResourceBundle getBundleLocalization(Bundle bundle, String locale) {
        String base = bundle == null ? null : bundle.getHeaders("").get("Bundle-Localization");
        return ResourceBundle.getBundle((base == null ? "OSGI-INF/l10n/bundle" : base).replace('/', '.'),
            Locale.forLanguageTag(locale.replace('_', '-')));
    }
}
