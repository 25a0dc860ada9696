/*
 * Stand-in for a CICS JVM server, which can't be had outside CICS: one JVM that
 * runs programs as the region does, by calling their main methods. It reads the
 * class names of the programs from its standard input, one a line (the first one
 * being the init class, such as zero.cics.entrypoints.JvmserverInit), runs each in
 * turn, and answers "<class> ended" or "<class> abended" on its own standard
 * output, whatever a program does with System.out. It ends at the end of its input.
 * Start it with
 *   -Djava.system.class.loader=jvmserver.SystemClassLoader --add-opens java.base/java.net=ALL-UNNAMED
 * and the region's APPLID in -Dcics.applid.
 */
package jvmserver;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.util.logging.Level;
import java.util.logging.Logger;

import com.ibm.cics.server.Region;

public class JvmServer {

    private static final Logger LOGGER = Logger.getLogger(JvmServer.class.getName());

    public static void main(String[] args) throws IOException {
        PrintStream out = System.out;
        BufferedReader programs = new BufferedReader(new InputStreamReader(System.in));
        // the region's log stays on this JVM's standard error, wherever the programs point System.err
        LOGGER.info("JVM server " + System.getProperty("zero.cics.jvmserver.id") + " started in region " + Region.getAPPLID());
        for (String program = programs.readLine(); program != null; program = programs.readLine()) {
            if (program.trim().isEmpty()) {
                continue;
            }
            try {
                Class<?> programClass = Class.forName(program.trim(), true, ClassLoader.getSystemClassLoader());
                programClass.getMethod("main", String[].class).invoke(null, (Object) new String[0]);
                out.println(program + " ended");
            } catch (InvocationTargetException e) {
                LOGGER.log(Level.SEVERE, program + " abended", e.getCause());
                out.println(program + " abended");
            } catch (ReflectiveOperationException e) {
                LOGGER.log(Level.SEVERE, program + " could not be run", e);
                out.println(program + " abended");
            }
        }
    }
}
