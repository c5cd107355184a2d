/*
 * Runs on a global timer and, once per calendar day after the configured daily hour and minute,
 * resets receive counts and cooldowns for the gift packs that are due. Daily packs reset on every
 * refreshing day, weekly packs only on Monday and monthly packs only on the last day of the month.
 * Each refreshing day also cleans expired mails and expired offline gives. The last refresh date
 * is held in lastCheckDate and stored in plugin_state, so a restart on the same day does not reset
 * again. After a reset, players who have the draw list open get it reopened on the same page.
 */
package com.caldato.giftpack.task;

import com.caldato.giftpack.GiftPack;
import com.caldato.giftpack.entity.GiftPackData;
import com.caldato.giftpack.gui.DrawListGUI;
import com.caldato.giftpack.util.RegionTasks;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.temporal.TemporalAdjusters;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

import pers.tany.yukinoaapi.interfacepart.inventory.IInventory;
import pers.tany.yukinoaapi.interfacepart.scheduler.IScheduler;

/**
 * 刷新任务
 * 负责检查是否需要刷新每日/每周/每月抽奖次数
 */
public class RefreshTask implements Runnable {

    /**
     * Gives access to config, the data manager, the mail and pending-give managers, and logging.
     */
    private GiftPack plugin;

    // 状态存储键
    private static final String STATE_KEY_LAST_REFRESH_DATE = "last_refresh_date";

    // 上次检查刷新的日期
    private LocalDate lastCheckDate = null;
    // 调度任务句柄
    private IScheduler.Task task;

    public RefreshTask(GiftPack plugin) {
        this.plugin = plugin;
        // 启动时从数据库读取上次刷新日期
        this.lastCheckDate = loadLastRefreshDate();
        // Loading in the constructor means the first run after a restart already knows whether
        // today was handled.
        if (lastCheckDate != null) {
            plugin.sendMessage("§7[§6GiftPack§7] §7Loaded last refresh date: §e" + lastCheckDate);
        }
    }

    /**
     * 启动定时任务
     * @param delay 延迟（ticks）
     * @param period 周期（ticks）
     */
    public void start(long delay, long period) {
        // Each timer tick calls run() directly; the handle is kept so cancel can stop the timer.
        task = IScheduler.runGlobalTimer(plugin, t -> run(), delay, period);
    }

    /**
     * 取消定时任务
     */
    public void cancel() {
        // Does nothing if start was never called.
        if (task != null) {
            task.cancel();
        }
    }

    @Override
    public void run() {
        LocalDateTime now = LocalDateTime.now();
        LocalDate today = now.toLocalDate();
        // Example: daily hour 4 and minute 30 give 04:30; a tick at 04:29 does nothing, the first
        // tick at or after 04:30 refreshes, and later ticks that day find lastCheckDate equal to
        // today.
        LocalTime refreshTime = LocalTime.of(plugin.getConfigManager().getDailyHour(), plugin.getConfigManager().getDailyMinute());

        boolean shouldRefresh = false;

        // 只有在刷新时间之后才检查刷新
        if (!now.toLocalTime().isBefore(refreshTime)) {
            // 检查是否跨天了
            if (lastCheckDate == null || !lastCheckDate.equals(today)) {
                shouldRefresh = true;
                // lastCheckDate is updated before any reset runs, so a later error in this run
                // does not trigger another in-memory refresh that day.
                lastCheckDate = today;
            }
        }

        if (!shouldRefresh) {
            return;
        }

        boolean dataChanged = false;

        // 遍历所有礼包
        for (String giftName : plugin.getDataManager().getAllGiftPackNames()) {
            GiftPackData giftPack = plugin.getDataManager().getGiftPack(giftName);
            if (giftPack == null) continue;

            // Types are compared case-insensitively; packs of any other type are never reset here.
            String type = giftPack.getType();

            if ("daily".equalsIgnoreCase(type)) {
                // 每日礼包：每天刷新
                resetAllPlayerData(giftName);
                dataChanged = true;

            } else if ("weekly".equalsIgnoreCase(type)) {
                // 每周礼包：每周一刷新
                if (today.getDayOfWeek() == DayOfWeek.MONDAY) {
                    resetAllPlayerData(giftName);
                    dataChanged = true;
                }

            } else if ("monthly".equalsIgnoreCase(type)) {
                // 每月礼包：每月最后一天刷新
                LocalDate lastDayOfMonth = today.with(TemporalAdjusters.lastDayOfMonth());
                if (today.equals(lastDayOfMonth)) {
                    resetAllPlayerData(giftName);
                    dataChanged = true;
                }
            }
        }

        // 清理过期邮件
        cleanExpiredMails();

        // 清理过期的离线赠予暂存
        if (plugin.getPendingGiveManager() != null) {
            plugin.getPendingGiveManager().cleanExpired();
        }

        // 保存刷新日期到数据库
        saveLastRefreshDate(today);

        // 如果有数据变化，刷新在线玩家GUI
        if (dataChanged) {
            // GUIs are reopened only when a reset happened, so they show the new counts.
            refreshPlayerGUIs();
        }
    }

    /**
     * 清理过期邮件
     */
    private void cleanExpiredMails() {
        // Mail cleanup is skipped when no mail manager is set.
        if (plugin.getMailManager() == null) {
            return;
        }
        int cleaned = plugin.getMailManager().cleanExpiredMails();
        if (cleaned > 0) {
            plugin.sendMessage("§7[§6GiftPack§7] §7Cleaned §e" + cleaned + " §7expired mails");
        }
    }

    /**
     * 重置所有玩家数据
     */
    private void resetAllPlayerData(String giftName) {
        // 重置领取次数
        plugin.getDataManager().resetPlayerReceiveCount("*", giftName);
        // 重置冷却时间
        plugin.getDataManager().resetPlayerCooling("*", giftName);
    }

    /**
     * 刷新在线玩家的GUI
     */
    private void refreshPlayerGUIs() {
        for (Player player : Bukkit.getOnlinePlayers()) {
            // The inventory check and reopen run through RegionTasks.atPlayer for each player, not
            // directly in this loop.
            RegionTasks.atPlayer(plugin, player, () -> {
                if (player.getOpenInventory() != null &&
                        player.getOpenInventory().getTopInventory().getHolder() instanceof DrawListGUI) {
                    DrawListGUI gui = (DrawListGUI) player.getOpenInventory().getTopInventory().getHolder();
                    // A new DrawListGUI is built on the player's current page so its data is read
                    // again.
                    IInventory.openInventory(new DrawListGUI(plugin, player, gui.getPage()), player);
                }
            });
        }
    }

    /**
     * 从数据库读取上次刷新日期
     */
    private LocalDate loadLastRefreshDate() {
        String sql = "SELECT state_value FROM plugin_state WHERE state_key=?";

        try (Connection conn = plugin.getDataManager().getDatabaseManager().getConnection()) {
            try (PreparedStatement stmt = conn.prepareStatement(sql)) {
                stmt.setString(1, STATE_KEY_LAST_REFRESH_DATE);
                try (ResultSet rs = stmt.executeQuery()) {
                    if (rs.next()) {
                        String dateStr = rs.getString("state_value");
                        if (dateStr != null && !dateStr.isEmpty()) {
                            // LocalDate.parse expects the yyyy-MM-dd form that LocalDate.toString
                            // writes in doSaveLastRefreshDate; a bad value throws and is handled
                            // by the general catch.
                            return LocalDate.parse(dateStr);
                        }
                    }
                }
            }
        } catch (SQLException e) {
            plugin.sendError("Failed to load last refresh date: " + e.getMessage());
            e.printStackTrace();
        } catch (Exception e) {
            // A parse failure falls through to null, so the first run after refresh time will
            // refresh.
            plugin.sendWarning("Invalid last refresh date in database, will refresh normally");
        }

        // Null also covers the case where no row is stored for the key.
        return null;
    }

    /**
     * 保存刷新日期到数据库
     */
    private void saveLastRefreshDate(LocalDate date) {
        // 插件已启用时异步写库，否则直接同步写库
        if (plugin.isEnabled()) {
            // When the plugin is enabled, the write goes through IScheduler.runAsync so this run
            // does not wait on the database; otherwise it runs on the calling thread.
            IScheduler.runAsync(plugin, () -> doSaveLastRefreshDate(date));
        } else {
            doSaveLastRefreshDate(date);
        }
    }

    private void doSaveLastRefreshDate(LocalDate date) {
        // INSERT OR REPLACE keeps one row per state_key and overwrites the previous date.
        String sql = "INSERT OR REPLACE INTO plugin_state (state_key, state_value) VALUES (?, ?)";

        try (Connection conn = plugin.getDataManager().getDatabaseManager().getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql)) {
            stmt.setString(1, STATE_KEY_LAST_REFRESH_DATE);
            stmt.setString(2, date.toString());
            stmt.executeUpdate();
        } catch (SQLException e) {
            plugin.sendError("Failed to save last refresh date: " + e.getMessage());
            e.printStackTrace();
        }
    }
}
