/*
 * Stand-in for WebSphere sMash's zero.core.ParsedArgs: the logging options of a
 * command line, which LoggingConfigurator applies.
 */
package zero.core;

import java.util.ArrayList;
import java.util.List;

public class ParsedArgs {

    /** 'name.level=LEVEL' entries, from -loglevel. */
    public List<String> loglevels = new ArrayList<String>();

    /** 'key=value' entries, from -logprop. */
    public List<String> logprops = new ArrayList<String>();

    public boolean verbose;

    public boolean debug;

    /** The log file, from -l or -logfile. */
    public String logfile;
}
