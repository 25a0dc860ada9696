/*
 * Stand-in for the zero CLI's zero.cli.tasks.concurrent.TimeOutException: a CLI
 * task waited too long.
 */
package zero.cli.tasks.concurrent;

public class TimeOutException extends Exception {

    private static final long serialVersionUID = 1L;
}
