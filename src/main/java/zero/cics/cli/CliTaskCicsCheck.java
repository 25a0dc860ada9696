/*
 * Logs whether a CLI task runs inside CICS, at FINE when CicsUtil.inCics() is true and at WARNING
 * otherwise, using message keys looked up in the package's messages resource bundle.
 */
package zero.cics.cli;

import java.util.logging.Level;
import java.util.logging.Logger;

import zero.cics.CicsUtil;
import zero.core.logging.LogHelper;

public class CliTaskCicsCheck {

    private static final String CLASS_NAME = CliTaskCicsCheck.class.getCanonicalName();

    private static final Logger log = Logger.getLogger(CLASS_NAME,
            CliTaskCicsCheck.class.getPackage().getName() + ".messages");

    public CliTaskCicsCheck() {
        super();
    }

    /**
     * This method checks CICS state and output messages accordingly
     */
    public void onCliTaskBegin() {
        if (CicsUtil.inCics()) {
            // Skips the FINE call when that level is disabled; the WARNING branch has no such
            // guard.
            if (log.isLoggable(Level.FINE))
                LogHelper.log(log, Level.FINE, CLASS_NAME, "runTask", "Cics.CmdInCics");
        } else {
            LogHelper.log(log, Level.WARNING, CLASS_NAME, "runTask", "Cics.CmdOutsideCics");
        }
    }

}
