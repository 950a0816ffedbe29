package com.talbetro.thread;

import java.util.concurrent.LinkedBlockingQueue;

/**
 * A worker thread that runs its runnable on each item pushed into a bounded queue. When the
 * queue is full, pushing drops the oldest item. It can be stopped and started again.
 */
public class QueuedThread<T> {
    private final QueuedThreadRunnable runnable;
    private final String name;
    private final LinkedBlockingQueue<T> queue;
    private volatile Thread thread;

    public QueuedThread(QueuedThreadRunnable runnable, int capacity, String name) {
        this.runnable = runnable;
        this.name = name;
        this.queue = new LinkedBlockingQueue<>(capacity);
    }

    /**
     * Queues an item, dropping the oldest ones while the queue is full.
     */
    public synchronized void push(T item) {
        while (!queue.offer(item)) {
            queue.poll();
        }
    }

    public void clear() {
        queue.clear();
    }

    public synchronized void start() {
        final Thread worker = new Thread(new Runnable() {
            @Override
            public void run() {
                while (thread == Thread.currentThread()) {
                    T item;
                    try {
                        item = queue.take();
                    } catch (InterruptedException e) {
                        return;
                    }
                    runnable.run(item);
                }
            }
        }, name);
        thread = worker;
        worker.start();
    }

    /**
     * Ends the thread after the item it is running, if any; queued items stay.
     */
    public synchronized void stop() {
        Thread worker = thread;
        thread = null;
        if (worker != null) {
            worker.interrupt();
        }
    }

    public boolean isRunning() {
        return thread != null;
    }
}
