/*
 * Collects the property keys read from the handler configuration, the two SSM port-forwarding
 * document names the tunnel chooses between, and the debug log file name resolved under the
 * metadata folder.
 */
package com.renritor.net.aws.ssm;

public class SSMConstants {

    public static final String PROP_INSTANCE_ID = "ssm.instance.id";
    public static final String PROP_INSTANCE_REGION = "ssm.instance.region";
    public static final String PROP_SSM_DOCUMENT = "ssm.document";
    public static final String PROP_SSM_DEBUG = "ssm.debug";

    public static final String DOCUMENT_PORT_FORWARDING = "AWS-StartPortForwardingSession";
    public static final String DOCUMENT_PORT_FORWARDING_TO_REMOTE = "AWS-StartPortForwardingSessionToRemoteHost";

    public static final String DEBUG_LOG_FILE_NAME = "aws-ssm.log";

}
