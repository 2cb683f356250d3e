// Stand-in for the host platform (kd.bos): thread pools on daemon threads, which the launcher waits for.
package kd.bos.threads;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public final class ThreadPools {

    private static final AtomicInteger RUNNING = new AtomicInteger();
    private static final ExecutorService ONCE = newCachedExecutorService("once", 1, 8);

    private ThreadPools() {
    }

    public static ExecutorService newExecutorService(String name, int size) {
        return newCachedExecutorService(name, size, size);
    }

    /** Up to max threads, which time out when idle. */
    public static ExecutorService newCachedExecutorService(String name, int core, int max) {
        AtomicInteger count = new AtomicInteger();
        int size = Math.max(1, Math.max(core, max));
        ThreadPoolExecutor pool = new ThreadPoolExecutor(size, size, 60L, TimeUnit.SECONDS, new LinkedBlockingQueue<>(), r -> {
            Thread thread = new Thread(r, name + "-" + count.incrementAndGet());
            thread.setDaemon(true);
            return thread;
        }) {
            @Override
            public void execute(Runnable command) {
                RUNNING.incrementAndGet();
                try {
                    super.execute(command);
                } catch (RuntimeException e) {
                    RUNNING.decrementAndGet();
                    throw e;
                }
            }

            @Override
            protected void afterExecute(Runnable r, Throwable t) {
                RUNNING.decrementAndGet();
            }
        };
        pool.allowCoreThreadTimeOut(true);
        return pool;
    }

    public static void executeOnceIncludeRequestContext(String name, Runnable task) {
        ONCE.execute(task);
    }

    /** Waits until every task submitted to any pool has finished. */
    public static void awaitIdle() throws InterruptedException {
        while (RUNNING.get() > 0) {
            Thread.sleep(10);
        }
    }
}
