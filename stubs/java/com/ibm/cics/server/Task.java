/*
 * Stand-in for the JCICS class com.ibm.cics.server.Task, which only runs in a
 * CICS region. The stand-in JVM server has no recoverable resources, so a
 * rollback has nothing to back out.
 */
package com.ibm.cics.server;

public class Task {

    private static final ThreadLocal<Task> TASKS = ThreadLocal.withInitial(Task::new);

    public static Task getTask() {
        return TASKS.get();
    }

    public void rollback() {
        // no recoverable resources to back out
    }
}
