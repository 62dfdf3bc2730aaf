package com.solvobex.nimbus.sync;

import android.util.Log;

import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Runs sync work on a fixed pool of threads, one per available processor,
 * so that these {@link Runnable} tasks are NOT run in the UI thread.
 * Pending tasks wait in a single shared queue.
 */
public class ThreadedSyncManager {
    private static final TimeUnit keepAliveUnit = TimeUnit.SECONDS;
    private static int cores = Runtime.getRuntime().availableProcessors();

    /**
     * The singleton instance.
     */
    public static final ThreadedSyncManager INSTANCE = new ThreadedSyncManager();

    private final BlockingQueue<Runnable> workQueue = new LinkedBlockingQueue<Runnable>();
    private ThreadPoolExecutor executor = null;


    private ThreadedSyncManager() {
        createExecutor(); // lazy initialization when this class is first used
    }

    /**
     * Creates a new executor working on the shared queue.
     */
    private void createExecutor() {
        // Core and maximum sizes are equal and the queue is unbounded, so the pool never grows
        // past cores threads and execute never rejects for lack of room.
        executor = new ThreadPoolExecutor( cores, cores,
                1, keepAliveUnit,
                workQueue);
    }

    void execute(Runnable runnable) {
        // Tasks handed in after shutdown are dropped silently instead of causing a rejection
        // exception.
        if (!executor.isShutdown()) {
            INSTANCE.executor.execute(runnable);
        }
    }

    int getQueueSize() {
        return workQueue.size();
    }

    boolean isBusy() {
        // Busy while tasks wait or a thread still works on one.
        return !workQueue.isEmpty() || executor.getActiveCount() > 0;
    }

    boolean isQueued(Runnable task) {
        return workQueue.contains(task);
    }

    /**
     * Clears the queue and creates a new executor if the current one was shut down.
     */
    public void restartIfTerminated() {
        // A shut-down ThreadPoolExecutor cannot be restarted, so a new one is built over the same
        // queue, which is cleared first so tasks from before the shutdown do not run.
        if ( executor.isTerminated() || executor.isShutdown() ) {
            workQueue.clear();
            createExecutor();
        }
    }

    /**
     * Shuts the executor down, interrupting running tasks and
     * dropping the tasks that have not yet run.
     */
    void shutdown() {
        Log.d("Nimbus", "Shutting Down Threaded Sync Manager!");
        Log.d("Nimbus", "Shutting Down Threaded Sync Manager!");
        // shutdownNow interrupts running tasks and returns the queued tasks it drained; clear then
        // removes anything left in the queue.
        List<Runnable> washedAway = executor.shutdownNow();
        workQueue.clear();
        Log.d("Nimbus", "Threaded Sync Manager is Shutdown! -->" + washedAway.size() + " Tasks were not run!!");
        Log.d("Nimbus", "Threaded Sync Manager is Shutdown! -->" + washedAway.size() + " Tasks were not run!!");
    }
}
