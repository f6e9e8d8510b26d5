package com.renritor.net.auth.aws;

import java.util.Locale;

import org.jkiss.dbeaver.utils.RuntimeUtils;
import org.osgi.framework.FrameworkUtil;

public final class AwsAuthMessages {

    private AwsAuthMessages() {
    }

    public static String getName(String propertyName) {
        return getMessage(propertyName, "name");
    }

    public static String getDescription(String propertyName) {
        return getMessage(propertyName, "description");
    }

    /**
     * Key format is "meta.<form class name>.<property>.<type>", for example
     * "meta.com.renritor.net.auth.aws.AuthModelAWSCredentialsForm.region.name". It is looked up in
     * the form class's bundle for the default locale.
     */
    private static String getMessage(String propertyName, String type) {
        return RuntimeUtils.getBundleLocalization(FrameworkUtil.getBundle(AuthModelAWSCredentialsForm.class), Locale.getDefault().toString())
            .getString("meta." + AuthModelAWSCredentialsForm.class.getName() + "." + propertyName + "." + type);
    }
}
