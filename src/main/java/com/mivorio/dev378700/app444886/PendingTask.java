package com.mivorio.dev378700.app444886;

/**
 * A background fetch that a screen keeps so that it can cancel it.
 */
public interface PendingTask {
    boolean cancel(boolean mayInterruptIfRunning);
}
