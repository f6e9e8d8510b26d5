/*
 * Behaves like the base AWS credentials, except that the user name property is hidden from the
 * property editor.
 */
package com.renritor.net.auth.aws;

import org.jkiss.dbeaver.model.meta.Property;

public class AuthModelAWSNeptuneCredentials extends AuthModelAWSCredentials {

    public AuthModelAWSNeptuneCredentials() {
        super();
    }

    public AuthModelAWSNeptuneCredentials(AuthModelAWSCredentials copyFrom) {
        super(copyFrom);
    }

    @Override
    @Property(hidden = true)
    public String getUserName() {
        return super.getUserName();
    }
    
}
