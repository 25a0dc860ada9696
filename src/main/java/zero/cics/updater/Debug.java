/*
 * Provides one process-wide switch that decides whether messages are printed to standard output.
 */
package zero.cics.updater;

/**
 * This Debug.java is the simple Debug Class.
 */
public class Debug {

    /**
     * Starts as true, so messages print until enable(false) is called.
     */
    private static boolean enable_debug = true;

    public static boolean isEnable() {
        return enable_debug;
    }

    public static void enable(boolean choice) {
    	enable_debug = choice;
    }
    
    /**
     * Calls toString on msg, so msg must not be null while logging is on.
     */
    public static void log(Object msg){
    	if (enable_debug) {
    		System.out.println(msg.toString());
    	}
    }
    
    
}
