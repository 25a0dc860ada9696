/*
 * Stand-in for the zero CLI's zero.cli.tasks.utils.ToolsUtils: file helpers.
 */
package zero.cli.tasks.utils;

import java.io.File;
import java.io.IOException;

public class ToolsUtils {

    public static void mkdirs(File dir) throws IOException {
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("Could not create the folder " + dir);
        }
    }

    public static File createFile(File base, String[] names) {
        File file = base;
        for (String name : names) {
            file = new File(file, name);
        }
        return file;
    }
}
