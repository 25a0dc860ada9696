/*
 * Stand-in for WebSphere sMash's zero.core.logging.LogHelper: logs through
 * Logger.logp, so that a message key is looked up in the logger's bundle.
 */
package zero.core.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

public class LogHelper {

    public static void log(Logger logger, Level level, String className, String method, String msg) {
        logger.logp(level, className, method, msg);
    }

    public static void log(Logger logger, Level level, String className, String method, String msg, Throwable thrown) {
        logger.logp(level, className, method, msg, thrown);
    }
}
