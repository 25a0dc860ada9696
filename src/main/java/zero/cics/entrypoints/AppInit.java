/*
 * Starts the application by passing Main.invoke a "run" command built from the zero.cics.cmd.args
 * property, or from -apphome taken from zero.app.home when that property is absent, then records
 * the JVMSERVER id.
 */
package zero.cics.entrypoints;

import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.Main;
import zero.core.context.GlobalContext;
import zero.util.JavaVMPrepTool;

/**
 * Starts a Zero application inside the JVMSERVER and records the JVMSERVER id
 * in the global context.
 */
public class AppInit {

	private static Logger LOGGER = Logger.getLogger(AppInit.class.getCanonicalName(), CliStub.class.getPackage().getName() + ".messages");
	
	public static void main(String[] args) throws ClassNotFoundException {

		JavaVMPrepTool.initializeJVM();
		
		String appArgs = System.getProperty("zero.cics.cmd.args");
		
		// Strips the first and last characters when the value starts with a quote, so
		// "\"-apphome=/a\"" becomes -apphome=/a.
		if (appArgs != null && appArgs.startsWith("\"")) appArgs=appArgs.substring(1, appArgs.length() - 1);
		
		String[] cmdArgs = null;
		
		final StringBuilder argString = new StringBuilder();
		
		if (null == appArgs) {
			argString.append("-apphome=" + System.getProperty("zero.app.home"));
		} else {
			argString.append(appArgs);
		}
		
		argString.append(" run");
		// Splits on single spaces, so two adjacent spaces produce an empty argument.
		cmdArgs = argString.toString().split(" ");

		Main.invoke(cmdArgs);

		String jvmServerID = System.getProperty("zero.cics.jvmserver.id");

		LOGGER.log(Level.INFO, "Cics.ApplicationStarted", new Object[] { jvmServerID, System.getProperty("zero.app.home")});

		// Runs only after Main.invoke has returned.
		GlobalContext.zput("/config/jvmserverid", jvmServerID);
		
	}
}
