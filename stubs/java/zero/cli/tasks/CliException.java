/*
 * Stand-in for the zero CLI's zero.cli.tasks.CliException: a CLI task failed.
 */
package zero.cli.tasks;

public class CliException extends Exception {

    private static final long serialVersionUID = 1L;

    public CliException(String message) {
        super(message);
    }
}
