/*
 * Names the keys shared by the AWS authentication code. Most are auth property names prefixed with
 * the model id "iam.", and the rest are field names read from secrets and session data.
 */
package com.renritor.net.auth.aws;

public interface AuthModelAWSConstants {
    String MODEL_ID = "iam";

    String REGION = MODEL_ID + ".region";
    String AWS_ACCESS_KEY = MODEL_ID + ".aws_access_key";
    String AWS_SECRET_KEY = MODEL_ID + ".aws_secret_key";
    String AWS_SESSION_TOKEN = MODEL_ID + ".aws_session_token";
    String USE_DEFAULT_AWS = MODEL_ID + ".use_default_aws";
    String USE_PASSWORD = MODEL_ID + ".use_password";
    String AWS_PROFILE_NAME = MODEL_ID + ".profile_name";
    String AWS_ACCOUNT_ID = MODEL_ID + ".account_id";
    String AWS_ROLE_NAME = MODEL_ID + ".role_name";
    String AWS_RDS_HOST_NAME = MODEL_ID + ".rds_host";
    String AWS_EXTERNAL_ID = MODEL_ID + ".external_id";
    String AWS_SSO_OVER_CLI = MODEL_ID + ".sso_over_cli";
    String AWS_CROSS_ACCOUNT_ACCESS = MODEL_ID + ".cross_account_access";
    /**
     * Used as a runtime attribute key on the connection configuration, holding an
     * AuthModelAWSCredentials instance, rather than as a stored auth property.
     */
    String IAM_CREDENTIALS = MODEL_ID + ".credentials";
    String AWS_SECRET_NAME = MODEL_ID + ".aws_secret_name";
    String USE_SESSION_CREDENTIALS = MODEL_ID + ".use_session_credentials";

    /**
     * Field names looked up in the secret's map, alongside "password", "host" and "port".
     */
    String CONNECTON_PARAM_DBNAME = "dbname";
    String CONNECTON_PARAM_USERNAME = "username";

    /**
     * Key of the credentials object inside session data; AWS_PROVIDER_ID selects the provider's
     * entry in the workspace session.
     */
    String AUTH_AWS_CREDENTIALS = "aws-credentials";
    String AWS_PROVIDER_ID = "aws";
    int ACCESS_KEY_LENGTH = 20;
    int SECRET_KEY_LENGTH = 40;

    String ATHENA_REGION_PROVIDER_PROPERTY = "AwsRegion";
}
