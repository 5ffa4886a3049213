/*
 * Makes sure a directory exists, creating missing parents, and throws IOException if the path
 * cannot become a directory.
 */
package org.cyberix.qms.tools;

import java.io.File;
import java.io.IOException;

public class FileTools {

    /**
     * Создает папку вместе с родительскими
     */
    public static void createFolder(File dir) throws IOException {
        if (!dir.isDirectory() && !dir.mkdirs())
            throw new IOException("Failed to create folder " + dir);
    }
}
