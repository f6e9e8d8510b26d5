// Stand-in for the host tool's API (not the host itself): only what the plug-in calls.
package org.jkiss.dbeaver.runtime.ui;

import java.net.URI;
import java.util.concurrent.CompletableFuture;

/**
 * Shows a device login's URL and code; cancelling the future cancels the login.
 */
public interface UIServiceAuth {
    void showCodePopup(URI url, String code, CompletableFuture<Void> future);
}
