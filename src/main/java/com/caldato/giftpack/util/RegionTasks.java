/*
 * Runs player tasks and console commands through IScheduler when the server is Folia, and directly
 * otherwise. atPlayer runs inline unless on Folia with the player owned by another region, in
 * which case it schedules on the player's entity. consoleCommand dispatches immediately off Folia
 * and through the global scheduler on Folia.
 */
package com.caldato.giftpack.util;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

import pers.tany.yukinoaapi.interfacepart.scheduler.IScheduler;

public final class RegionTasks {

    private RegionTasks() {
    }

    public static void atPlayer(Plugin plugin, Player player, Runnable task) {
        if (IScheduler.isFolia() && !IScheduler.isOwnedByCurrentRegion(player)) {
            IScheduler.runAtEntity(plugin, player, task);
            return;
        }
        task.run();
    }

    public static void consoleCommand(Plugin plugin, String command) {
        if (!IScheduler.isFolia()) {
            Bukkit.dispatchCommand(Bukkit.getConsoleSender(), command);
            return;
        }

        IScheduler.runGlobal(plugin, () -> Bukkit.dispatchCommand(Bukkit.getConsoleSender(), command));
    }
}
