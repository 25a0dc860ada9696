/*
 * Runs AppInit.main three times with different zero.cics.cmd.args values, capturing System.out
 * each time to check the argument text printed at its end. After each run it checks that the
 * global context holds the JVM server id from the zero.cics.jvmserver.id property. At the end it
 * checks the log records.
 */
package zero.cics.entrypoints;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.logging.Logger;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import zero.cics.RecordingHandler;
import zero.core.context.GlobalContext;

/** AppInit as a JVM server runs it after JvmserverInit, with the runtime stand-in. */
class AppInitTest {

    /**
     * Clears all three properties that the test sets, so later tests do not see a JVM server id,
     * application home or command arguments.
     */
    @AfterEach
    void clearProperties() {
        System.clearProperty("zero.cics.jvmserver.id");
        System.clearProperty("zero.app.home");
        System.clearProperty("zero.cics.cmd.args");
    }

    @Test
    void startsTheApplicationWithItsArgumentsAndRecordsTheJvmServerId() throws Exception {
        System.setProperty("zero.cics.jvmserver.id", "ZJVM");
        System.setProperty("zero.app.home", "/u/app");
        // Each pair is the zero.cics.cmd.args value, or null for none, and the argument text that
        // the output must end with: in the first pair the surrounding double quotes are gone, and
        // every expected text ends in run.
        String[][] argsAndRuntimeArgs = { { "\"-apphome=/u/app -v\"", "-apphome=/u/app -v run" },
                { "-apphome=/u/app", "-apphome=/u/app run" }, { null, "-apphome=/u/app run" } };
        RecordingHandler log = new RecordingHandler();
        Logger.getLogger(AppInit.class.getCanonicalName()).addHandler(log);
        PrintStream out = System.out;
        for (String[] args : argsAndRuntimeArgs) {
            if (args[0] != null) {
                System.setProperty("zero.cics.cmd.args", args[0]);
            } else {
                System.clearProperty("zero.cics.cmd.args");
            }
            // Resets the global context before each run, so the /config/jvmserverid value checked
            // afterwards cannot come from an earlier run.
            GlobalContext.setContext(null);
            ByteArrayOutputStream runtime = new ByteArrayOutputStream();
            System.setOut(new PrintStream(runtime, true));
            try {
                AppInit.main(new String[0]);
            } finally {
                // Restored in finally so that a failing run does not leave System.out pointing at
                // the buffer.
                System.setOut(out);
            }
            assertTrue(runtime.toString().endsWith("with the arguments: " + args[1] + System.lineSeparator()), runtime.toString());
            assertEquals("ZJVM", GlobalContext.zget("/config/jvmserverid"));
        }
        // One record per run is expected, three in all; index 2 is the record of the last run and
        // names the JVM server id and the zero.app.home folder.
        assertEquals(3, log.records.size());
        assertEquals("The application was started in the JVMSERVER ZJVM from /u/app", log.text(2));
    }
}
