// Stand-in for the host tool's API (not the host itself): only what the plug-in calls.
package org.jkiss.dbeaver.utils;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

public class GeneralUtils {
    /**
     * The workspace's metadata folder; the stand-in's workspace is the temp folder.
     */
    public static Path getMetadataFolder() {
        Path folder = Path.of(System.getProperty("java.io.tmpdir"), ".metadata");
        try {
            return Files.createDirectories(folder);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
