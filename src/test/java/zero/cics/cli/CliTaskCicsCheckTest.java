/*
 * Checks that CliTaskCicsCheck logs a WARNING when the zero.cics.jvmserver.id property is absent
 * and a FINE record once it is set, by catching its logger's records in a RecordingHandler.
 */
package zero.cics.cli;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;

import zero.cics.RecordingHandler;

class CliTaskCicsCheckTest {

    @Test
    void warnsOutsideCicsAndSaysSoAtFineInside() {
        Logger logger = Logger.getLogger(CliTaskCicsCheck.class.getCanonicalName());
        RecordingHandler log = new RecordingHandler();
        logger.addHandler(log);
        // Lowered to FINE so that the second record, logged at FINE, passes the logger's level
        // check and reaches the handler.
        logger.setLevel(Level.FINE);
        new CliTaskCicsCheck().onCliTaskBegin();
        System.setProperty("zero.cics.jvmserver.id", "ZJVM");
        try {
            new CliTaskCicsCheck().onCliTaskBegin();
        } finally {
            // Clearing the property and detaching the handler in finally keeps later tests in this
            // JVM from running as inside CICS or feeding this handler, even when a call above
            // throws.
            System.clearProperty("zero.cics.jvmserver.id");
            logger.removeHandler(log);
        }
        assertEquals(Level.WARNING, log.records.get(0).getLevel());
        assertEquals("The command does not run in CICS", log.text(0));
        assertEquals(Level.FINE, log.records.get(1).getLevel());
        assertEquals("The command runs in CICS", log.text(1));
    }
}
