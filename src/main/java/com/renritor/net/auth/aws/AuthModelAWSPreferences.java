/*
 * Declares preference keys for the AWS CLI executable and the SSM plugin folder, and exposes the
 * plugin store where those settings are read.
 */
package com.renritor.net.auth.aws;

import com.renritor.net.auth.aws.internal.AuthModelAWSActivator;

import org.jkiss.dbeaver.model.preferences.DBPPreferenceStore;

public class AuthModelAWSPreferences {

    public static final String AWS_CLI_EXECUTABLE = "aws.cli.executable";
    public static final String AWS_SSM_PLUGIN_FOLDER = "aws.ssm.plugin.folder";

    public static DBPPreferenceStore getPreferences() {
        // Plugin preference store holding app-level AWS settings
        return AuthModelAWSActivator.getDefault().getPreferenceStore();
    }

}
