/*
 * Runs an external command and keeps its exit value and its standard output and error as text for
 * later reading. executeCommand drains the error stream on a separate thread while reading
 * standard output on the calling thread, then waits for the process. It then splits both captured
 * byte arrays into lines stored in the instance buffers. Its return code shows only whether the
 * command could be run and read; the command's own status comes from getExitValue. The buffers are
 * never cleared, so a reused instance appends each command's output to the earlier output.
 */
package zero.cics.updater;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This is a Shell Utility Class.
 * Provide simple method to execute shell commands.
 */
public class ShellUtility {

	private static Logger LOGGER = UpdateLogger.getInstance();	
	private Process subprocess = null;
    private Runtime runTime = null;
    private StringBuffer stdoutString = new StringBuffer();
    private StringBuffer stderrString = new StringBuffer();
    private int exitValue = 0;

	
	/**
	 * This method can be used to execute shell command on z/OS
	 * @param command is like {"sh","./test_pdse.sh",param1,param2 ...}
	 * @return  0 if success, 607 if the command could not be run.
	 *          The command's exit value can be get from getExitValue() method.
	 */
	public int executeCommand(String[] command) {
		
		int rc = 0;
		Debug.log("The exe cmd is: ");
		for (int i = 0; i < command.length; i++) {
        	Debug.log( " arg["+i+"]" + command[i]);
		}
		runTime = Runtime.getRuntime();
        if (runTime == null) {
        	LOGGER.log(Level.SEVERE, "Updater.ExeuateShellFailed", "Create Runtime failed");
        	rc = ReturnCode.RC_UPDATER_CREATE_SHELL_CMD_FAILD;
        	return rc;
        }
        
        BufferedReader stdout = null;
        BufferedReader stderr = null;
		
		// Execute the subprocess
        try {
        	subprocess = runTime.exec(command);
        	// Drain both pipes while the command runs, so that a full pipe does not block it
        	FutureTask<byte[]> errorBytes = new FutureTask<byte[]>(subprocess.getErrorStream()::readAllBytes);
        	new Thread(errorBytes).start();
        	// readAllBytes blocks until the command closes its standard output, and waitFor is
        	// called only after that.
        	byte[] outputBytes = subprocess.getInputStream().readAllBytes();
        	setExitValue(subprocess.waitFor());
        	
        	//Read output;
            stdout = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(outputBytes)));
            // get waits for the draining thread to finish; an IOException thrown while reading the
            // error stream arrives as ExecutionException.
            stderr = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(errorBytes.get())));
            
            String line;
            Debug.log("----------------------------------------");
            Debug.log("Print STDOUT....");
            // ready is false when a stream produced no bytes, so empty output adds nothing. Each
            // stored line ends with Constants.LINE_SEP in place of its original terminator.
            if (stdout.ready()) {
            	while ((line = stdout.readLine() )!= null) {
					this.stdoutString.append(line + Constants.LINE_SEP);
					Debug.log(line);
				}
			}
            Debug.log("----------------------------------------");
            Debug.log("Print STDERR....");
            if (stderr.ready()) {
				while ((line = stderr.readLine()) != null) {
					this.stderrString.append(line + Constants.LINE_SEP);
					Debug.log(line);
				}
			}
            
        } catch (IOException ex) {
        	LOGGER.log(Level.SEVERE, "Updater.ExceptionCatched", ex);
            // This code is returned even if the command already ran; exitValue changes only when
            // waitFor has returned.
            rc = ReturnCode.RC_UPDATER_CREATE_SHELL_CMD_FAILD;
            return rc;
        } catch (InterruptedException | ExecutionException e) {
        	LOGGER.log(Level.SEVERE, "Updater.ExceptionCatched", e);
            rc = ReturnCode.RC_UPDATER_CREATE_SHELL_CMD_FAILD;
            return rc;
        }finally{
        	if (stdout != null) {
				try {
					stdout.close();
				} catch (IOException e) {
					LOGGER.log(Level.SEVERE, "Updater.ExceptionCatched", e);
				}
			}
        	if (stderr != null) {
				try {
					stderr.close();
				} catch (IOException e) {
					LOGGER.log(Level.SEVERE, "Updater.ExceptionCatched", e);
				}
			}
        	
        	// destroy runs on every path. After a normal wait the process has already ended, and
        	// after an exception it stops a command that may still be running.
        	if (subprocess != null) {
				subprocess.destroy();
			}
        }

		return rc;
	}
	
	public String getStdoutString() {
		return this.stdoutString.toString();
	}
	
	public String getStderrString() {
		return this.stderrString.toString();
	}

	public int getExitValue() {
		return exitValue;
	}

	public void setExitValue(int exitValue) {
		this.exitValue = exitValue;
	}
}
