/*
 * Stand-in for the zero CLI's zero.cli.tasks.ResolveException: dependencies
 * could not be resolved.
 */
package zero.cli.tasks;

public class ResolveException extends Exception {

    private static final long serialVersionUID = 1L;

    public ResolveException(String message) {
        super(message);
    }
}
