/*
 * Declares read and write access to AWS credential settings: region, access and secret keys,
 * session token, user name and password, and assume-role name. The external ID and the
 * cross-account flag can only be written through it.
 */
package com.renritor.net.auth.aws.model;

public interface AwsCredentialsHolder {
    String getRegion();

    void setRegion(String region);

    String getAwsAccessKey();

    void setAwsAccessKey(String accessKey);

    String getAwsSecretKey();

    void setAwsSecretKey(String secretKey);

    String getAwsSessionToken();

    void setAwsSessionToken(String awsSessionToken);

    String getUserName();

    void setUserName(String userName);

    String getUserPassword();

    void setUserPassword(String password);

    String getAwsAssumeRoleName();

    void setAwsAssumeRoleName(String roleName);

    void setAwsExternalId(String externalId);

    void setCrossAccountAccess(boolean isCrossAccess);
}
