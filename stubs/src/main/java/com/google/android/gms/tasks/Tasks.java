/*
 * Stand-in for Google Play services' task helpers: await gives a task's result (every task here
 * is already complete, so it never blocks).
 */
package com.google.android.gms.tasks;

import java.util.concurrent.ExecutionException;

public final class Tasks {
    private Tasks() {
    }

    public static <T> T await(Task<T> task) throws ExecutionException, InterruptedException {
        return task.getResult();
    }
}
