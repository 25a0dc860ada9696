/*
 * Bootstraps the installer command line. main sets the process umask, prepares the JVM, requires
 * the ZERO_HOME environment variable, parses leading logging options and configures
 * java.util.logging from them. It then creates the repository root and a global Context and calls
 * resolveCli. resolveCli picks an Ivy resolver setup from the module group's hosts, resolves the
 * dependencies listed in config/installer.xml and records the module group in the resolved
 * history. Every failure path ends the JVM with exit status 1, and success ends it with 0. The
 * canonical ZERO_HOME is kept in a static field that other code can read or replace.
 */
package zero.cics.installer;

import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.Logger;

import zero.cics.entrypoints.NativeUtils;
import zero.cli.tasks.Bootstrap;
import zero.cli.tasks.CliException;
import zero.cli.tasks.Repository;
import zero.cli.tasks.ResolveException;
import zero.cli.tasks.concurrent.TimeOutException;
import zero.cli.tasks.repo.management.LocalThenRemoteResolve;
import zero.cli.tasks.repo.management.ZeroHistory;
import zero.cli.tasks.utils.ToolsUtils;
import zero.core.ParsedArgs;
import zero.core.context.Context;
import zero.core.context.GlobalContext;
import zero.core.context.zones.ZoneHandler;
import zero.core.logging.LogHelper;
import zero.core.logging.LoggingConfigurator;
import zero.util.JavaVMPrepTool;

public class Main {
    /**
     * Octal 0006 clears read and write for others on files created later, leaving owner and group
     * bits as requested.
     */
    private static final int UMASK_OWNER_RW_GROUP_RW = 0006;
    /**
     * Creating this instance initializes NativeUtils, which loads the native library, so a missing
     * library fails when Main is initialized, before main runs.
     */
    private static final NativeUtils nativeUtils = new NativeUtils();
    private static final String INSTALLER_IVY_XML = "installer.xml";

    /**
     * Passed to LogHelper as the source class of each log record.
     */
    private static String CLASS_NAME = Main.class.getCanonicalName();
    /**
     * Created lazily by logger(); read it only through that method.
     */
    private static Logger _logger;

    private static final String RESOURCE_BUNDLE = "zero.installer.messages";

    private static final String ZERO_REMOTE_RESOLVER = "zero.remote.resolver";
    private static final String ZERO_REPO_HOST = "zero.repo.host";
    private static final String LOCAL_ONLY_RESOLVER = "localonly.xml";

    private static final String LOGLEVEL_COMMAND = "-loglevel";
    private static final String LOGFILE_COMMAND = "-logfile";
    private static final String LOGPROP_COMMAND = "-logprop";
    private static final String VERBOSE_COMMAND = "-v";
    private static final String DEBUG_COMMAND = "-d";
    private static final String LOG_COMMAND = "-l";

    /**
     * Canonical ZERO_HOME, set by main; null until then unless setZeroHome is called.
     */
    private static File zeroHome;

    /**
     * The order matters: logging is configured from the parsed options before the first log call,
     * and the Context is registered and initialized before resolveCli runs.
     */
    public static void main(String[] args) {
        //set the current process umask to owner rw, group rw
        nativeUtils.setUmask(UMASK_OWNER_RW_GROUP_RW);

        JavaVMPrepTool.initializeJVM();

        final String sourceMethod = "main";
        try {
            // Without ZERO_HOME nothing can be located, so the process exits at once with status
            // 1.
            String _zeroHome = System.getenv("ZERO_HOME");
            if (_zeroHome == null) {
                System.err.println(Messages.getString("Zero.zerohomeRequired"));
                System.exit(1);
            }
            // getCanonicalFile resolves relative segments and links, and its IOException reaches
            // the generic handler below.
            zeroHome = new File(_zeroHome).getCanonicalFile();

            ParsedArgs parsedArgs = new ParsedArgs();

            // parse arguments
            try {
                // processMainArgs prints its own message before throwing, so this handler only
                // needs to exit.
                processMainArgs(args, parsedArgs);
            } catch (IllegalArgumentException x) {
                // an error, already displayed
                System.exit(1);
            }

            initializeLogger(zeroHome, parsedArgs);

            if (logger().isLoggable(Level.FINE))
                LogHelper.log(logger(), Level.FINE, CLASS_NAME, sourceMethod, "Bootstrapping the cli");
            
            if (_zeroHome == null) {
                System.err.println(Messages.getString("Zero.zerohomeRequired"));
                System.exit(1);
            } else if (!zeroHome.exists()) {
                LogHelper.log(logger(), Level.SEVERE, CLASS_NAME, sourceMethod,
                        zero.cli.tasks.Messages.getString("Zero.zerohomeNotExist",
                                new Object[] { _zeroHome }));
                System.exit(1);
            }
            else {
                Repository repository = new Repository(zeroHome, zeroHome);
                File repoRoot = repository.getRepoRoot();
                // The repository root must exist before anything is resolved into it.
                ToolsUtils.mkdirs(repoRoot);

                Context context = new Context();
                // The context is registered globally before its config zone is filled and before
                // initialize() runs.
                GlobalContext.setContext(context);
                ZoneHandler configZone = context.getZoneHandler2("config");

                Map<String, String> zoneHandlers = new HashMap<>();
                // Only the "tmp" zone gets a handler class, and typeHandlers is set to an empty
                // map; both entries are in place before context.initialize().
                zoneHandlers.put("tmp", "zero.core.context.zones.TmpZoneHandler");
                configZone.put("zoneHandlers", zoneHandlers, null);
                configZone.put("typeHandlers", Collections.<String,String>emptyMap(), null);

                context.initialize();

                resolveCli(repository);
            }
        } catch (CliException ex) {
            //already been logged
            System.exit(1);
        } catch (Exception ex) {
            // Any other failure, including a RuntimeException from resetLogManager, is logged with
            // its stack trace before exiting with status 1.
            LogHelper.log(logger(), Level.SEVERE, CLASS_NAME, sourceMethod,
                    zero.cli.tasks.Messages.getString("CliMain_ZeroToolsException", new Object[] { ex.getMessage() }), ex);
            System.exit(1);
        }

        if (logger().isLoggable(Level.FINE))
            LogHelper.log(logger(), Level.FINE, CLASS_NAME, sourceMethod, "Bootstrapping the cli was successful");

        // The explicit exit gives a status of 0 on success.
        System.exit(0);
    }

    /**
     * Looks the logger up on first use, so the lookup happens only when logging is first needed.
     */
    private static Logger logger() {
        if (_logger == null)
            _logger = Logger.getLogger("zero.cics.installer.Main");
        return _logger;
    }
    
    /**
     * Reads options from the front of args and returns the index of the first argument it did not
     * consume. That index equals args.length when every argument is an option.
     */
    private static int processMainArgs(String[] args, ParsedArgs parsedArgs) {
        int i = 0;

        for (; i < args.length; i++) {

        	// The simpleName (before equal)
        	String command = args[i];

        	// The value (after equal), if any
        	String value = null;
        	
        	// Extract a value if included
        	int equalIdx = command.indexOf('=');
        	// equalIdx > 0 rather than >= 0, so an argument that starts with '=' keeps its full
        	// text as the command and has no value.
        	if (equalIdx > 0) {
        		value = command.substring(equalIdx + 1);
        		command = command.substring(0, equalIdx);
        	}
        	
            // For example, "-loglevel=FINE" gives command "-loglevel" and value "FINE", so
            // ".level=FINE" is added.
            if (command.equals(LOGLEVEL_COMMAND))
                // N.B. Need to set "global" logger, not the logger for package "zero.cli"
                parsedArgs.loglevels.add(".level=" + value);
            else if (VERBOSE_COMMAND.equals(command))
                parsedArgs.verbose = true;
            else if (DEBUG_COMMAND.equals(command))
                parsedArgs.debug = true;
            else if (args[i].startsWith(LOGLEVEL_COMMAND + ':') && (args[i].indexOf("=") != -1)) {
                // For "-loglevel:zero.core=FINER" the split command is "-loglevel:zero.core",
                // which fails the first test and lands here. The text after the colon,
                // "zero.core=FINER", is added unchanged.
                String logArg = args[i].substring(LOGLEVEL_COMMAND.length() +1);
                parsedArgs.loglevels.add(logArg);
            }
            else if (command.equals(LOG_COMMAND) || command.equals(LOGFILE_COMMAND)) {
                // A second -l or -logfile is rejected.
                if (parsedArgs.logfile != null) {
                    // can't specify it but so many times
                    printError("Cli.initializationFailed");
                    throw new IllegalArgumentException();
                }
                parsedArgs.logfile = value;
            }
            else if (args[i].startsWith(LOGPROP_COMMAND + ':') && (args[i].indexOf("=") != -1)) {
                // Same form as the scoped log level: "-logprop:name=value" adds "name=value" to
                // logprops.
                String logprop = args[i].substring(LOGPROP_COMMAND.length() +1);
                parsedArgs.logprops.add(logprop);
            }
            else if (command.startsWith("-")) {
                // Any other dash option is unknown; it is printed with its full text, and the
                // thrown exception makes main exit.
                String message = "CWPZT0436E: Invalid command-line argument: {0}";
                System.err.println(MessageFormat.format(message, args[i]));
                throw new IllegalArgumentException();
            }
            else {
                // stop processing at the first non-option argument
                break;
            }
        }

        return i;
    }

    /**
     * Chooses the logging configuration in this order: the config.class property, then the
     * config.file property, then appRoot/config/logging.properties, then the JVM default. Every
     * branch re-reads the LogManager configuration so that the choice takes effect.
     */
    private static void initializeLogger(File appRoot, ParsedArgs parsedArgs) {
        // make sure that ${zero.root} is set in System properties
        try
        {
            // If the canonical path fails, the property is left as it was and setup continues.
            System.setProperty("zero.root", appRoot.getCanonicalPath());
        } catch (IOException e)
        {
            // continue
        }

        String config;

        // prefer an explicitly configured logging class or file
        if ((config = System.getProperty("java.util.logging.config.class")) != null)
        {
            // readConfiguration uses the configured class itself, so the reset is all that is
            // needed here.
            resetLogManager();

            if (logger().isLoggable(Level.CONFIG))
                LogHelper.log(logger(), Level.CONFIG, CLASS_NAME, "initializeLogger", "Using logging configuration class " + config);
        }
        else if ((config = System.getProperty("java.util.logging.config.file")) != null)
        {
            resetLogManager();

            if (logger().isLoggable(Level.CONFIG))
                LogHelper.log(logger(), Level.CONFIG, CLASS_NAME, "initializeLogger", "Using logging configuration file " + config);
        }
        else
        {
            // Look for ${zero.root}/config/logging.properties before falling back to the JVM default
            File logProps = new File(appRoot, "config" + File.separator + "logging.properties");
            if (logProps.exists()) {
                // These static fields must be set before the class property and the reset below,
                // because readConfiguration creates the named class, which needs them.
                LoggingConfigurator._parsedArgs = parsedArgs;
                LoggingConfigurator._logProps = logProps;
                System.setProperty("java.util.logging.config.class", LoggingConfigurator.class.getCanonicalName());
            }

            // When logging.properties is absent, no class property is set, so this reset loads the
            // JVM default configuration.
            resetLogManager();

            if (logger().isLoggable(Level.CONFIG))
                LogHelper.log(logger(), Level.CONFIG, CLASS_NAME, "initializeLogger", "Configured logging from " + logProps);
        }
    }

    /**
     * Reset the LogManager so that the handlers can be used in the right context
     */
    private static void resetLogManager() {
        try
        {
            // Reloads the configuration from the current system properties and applies it to the
            // loggers.
            LogManager.getLogManager().readConfiguration();
        } catch (IOException x)
        {
            // Wrapped as unchecked so callers need not declare it; main's generic handler catches
            // it and exits with status 1.
            throw new RuntimeException(x);
        }
    }

    /**
     * Resolves the installer dependencies from config/installer.xml and records
     * the module group in the resolved history.
     */
    private static void resolveCli(Repository repository) throws CliException, ResolveException, TimeOutException, IOException {
        // Sets up the Ivy bootstrap resolver properties, requires config/installer.xml, resolves
        // its dependencies local first, then remote, and stores the module group in the resolved
        // history.
        final String sourceMethod = "resolveCli";
        String moduleGroup = repository.getModuleGroup();

        File moduleGroupDir = repository.getModuleGroupDir(moduleGroup);

        File zeroHome = repository.getZerohome();
        // Hosts listed for the module group; a null or empty result selects the branch that needs
        // a module group directory or a private repository.
        List<String> hosts = Bootstrap.getModuleGroupHost(zeroHome, moduleGroup);

        if (hosts != null && hosts.size() > 0) {

            //
            // If the module group has a list of hosts in bootstrap.properties, point the remote
            //   resolver at setup/default/site.xml and use the first repository host

            Map<String, String> info = new HashMap<String, String>(2);
            // With hosts [a, b], only a is used, and only when setup/default exists.
            File defaultDir = ToolsUtils.createFile(zeroHome, new String[] { "setup", "default" });
            if (defaultDir.exists()) {
                if (logger().isLoggable(Level.FINER)) {
                    LogHelper.log(logger(), Level.FINER, CLASS_NAME, sourceMethod, defaultDir.getAbsolutePath());
                }
                info.put(ZERO_REMOTE_RESOLVER, new File(defaultDir, "site.xml").getAbsolutePath());
                info.put(ZERO_REPO_HOST, hosts.get(0));
            } else {
                // no site resolver, so fall back to the local-only resolver
                File localOnly = ToolsUtils.createFile(zeroHome, new String[] { "config", "ivy", "resolver",
                        LOCAL_ONLY_RESOLVER });
                // Without setup/default the local-only resolver is used and no repository host is
                // set.
                info.put(ZERO_REMOTE_RESOLVER, localOnly.getCanonicalPath());
            }
            repository.setIvyBootstrap(info);
        } else {
            //
            // If there is no module group dir, and there is no entry for a module group in bootstrap.properties,
            //   then we may be using a private repo 
            if (!moduleGroupDir.exists()) {
                // With no hosts and no module group directory, resolution can only proceed from a
                // private repository.
                File privateRepo = repository.getPrivateRepository();
                if (!privateRepo.exists()) {
                    String msg = Messages.getString("Main.hostRequired", moduleGroup);
                    LogHelper.log(logger(), Level.SEVERE, CLASS_NAME, sourceMethod, msg);
                    // Logged first so that main's CliException handler can exit without logging it
                    // again.
                    throw new CliException(msg);
                } else if (logger().isLoggable(Level.FINE)) {
                    LogHelper.log(logger(), Level.FINE, CLASS_NAME, sourceMethod,
                            "we have a private repo, try the resolve without a host from bootstrap.properties");
                }
            } else if (logger().isLoggable(Level.FINE)) {
                LogHelper.log(logger(), Level.FINE, CLASS_NAME, sourceMethod,
                        "Module group already exists, try the resolve without a host from bootstrap.properties");
            }
        }

        // check for the installer.xml file
        File ivyFile = ToolsUtils.createFile(zeroHome, new String[] { "config", INSTALLER_IVY_XML });
        // A missing installer.xml stops the process here with status 1 instead of raising an
        // exception.
        if (!ivyFile.exists()) {
            String msg = Messages.getString("main.FileNotFound", ivyFile.getAbsolutePath());
            LogHelper.log(logger(), Level.SEVERE, CLASS_NAME, sourceMethod, msg);
            System.exit(1);
        }

        repository.setFiltered(true);
        LocalThenRemoteResolve localThenRemote = new LocalThenRemoteResolve(repository);
        // With reportOnly false, the resolve below fetches dependencies rather than only reporting
        // them.
        localThenRemote.setReportOnly(false);

        //
        // Resolve all required dependencies, locally first and then remotely
        localThenRemote.resolveDependencies(ivyFile);

        // Runs only after a successful resolve, so the history names the module group just
        // resolved.
        File appHistory = ZeroHistory.getResolvedHistory(zeroHome);
        ZeroHistory history = new ZeroHistory(appHistory);
        history.setModuleGroup(moduleGroup);
        history.store(appHistory);
    }

    /**
     * Prints the bundle message for key to stderr; an unknown key prints "!key!" instead.
     */
    public static void printError(String key) {
        ResourceBundle rb = ResourceBundle.getBundle(RESOURCE_BUNDLE);
        try {
            System.err.println(rb.getString(key));
        } catch (MissingResourceException e) {
            System.err.println('!' + key + '!');
        }
    }

    /**
     * Like printError(key), but fills {0}, {1} and so on with args through MessageFormat.
     */
    public static void printError(String key, Object... args) {
    	ResourceBundle rb = ResourceBundle.getBundle(RESOURCE_BUNDLE);
        try {
        	String message = rb.getString(key);
            System.err.println(MessageFormat.format(message, args));
        } catch (MissingResourceException e) {
            System.err.println('!' + key + '!');
        }
    }

    /**
     * Returns null until main or setZeroHome has set it.
     */
    public static File getZeroHome() {
        return zeroHome;
    }

    /**
     * Replaces the shared value that main and getZeroHome use.
     */
    public static void setZeroHome(File zeroHome) {
        Main.zeroHome = zeroHome;
    }

}
