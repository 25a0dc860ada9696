/*
 * Stand-in for WebSphere sMash's zero.core.context.Context: a set of named
 * zones. A new context has the config zone; initialize() adds a zone for each
 * entry of the config zone's "zoneHandlers" map (zone name to handler class).
 */
package zero.core.context;

import java.util.HashMap;
import java.util.Map;

import zero.core.context.zones.ZoneHandler;

public class Context {

    private final Map<String, ZoneHandler> zones = new HashMap<String, ZoneHandler>();

    public Context() {
        zones.put("config", new ZoneHandler());
    }

    /** @return the handler of the zone, or null when the context has no such zone */
    public ZoneHandler getZoneHandler2(String zone) {
        return zones.get(zone);
    }

    public void initialize() throws ReflectiveOperationException {
        Object handlers = getZoneHandler2("config").get("zoneHandlers");
        if (handlers instanceof Map) {
            for (Map.Entry<?, ?> handler : ((Map<?, ?>) handlers).entrySet()) {
                Class<?> handlerClass = Class.forName((String) handler.getValue());
                zones.put((String) handler.getKey(), (ZoneHandler) handlerClass.getDeclaredConstructor().newInstance());
            }
        }
    }
}
