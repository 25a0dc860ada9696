/*
 * Stand-in for WebSphere sMash's zero.core.logging.LoggingConfigurator, the
 * java.util.logging.config.class that reads _logProps and applies _parsedArgs
 * on top: each -loglevel entry as a 'name.level=LEVEL' line, each -logprop as a
 * 'key=value' line, and -logfile as the file of a FileHandler.
 */
package zero.core.logging;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Properties;
import java.util.logging.FileHandler;
import java.util.logging.LogManager;

import zero.core.ParsedArgs;

public class LoggingConfigurator {

    public static ParsedArgs _parsedArgs;

    public static File _logProps;

    public LoggingConfigurator() throws IOException {
        Properties config = new Properties();
        try (InputStream in = new FileInputStream(_logProps)) {
            config.load(in);
        }
        for (String level : _parsedArgs.loglevels) {
            String name = level.substring(0, level.indexOf('='));
            config.setProperty(name.endsWith(".level") ? name : name + ".level", level.substring(name.length() + 1));
        }
        put(config, _parsedArgs.logprops);
        if (_parsedArgs.logfile != null) {
            String handlers = config.getProperty("handlers", "").trim();
            config.setProperty("handlers", handlers.isEmpty() ? FileHandler.class.getName()
                    : handlers + "," + FileHandler.class.getName());
            config.setProperty(FileHandler.class.getName() + ".pattern", _parsedArgs.logfile);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        config.store(out, null);
        LogManager.getLogManager().readConfiguration(new ByteArrayInputStream(out.toByteArray()));
    }

    private static void put(Properties config, List<String> entries) {
        for (String entry : entries) {
            int equals = entry.indexOf('=');
            config.setProperty(entry.substring(0, equals), entry.substring(equals + 1));
        }
    }
}
