/*
 * Defines a small set of AWS authentication kinds as fixed instances. Each instance pairs a title
 * with two capability flags, which callers read through the getters, and toString returns the
 * title.
 */
package com.renritor.net.auth.aws;

public class AWSAuthType {
    public static final String ACCESS_SECRET_KEYS_TITLE = "Access/secret keys";
    public static final String DEFAULT_CREDENTIALS_TITLE = "Default credentials";
    public static final String AWS_PROFILE_TITLE = "AWS profile";
    public static final String SESSION_CREDENTIALS_TITLE = "Session credentials";
    public static final String USER_NAME_PASSWORD_TITLE = "User name/password";

    /**
     * The constructor arguments are the title, then assume-role support, then SSO support. Of the
     * five predefined instances, only DEFAULT and PROFILE allow SSO, and only SESSION_CREDENTIALS
     * allows neither.
     */
    public static final AWSAuthType KEY = new AWSAuthType(
        ACCESS_SECRET_KEYS_TITLE,
        true,
        false);

    public static final AWSAuthType DEFAULT = new AWSAuthType(
        DEFAULT_CREDENTIALS_TITLE,
        true,
        true);

    public static final AWSAuthType PROFILE = new AWSAuthType(
        AWS_PROFILE_TITLE,
        true,
        true);

    public static final AWSAuthType SESSION_CREDENTIALS = new AWSAuthType(
        SESSION_CREDENTIALS_TITLE,
        false,
        false);

    public static final AWSAuthType USER_PASSWORD = new AWSAuthType(
        USER_NAME_PASSWORD_TITLE,
        true,
        false);

    private final String title;
    private final boolean supportsAssumeRole;
    private final boolean supportsSSO;

    /**
     * The constructor is public and there is no equals override, so an instance built elsewhere
     * with the same title and flags is not identical to the matching constant.
     */
    public AWSAuthType(String title, boolean supportsAssumeRole, boolean supportsSSO) {
        this.title = title;
        this.supportsAssumeRole = supportsAssumeRole;
        this.supportsSSO = supportsSSO;
    }

    public String getTitle() {
        return title;
    }

    public boolean isSupportsAssumeRole() {
        return supportsAssumeRole;
    }

    public boolean isSupportsSSO() {
        return supportsSSO;
    }

    @Override
    public String toString() {
        return title;
    }
}
