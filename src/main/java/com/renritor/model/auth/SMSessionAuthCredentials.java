package com.renritor.model.auth;

import org.jkiss.dbeaver.model.access.DBAAuthCredentials;

/**
 * Credentials whose {@link org.jkiss.dbeaver.model.auth.AuthProperty} properties can be filled from
 * the user's session.
 */
public interface SMSessionAuthCredentials extends DBAAuthCredentials {
}
