/*
 * Stand-in for Bukkit's BukkitScheduler. Sync tasks run on the server's main thread when the
 * stand-in server runs a tick; async tasks run on worker threads. Time only passes when the
 * server ticks, so what a test or console user sees is the same every run.
 */
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import org.bukkit.plugin.Plugin;

public class BukkitScheduler {
    private final class Task implements BukkitTask {
        final int id = ids.incrementAndGet();
        final Runnable runnable;
        final long period;
        long due;
        volatile boolean cancelled;

        Task(Runnable runnable, long due, long period) {
            this.runnable = runnable;
            this.due = due;
            this.period = period;
        }

        @Override
        public int getTaskId() {
            return id;
        }

        @Override
        public void cancel() {
            cancelled = true;
        }

        @Override
        public boolean isCancelled() {
            return cancelled;
        }
    }

    private final AtomicInteger ids = new AtomicInteger();
    private final List<Task> pending = new ArrayList<>();
    private final ExecutorService workers = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "Server async worker");
        t.setDaemon(true);
        return t;
    });
    /** Async tasks that are running and not parked. */
    private final AtomicInteger busy = new AtomicInteger();
    private long currentTick;

    public BukkitTask runTask(Plugin plugin, Runnable task) {
        return runTaskLater(plugin, task, 1);
    }

    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) {
        return schedule(task, delay, -1);
    }

    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        return schedule(task, delay, Math.max(1, period));
    }

    private synchronized BukkitTask schedule(Runnable runnable, long delay, long period) {
        Task task = new Task(runnable, currentTick + Math.max(1, delay), period);
        pending.add(task);
        return task;
    }

    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable runnable) {
        Task task = new Task(runnable, currentTick, -1);
        busy.incrementAndGet();
        workers.execute(() -> {
            try {
                if (!task.cancelled) runnable.run();
            } catch (Throwable t) {
                t.printStackTrace();
            } finally {
                busy.decrementAndGet();
            }
        });
        return task;
    }

    /** Stand-in only: runs a blocking wait of an async task without holding up settling. */
    public <T> T parked(Callable<T> wait) throws Exception {
        busy.decrementAndGet();
        try {
            return wait.call();
        } finally {
            busy.incrementAndGet();
        }
    }

    /** Stand-in only: waits until no async task is running (parked ones aside). */
    public void awaitAsync() {
        long end = System.currentTimeMillis() + 30_000;
        while (busy.get() > 0 && System.currentTimeMillis() < end) {
            try {
                Thread.sleep(2);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    /** Stand-in only: true when a sync task is due on the next tick. */
    public synchronized boolean hasTaskDueNextTick() {
        return pending.stream().anyMatch(t -> !t.cancelled && t.due <= currentTick + 1);
    }

    /** Stand-in only: runs one tick on the calling (main) thread, then lets async work finish. */
    public void tick() {
        List<Task> due = new ArrayList<>();
        synchronized (this) {
            currentTick++;
            pending.removeIf(t -> t.cancelled);
            for (Task t : pending) {
                if (t.due <= currentTick) due.add(t);
            }
            pending.removeAll(due);
        }
        for (Task t : due) {
            if (t.cancelled) continue;
            try {
                t.runnable.run();
            } catch (Throwable e) {
                e.printStackTrace();
            }
            if (t.period > 0 && !t.cancelled) {
                synchronized (this) {
                    t.due = currentTick + t.period;
                    pending.add(t);
                }
            }
        }
        awaitAsync();
    }

    /** Stand-in only: stops the worker threads after the running work ends. */
    public void shutdown() {
        awaitAsync();
        workers.shutdownNow();
        try {
            workers.awaitTermination(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
