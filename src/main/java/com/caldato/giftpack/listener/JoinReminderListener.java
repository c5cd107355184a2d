/*
 * Schedules delayed messages and tasks when a player joins. Pending gives are delivered 20 ticks
 * later. The mailbox notice depends only on the mailbox settings, while the gift reminder also
 * needs the join-reminder setting, a non-op player and the gp.draw permission. Each reminder runs
 * on the player's entity scheduler after the configured delay and lists each gift pack the player
 * can claim right now.
 */
package com.caldato.giftpack.listener;

import com.caldato.giftpack.GiftPack;
import com.caldato.giftpack.entity.GiftPackData;
import com.caldato.giftpack.entity.PlayerGiftData;
import com.caldato.giftpack.util.PermissionHelper;

import java.time.LocalDateTime;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;

import pers.tany.yukinoaapi.interfacepart.other.IString;
import pers.tany.yukinoaapi.interfacepart.scheduler.IScheduler;

public class JoinReminderListener implements Listener {

    private final GiftPack plugin;

    public JoinReminderListener(GiftPack plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent e) {
        Player player = e.getPlayer();

        // Pending gives are keyed by player name, not UUID.
        if (plugin.getPendingGiveManager().hasPending(player.getName())) {
            // Only the UUID is captured, and the player is looked up again after 20 ticks, so
            // delivery is skipped if the player has left.
            UUID uuid = player.getUniqueId();
            IScheduler.runAtEntityLater(plugin, player, () -> {
                Player p = Bukkit.getPlayer(uuid);
                if (p != null) plugin.getCommands().deliverPending(p);
            }, 20L);
        }

        // 邮箱独立判定，不依赖 join-reminder-enabled
        if (plugin.getConfigManager().isMailboxEnabled()
                && plugin.getConfigManager().isMailboxJoinNotify()) {
            scheduleMailReminder(player);
        }

        // The mail reminder is already scheduled above, so these early returns affect only the
        // gift reminder.
        if (!plugin.getConfigManager().isJoinReminderEnabled()) return;
        if (player.isOp()) return;
        if (!player.hasPermission("gp.draw")) return;

        scheduleGiftReminder(player);
    }

    private void scheduleMailReminder(Player player) {
        // The configured delay is multiplied by 20, so a value of 3 gives 60 ticks.
        long delayTicks = plugin.getConfigManager().getJoinReminderDelay() * 20L;
        IScheduler.runAtEntityLater(plugin, player, () -> {
            // The task keeps the Player object across the delay, so it checks that the player is
            // still online before sending anything.
            if (!player.isOnline()) return;
            // Permission and mail count are read when the task runs, not at join time.
            if (!player.hasPermission("gp.mail")) return;
            int count = plugin.getMailManager().getMailCount(player.getName());
            if (count <= 0) return;
            player.sendMessage(IString.color(plugin.getLanguageManager().getMessage(
                    "reminder.mail-pending", "count", String.valueOf(count))));
        }, delayTicks);
    }

    private void scheduleGiftReminder(Player player) {
        long delayTicks = plugin.getConfigManager().getJoinReminderDelay() * 20L;
        IScheduler.runAtEntityLater(plugin, player, () -> {
            if (!player.isOnline()) return;

            // One message is sent for each pack that is not expired and passes isGiftAvailable.
            for (String giftName : plugin.getDataManager().getAllGiftPackNames()) {
                GiftPackData giftPack = plugin.getDataManager().getGiftPack(giftName);
                if (giftPack == null) continue;
                if (giftPack.isExpired()) continue;
                if (!isGiftAvailable(player, giftName, giftPack)) continue;

                player.sendMessage(IString.color(plugin.getLanguageManager().getMessage(
                        "reminder.join-available", "name", giftPack.getColor() + giftName)));
            }
        }, delayTicks);
    }

    private boolean isGiftAvailable(Player player, String giftName, GiftPackData giftPack) {
        PermissionHelper.GiftPermResult perm = PermissionHelper.calculate(player, giftName);
        if (!perm.hasKitPermission) return false;

        // The limit comes from the permission result, with the pack's own number passed in; with a
        // limit of 3 and 3 already received, 3 - 3 = 0 and the pack is not offered.
        int maxReceive = perm.getMaxNumber(giftPack.getNumber());
        PlayerGiftData playerData = plugin.getDataManager().getPlayerGiftData(player.getName(), giftName);
        // A player with no stored record counts as having received 0.
        int received = playerData != null ? playerData.getReceiveCount() : 0;
        if (maxReceive - received <= 0) return false;

        // A cooling time still in the future blocks the reminder even when receives remain.
        if (playerData != null && playerData.getCoolingTime() != null
            && playerData.getCoolingTime().isAfter(LocalDateTime.now())) {
            return false;
        }

        return true;
    }
}
