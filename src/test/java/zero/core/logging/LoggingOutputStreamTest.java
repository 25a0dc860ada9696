/*
 * Checks that streams from LoggingOutputStream.createPrintStream turn each printed line into a log
 * record at the stream's level. An empty line must give no record, and a ConsoleHandler writing to
 * a redirected System.err must not add records of its own. System.out and System.err are swapped
 * for such streams, and both are restored in finally along with the root logger's handlers.
 */
package zero.core.logging;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.PrintStream;
import java.util.List;
import java.util.logging.ConsoleHandler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import zero.cics.RecordingHandler;

class LoggingOutputStreamTest {

    @Test
    void eachPrintedLineIsALogRecordAndTheConsoleHandlerDoesNotLoopBack() {
        Logger root = Logger.getLogger("");
        root.getHandlers(); // the JVM's own console handler keeps the real System.err
        RecordingHandler log = new RecordingHandler();
        // Added to the root logger so that every record reaching it is kept for the check at the
        // end.
        root.addHandler(log);
        PrintStream out = System.out;
        PrintStream err = System.err;
        try {
            System.setOut(LoggingOutputStream.createPrintStream()); // at FINE, below the root logger's INFO
            System.out.println("a line at FINE");
            System.setOut(LoggingOutputStream.createPrintStream(Level.INFO));
            System.setErr(LoggingOutputStream.createPrintStream(Level.INFO));
            ConsoleHandler console = new ConsoleHandler(); // writes to the redirected System.err
            root.addHandler(console);
            System.out.println("first line");
            // The empty line must yield no record; the expected list has just three entries.
            System.out.println();
            System.out.println("second line");
            // The console handler is removed before System.err is restored, so it never writes to
            // the real stream through this test.
            root.removeHandler(console);
        } finally {
            System.setOut(out);
            System.setErr(err);
            root.removeHandler(log);
        }
        // Messages are trimmed so that line separators do not count. Only these three records may
        // appear, so any record for the empty line, or any record from the console handler writing
        // INFO lines to the logging System.err, fails the check.
        assertEquals(List.of("FINE a line at FINE", "INFO first line", "INFO second line"), log.records.stream()
                .map((LogRecord record) -> record.getLevel() + " " + record.getMessage().trim()).collect(Collectors.toList()));
    }
}
