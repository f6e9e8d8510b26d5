// Stand-in for the host tool's API (not the host itself): only what the plug-in calls.
package org.jkiss.utils;

public class Base64 {
    public static byte[] decode(String text) {
        return java.util.Base64.getMimeDecoder().decode(text);
    }
}
