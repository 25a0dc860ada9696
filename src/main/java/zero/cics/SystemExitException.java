/*
 * Reports a System.exit() request as a SecurityException that carries its exit code, which
 * getExitCode() returns.
 */
package zero.cics;

public class SystemExitException extends SecurityException {

    private final int exitCode;

    public static final long serialVersionUID = 1L;

    public SystemExitException(int exitCode) {
        super("Zero has issued System.exit() with exit code " + exitCode);
        this.exitCode = exitCode;
    }

    public int getExitCode() {
        return exitCode;
    }
}
