/*
 * Stand-in for WebSphere sMash's zero.util.JavaVMPrepTool: the runtime's JVM
 * preparation is not rebuilt here, so there is nothing to prepare.
 */
package zero.util;

public class JavaVMPrepTool {

    public static void initializeJVM() {
        // nothing to prepare outside WebSphere sMash
    }
}
