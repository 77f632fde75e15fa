/*
 * Holds a package-private helper that closes a resource and never lets an error escape.
 */
package tuba.tools.shell;

import java.io.Closeable;

class Utils {

    /**
     * Closes c, ignoring null and any error.
     */
    static void closeQuiet(Closeable c) {
        if (c == null) {
            return;
        }
        try {
            c.close();
        } catch (Exception ignored) {
        }
    }
}
