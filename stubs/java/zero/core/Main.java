/*
 * Stand-in for the WebSphere sMash runtime's zero.core.Main, which can't be had
 * here: it does not run an application, it only takes "[-apphome=DIR] run",
 * sets up the global context and says that the application was started.
 */
package zero.core;

import zero.core.context.Context;
import zero.core.context.GlobalContext;

public class Main {

    public static void invoke(String[] args) {
        if (args.length == 0 || !"run".equals(args[args.length - 1])) {
            throw new IllegalArgumentException("the runtime stand-in takes [-apphome=DIR] run");
        }
        String appHome = null;
        for (String arg : args) {
            if (arg.startsWith("-apphome=")) {
                appHome = arg.substring("-apphome=".length());
            }
        }
        GlobalContext.setContext(new Context());
        System.out.println("Started the application at " + appHome + " with the arguments: " + String.join(" ", args));
    }
}
