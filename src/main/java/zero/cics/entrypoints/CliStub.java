package zero.cics.entrypoints;

import com.ibm.cics.server.Region;
import com.ibm.cics.server.Task;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.cics.SystemExitException;

/**
 * This class runs a CLI command inside the JVMSERVER.
 */
public class CliStub {

	private static Logger LOGGER = Logger.getLogger(CliStub.class.getCanonicalName(), CliStub.class.getPackage().getName() + ".messages");

	public static void main(String[] args) throws Exception {
		// The FIFOs are opened first, so the CLI and the error message below both write to the
		// FIFOs and not to the JVM server's own console.
		openFifos();

		/*
		 * open the exci_config file and retrieve the class, codepage and args
		 */
		
		String filePrefix = CliStub.getFilePrefix();
		String configEncoding = System.getProperty("zero.cics.compile.codepage");
		
		FileInputStream configStream = new FileInputStream(filePrefix.concat("exci_config"));
		BufferedReader configReader = new BufferedReader(new InputStreamReader(configStream,configEncoding));
		
		// Skip to the class name marker
		String cliClass;
		// Everything up to and including the first line that starts with ==END== is skipped. If
		// there is no marker, the file is read to its end and cliClass stays null.
		while ((cliClass = readData(configReader)) != null){					//Loop until the ==END== marker is found
			if (cliClass.startsWith("==END==")) break;
		};

		// Skip cmd line args and read the class name
		
		while ((cliClass = readData(configReader)) != null){ // skips all entries in exci_config that start with a "-"
			// After this loop, cliClass holds the first line that does not start with "-", or
			// null. A blank line comes back as "", so it ends this loop and is taken as the class
			// name.
			if (!cliClass.startsWith("-")) break;
		};

		if (cliClass == null) {
			System.err.println("Error: No class found");
			return;
		}
		
		// Read the class args
		List<String> argList = new ArrayList<String>();
		String inputArg;
		while ((inputArg = readData(configReader)) != null) {
			argList.add(inputArg);
		}
		String cliArgs[] = argList.toArray(new String[]{});

		// Invoke the class
		
		int exitCode = 0; //default if the CLI terminates nominally!
		
		//Call the main method of the CMD
		try {
			Class<?> target = Class.forName(cliClass);
			
			Method main = target.getMethod("main",String[].class);
			
			// The array is wrapped in Object[] so that it reaches main as its single String[]
			// argument. Passed bare, invoke would spread it as varargs.
			main.invoke(null, new Object[]{cliArgs});

		} catch (InvocationTargetException e) {
			  Throwable cause = e.getCause();
			  if (cause instanceof SystemExitException) {
			    // The CLI has terminated with System.exit, store its exit code
			    exitCode=((SystemExitException) cause).getExitCode();
			  } else {
			    // -9999 is negative, so isErrorCode makes this case roll the task back.
			    exitCode=-9999;
			    LOGGER.log(Level.WARNING, "Cics.UncaughtExceptionFromCli", cause);
			  }
		} catch (ReflectiveOperationException e) {
			// The class cannot be loaded or has no public static main(String[])
			exitCode=-9999;
			LOGGER.log(Level.WARNING, "Cics.CliNotRun", e);
		}
				
		// The rollback happens before java_rc is written, so the code is written whether or not
		// the rollback succeeds.
		if (isErrorCode(exitCode)) {
			rollback();
		} 

		// Write the return code
		FileOutputStream rc = new FileOutputStream(filePrefix.concat("java_rc"));
		String exitCodeString = Integer.toString(exitCode);
		byte[] exitCodeBytes;
		try {
			exitCodeBytes = exitCodeString.getBytes(System.getProperty("zero.uss.encoding"));
		} catch (UnsupportedEncodingException e) {
			LOGGER.log(Level.FINE, "RC file encoding not supported by Java - falling back to IBM-1047", e);
			exitCodeBytes = exitCodeString.getBytes("IBM-1047"); // could get a UnsupportedEncodingException
		} 
		rc.write(exitCodeBytes);
		
		rc.close();
	}

	private static boolean isErrorCode(int exitCode) {
		// Any negative code, or exactly 1, counts as an error. 0, 2 and higher do not trigger a
		// rollback.
		return exitCode < 0 || exitCode == 1;
	}

	private static void rollback() {
		try {
			Task.getTask().rollback();
			LOGGER.log(Level.INFO, "Cics.CliTaskRolledBack");
		} catch (Throwable t) {
			LOGGER.log(Level.SEVERE, "Cics.CliTaskNotRolledBack", t);
		}
	}

	private static String readData(BufferedReader buffReader) throws IOException {
		String _line = buffReader.readLine();
		// Only non-empty lines are trimmed. A blank line is returned as "" and not null, so it
		// still counts as an argument.
		if (_line != null && _line.length() != 0) {
			_line = _line.trim();
		}
		return _line;
	}
	
	/*
	 * Open FIFOs and configure the System properly to support UTF-8
	 */
	static void openFifos() throws FileNotFoundException, UnsupportedEncodingException {
		String consoleEncoding = "UTF-8";
		System.setProperty("console.encoding", consoleEncoding);
		
		String fifoPrefix = CliStub.getFIFOPrefix();
		
		PrintStream ops = new PrintStream(new FileOutputStream(fifoPrefix.concat("fifo_sysout")),true,consoleEncoding);
		System.setOut(ops);
		
		PrintStream eps = new PrintStream(new FileOutputStream(fifoPrefix.concat("fifo_syserr")),true,consoleEncoding);
		System.setErr(eps);

		FileInputStream fis = new FileInputStream(fifoPrefix.concat("fifo_sysin"));
		System.setIn(fis);
	}

	static String getFIFOPrefix() {
		String fifoLocation = getFIFOLocation();
		String jvmserverId = System.getProperty("zero.cics.jvmserver.id");
		String cicsApplid = Region.getAPPLID();
		// For example, directory "/work", APPLID "CICSA" and id "JVM1" give "/work/CICSA.JVM1.".
		String fifoPrefix = fifoLocation.concat("/").concat(cicsApplid).concat(".").concat(jvmserverId).concat(".");
		return fifoPrefix;
	}
	
	static String getFilePrefix() {
		String fileLocation = getFileLocation();
		String jvmserverId = System.getProperty("zero.cics.jvmserver.id");
		String cicsApplid = Region.getAPPLID();
		String filePrefix = fileLocation.concat("/").concat(cicsApplid).concat(".").concat(jvmserverId).concat(".");
		return filePrefix;
	}

	
	private static String getFIFOLocation() {
		String fileLocation = getFileLocation();
		String fifoLocation = System.getProperty("zero.cics.fifo.directory");
		// When no FIFO directory is set, the FIFOs are looked for in the work directory.
		if (fifoLocation == null) {
			fifoLocation = fileLocation;
		}
		return fifoLocation;
	}

	private static String getFileLocation() {
		return System.getProperty("zero.cics.work.directory");
	}

	

}
