/*
 * Stand-in for WebSphere sMash's zero.core.context.zones.ZoneHandler: the
 * values of one zone of a context, kept in memory.
 */
package zero.core.context.zones;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ZoneHandler {

    private final Map<String, Object> values = new ConcurrentHashMap<String, Object>();

    /** The stand-in takes no options. */
    public void put(String key, Object value, Object options) {
        values.put(key, value);
    }

    public Object get(String key) {
        return values.get(key);
    }
}
