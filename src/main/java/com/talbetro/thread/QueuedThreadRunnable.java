package com.talbetro.thread;

/**
 * The work a QueuedThread does on each item taken from its queue.
 */
public interface QueuedThreadRunnable {
    void run(Object item);
}
