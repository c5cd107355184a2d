/*
 * Replacement for YukiNoaAPI's IScheduler: one scheduling surface for Folia and plain servers.
 * This server is not Folia, so every call goes to Bukkit.getScheduler() (global and entity tasks
 * run on the main thread) and the current thread always owns every entity.
 */
package pers.tany.yukinoaapi.interfacepart.scheduler;

import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.entity.Entity;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitTask;

/**
 * Scheduling helpers.
 */
public interface IScheduler {

    /**
     * A scheduled task.
     */
    final class Task {
        private BukkitTask handle;

        /** Stops the task; a repeating task runs no more. */
        public void cancel() {
            handle.cancel();
        }
    }

    /** @return false: this server has no region threads */
    static boolean isFolia() {
        return false;
    }

    /** @return true: off Folia the calling thread owns every entity */
    static boolean isOwnedByCurrentRegion(Entity entity) {
        return true;
    }

    /** Runs the task on a worker thread. */
    static Task runAsync(Plugin plugin, Runnable task) {
        return wrap(Bukkit.getScheduler().runTaskAsynchronously(plugin, task));
    }

    /** Runs the task on the next tick of the main thread. */
    static Task runGlobal(Plugin plugin, Runnable task) {
        return wrap(Bukkit.getScheduler().runTask(plugin, task));
    }

    /** Runs the task after delay ticks and then every period ticks; it gets its own Task. */
    static Task runGlobalTimer(Plugin plugin, Consumer<Task> task, long delay, long period) {
        Task result = new Task();
        result.handle = Bukkit.getScheduler().runTaskTimer(plugin, () -> task.accept(result), delay, period);
        return result;
    }

    /** Runs the task for the entity on the next tick. */
    static Task runAtEntity(Plugin plugin, Entity entity, Runnable task) {
        return wrap(Bukkit.getScheduler().runTask(plugin, task));
    }

    /** Runs the task for the entity after delay ticks. */
    static Task runAtEntityLater(Plugin plugin, Entity entity, Runnable task, long delay) {
        return wrap(Bukkit.getScheduler().runTaskLater(plugin, task, delay));
    }

    private static Task wrap(BukkitTask handle) {
        Task task = new Task();
        task.handle = handle;
        return task;
    }
}
