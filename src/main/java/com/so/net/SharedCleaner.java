/*
 * Frees native memory once the Java objects that own it become unreachable, using phantom
 * references. Each register call maps a new phantom reference to a free action and submits one
 * task to a single worker thread. Each task blocks on the reference queue, takes one enqueued
 * reference and runs its action. Because there is one task per registration, the number of waits
 * matches the number of objects tracked.
 */
package com.so.net;

import com.sun.jna.Pointer;

import java.lang.ref.PhantomReference;
import java.lang.ref.ReferenceQueue;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

final class SharedCleaner {
    private static ReferenceQueue queue = new ReferenceQueue();
    /**
     * Holding the phantom references here keeps them reachable, which the JVM requires for them to
     * be enqueued at all.
     */
    private static final Map<PhantomReference, Runnable> freeActions = new ConcurrentHashMap<>();

    private static ExecutorService executor = Executors.newSingleThreadExecutor();

    static synchronized void register(Object object, Pointer pointer) {
        PhantomReference phantom = new PhantomReference(object, queue);
        // Only the raw address is captured, so the free action does not keep the Pointer or the
        // object alive.
        long address = Pointer.nativeValue(pointer);
        freeActions.put(phantom, () -> DeviceApi.free(address));
        submitAFreeAction();
    }

    private static void submitAFreeAction() {
        if (executor.isShutdown()) {
            executor = Executors.newSingleThreadExecutor();
        }

        executor.submit(aFreeAction());
    }

    private static Runnable aFreeAction() {
        // The queue is read when the task is built, so tasks created before clean keep waiting on
        // the old queue.
        final ReferenceQueue queue = SharedCleaner.queue;
        return () -> {
            try {
                PhantomReference phantom = (PhantomReference) queue.remove();
                Runnable aFreeAction = freeActions.remove(phantom);
                if (null != aFreeAction) {
                    aFreeAction.run();
                } else {
                    LOGGER.log(Level.WARNING, "Missing free action.");
                }
            } catch (InterruptedException ex) {
                // shutdownNow interrupts a task blocked in remove, ending it here.
                LOGGER.log(Level.WARNING, "Interrupted.");
            }
        };
    }

    /**
     * Drops the free actions of the handles registered so far, which FreeAll has released, and
     * sends their references to a queue that nothing reads. Waits 700 ms, then interrupts and
     * waits 300 ms more. A later register call starts a new executor.
     */
    static synchronized void clean() {
        freeActions.clear();
        queue = new ReferenceQueue();
        shutdownAndAwaitTermination(executor, 700, 300);
    }

    private static void shutdownAndAwaitTermination(ExecutorService pool, int timeout_ms, int cancelTimeout_ms) {
        pool.shutdown();
        try {
            if (!pool.awaitTermination(timeout_ms, TimeUnit.MILLISECONDS)) {
                pool.shutdownNow();
                if (!pool.awaitTermination(cancelTimeout_ms, TimeUnit.MILLISECONDS)) {
                    LOGGER.log(Level.WARNING, "Did not terminate");
                }
            }
        } catch (InterruptedException ie) {
            pool.shutdownNow();
            Thread.currentThread().interrupt();
        }
    }

    private static final Logger LOGGER = Logger.getLogger(SharedCleaner.class.getName());
}
