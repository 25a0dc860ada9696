/*
 * Gives the updater one shared Logger, named after Updater and using that package's "messages"
 * resource bundle. The first getInstance call may configure java.util.logging first, but only if
 * ZERO_HOME is set. Configuration picks the first source that exists: the config class property,
 * then the config file property, then config/logging.properties under that root, which goes
 * through LoggingConfigurator. Each branch then rereads the LogManager configuration.
 */
package zero.cics.updater;

import java.io.File;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.Logger;

import zero.core.ParsedArgs;
import zero.core.logging.LogHelper;
import zero.core.logging.LoggingConfigurator;

public class UpdateLogger
{
    private static Logger _logger;
    /**
     * This uses Updater's name, the same as the logger name, so log records appear to come from
     * Updater.
     */
    private static String CLASS_NAME = Updater.class.getCanonicalName();
    private static boolean initialised = false;

    private static Logger logger()
    {
        if (_logger == null)
        {
            _logger = Logger.getLogger(Updater.class.getCanonicalName(),
                    Updater.class.getPackage().getName() + ".messages");
        }

        return _logger;
    }

    public static Logger getInstance()
    {
        if (! initialised )
        {
            String zero_home = System.getenv("ZERO_HOME");
            if (zero_home != null)
            {
                File zerohome= new File(zero_home);
                initializeLogger(zerohome);
            }
            // The flag is set even when ZERO_HOME is absent, so configuration is tried only once.
            initialised = true;
        }

        return logger();
    }

    private static void initializeLogger(File appRoot)
    {
        String config;

        try
        {
            // If the canonical path cannot be resolved, zero.root stays unset and configuration
            // still goes ahead.
            System.setProperty("zero.root", appRoot.getCanonicalPath());
        }
        catch (IOException e)
        {
            // leave zero.root unset
        }

        if ((config = System
                .getProperty("java.util.logging.config.class")) != null)
        {
            // configured externally by a logging configuration class
            resetLogManager();
            if (logger().isLoggable(Level.CONFIG))
            {
                LogHelper.log(logger(), Level.CONFIG, CLASS_NAME, "initializeLogger",
                        "Using logging configuration class " + config);
            }
        }
        else if ((config = System
                .getProperty("java.util.logging.config.file")) != null)
        {
            // configured externally by a logging configuration file
            resetLogManager();
            if (logger().isLoggable(Level.CONFIG))
            {
                LogHelper.log(logger(), Level.CONFIG, CLASS_NAME, "initializeLogger",
                        "Using logging configuration file " + config);
            }
        }
        else
        {
            // configure via the application's standard log properties file
            File logProps = new File(appRoot, "config" + File.separator
                    + "logging.properties");
            if (logProps.exists())
            {
                // These static fields are set before the system property names
                // LoggingConfigurator, so they are in place when the reset below creates that
                // class.
                LoggingConfigurator._parsedArgs = new ParsedArgs();
                LoggingConfigurator._logProps = logProps;
                System.setProperty("java.util.logging.config.class",
                        LoggingConfigurator.class.getCanonicalName());
            }
            // The reset runs even when the properties file is missing, and the log line still
            // names that missing path.
            resetLogManager();
            if (logger().isLoggable(Level.CONFIG))
            {
                LogHelper.log(logger(), Level.CONFIG, CLASS_NAME, "initializeLogger",
                        "Configured logging from " + logProps);
            }
        }
    }

    private static void resetLogManager()
    {
        try
        {
            // readConfiguration looks at the config.class and config.file system properties first
            // and otherwise falls back to the JRE default file.
            LogManager.getLogManager().readConfiguration();
        }
        catch (IOException x)
        {
            // The IOException is rethrown unchecked, so it reaches whoever first calls
            // getInstance.
            throw new RuntimeException(x);
        }
    }
}
