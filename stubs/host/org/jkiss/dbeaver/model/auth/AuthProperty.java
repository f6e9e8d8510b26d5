// Stand-in for the host tool's API (not the host itself): only what the plug-in calls.
package org.jkiss.dbeaver.model.auth;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Marks a credentials property that the given auth context fills from the user's session.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface AuthProperty {
    String authContextType();
}
