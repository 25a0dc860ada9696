/*
 * Stand-in for WebSphere sMash's zero.core.context.GlobalContext: the context
 * of the whole JVM, whose values are named "/zone/key".
 */
package zero.core.context;

import zero.core.context.zones.ZoneHandler;

public class GlobalContext {

    private static Context context;

    public static void setContext(Context newContext) {
        context = newContext;
    }

    public static void zput(String path, Object value) {
        zone(path).put(path.substring(path.indexOf('/', 1) + 1), value, null);
    }

    public static Object zget(String path) {
        return zone(path).get(path.substring(path.indexOf('/', 1) + 1));
    }

    private static ZoneHandler zone(String path) {
        if (context == null) {
            throw new IllegalStateException("no global context is set");
        }
        int end = path.indexOf('/', 1);
        ZoneHandler zone = end < 0 ? null : context.getZoneHandler2(path.substring(1, end));
        if (zone == null) {
            throw new IllegalArgumentException("no zone for " + path);
        }
        return zone;
    }
}
