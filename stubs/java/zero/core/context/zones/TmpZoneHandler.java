/*
 * Stand-in for WebSphere sMash's handler of the tmp zone: values kept in memory.
 */
package zero.core.context.zones;

public class TmpZoneHandler extends ZoneHandler {
}
