package zero.cics;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.SimpleFormatter;

/** Keeps the records that it is given, with their texts as a formatter shows them. */
public class RecordingHandler extends Handler {

    public final List<LogRecord> records = new ArrayList<LogRecord>();

    @Override
    public void publish(LogRecord record) {
        records.add(record);
    }

    /**
     * Fills in the message's parameters as SimpleFormatter would, with no level, time or source.
     */
    public String text(int index) {
        return new SimpleFormatter().formatMessage(records.get(index));
    }

    @Override
    public void flush() {
    }

    @Override
    public void close() {
    }
}
