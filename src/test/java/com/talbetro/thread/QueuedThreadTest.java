/*
 * Checks that a QueuedThread with capacity 2 drops the oldest of three items pushed before start,
 * and hands the other two to its runnable in push order.
 */
package com.talbetro.thread;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class QueuedThreadTest {

    @Test
    public void fullQueueDropsTheOldestItemAndRunsTheRestInOrder() throws InterruptedException {
        final List<Object> done = new CopyOnWriteArrayList<>();
        // The latch counts the two items expected to run; the list is copy-on-write because the
        // worker appends while the test thread reads.
        final CountDownLatch latch = new CountDownLatch(2);
        QueuedThread<Integer> thread = new QueuedThread<>(new QueuedThreadRunnable() {
            @Override
            public void run(Object item) {
                done.add(item);
                latch.countDown();
            }
        }, 2, "test");
        thread.push(1);
        thread.push(2);
        thread.push(3);
        thread.start();
        assertTrue(latch.await(5, TimeUnit.SECONDS));
        thread.stop();
        assertFalse(thread.isRunning());
        assertEquals(List.of(2, 3), done);
    }
}
