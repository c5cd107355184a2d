/*
 * Keeps each player's mailbox of serialized items in a memory map keyed by player name, backed by
 * the gift_mailbox table. Each change updates the map first, and the database write is queued
 * through runDbAsync, which runs it directly once the plugin is disabled. Mail ids come from a
 * counter set to the highest id read at load time. initialize must run before use: it creates the
 * table, loads all rows into the map, drops mails whose items no longer deserialize, and removes
 * expired mails. Expiry compares the create-time strings with a cutoff written in the same
 * LocalDateTime text format.
 */
package com.caldato.giftpack.mail;

import com.caldato.giftpack.GiftPack;
import com.caldato.giftpack.entity.MailData;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.bukkit.inventory.ItemStack;

import pers.tany.yukinoaapi.interfacepart.scheduler.IScheduler;
import pers.tany.yukinoaapi.interfacepart.serializer.ISerializer;

/**
 * 邮箱系统管理器
 */
public class MailManager {

    private final GiftPack plugin;
    /**
     * Each player's list is a plain ArrayList inside the concurrent map; getMails hands out copies
     * of it.
     */
    private final Map<String, List<MailData>> mailCache = new ConcurrentHashMap<>();
    /**
     * loadMails sets this to the highest stored id, so incrementAndGet gives the next free id; a
     * stored maximum of 41 gives 42.
     */
    private final AtomicLong idGenerator = new AtomicLong(0);

    public MailManager(GiftPack plugin) {
        this.plugin = plugin;
    }

    public void initialize() {
        // The table must exist before loading, and expiry cleanup works on the cache that loading
        // fills.
        createTable();
        loadMails();
        int cleaned = cleanExpiredMails();
        if (cleaned > 0) {
            plugin.sendMessage("§7[§6GiftPack§7] §7Cleaned §e" + cleaned + " §7expired mails");
        }
    }

    /**
     * 重新加载邮箱数据并清理过期邮件。
     */
    public void reload() {
        // The counter goes back to 0 only until loadMails sets it to the stored maximum again; the
        // table is not re-created.
        mailCache.clear();
        idGenerator.set(0);
        loadMails();
        cleanExpiredMails();
    }

    /**
     * 创建邮箱数据表
     */
    private void createTable() {
        // 不使用 AUTOINCREMENT，id 由 idGenerator 手动生成
        String sqlTable = "CREATE TABLE IF NOT EXISTS gift_mailbox (" +
                "id INTEGER PRIMARY KEY," +
                "player_name TEXT NOT NULL," +
                "item_data TEXT NOT NULL," +
                "source TEXT," +
                "create_time TEXT NOT NULL" +
                ")";
        // The index on player_name serves lookups and deletes by player, as clearMails does.
        String sqlIndex = "CREATE INDEX IF NOT EXISTS idx_mail_player " +
                "ON gift_mailbox(player_name)";
        // Errors are logged and not rethrown, so initialize still goes on to load.
        try (Connection conn = plugin.getDataManager().getDatabaseManager().getConnection();
             Statement stmt = conn.createStatement()) {
            stmt.execute(sqlTable);
            stmt.execute(sqlIndex);
            plugin.sendMessage("§7[§6GiftPack§7] §7Mailbox table created/verified");
        } catch (SQLException e) {
            plugin.sendError("Failed to create mailbox table: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * 清理过期邮件
     */
    public int cleanExpiredMails() {
        int expireDays = plugin.getConfigManager().getMailboxExpireDays();
        // Zero or a negative value turns expiry off for both the cache and the table.
        if (expireDays <= 0) return 0;
        // Cutoff example: with 7 days, a mail written by addMail eight days ago has a create-time
        // string that compares below the cutoff and is removed.
        String cutoff = LocalDateTime.now().minusDays(expireDays).toString();
        int cleaned = 0;
        Iterator<Map.Entry<String, List<MailData>>> it = mailCache.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, List<MailData>> entry = it.next();
            List<MailData> list = entry.getValue();
            // A map entry holding a null list is dropped as well.
            if (list == null) { it.remove(); continue; }
            int before = list.size();
            list.removeIf((MailData m) -> isExpired(m, cutoff));
            // The returned count covers cache entries only; the table delete below runs whatever
            // this count is.
            cleaned += before - list.size();
            if (list.isEmpty()) it.remove();
        }
        // The same cutoff is applied to the table off the calling thread, so rows may still exist
        // briefly after the cache has dropped them.
        runDbAsync(() -> {
            String sql = "DELETE FROM gift_mailbox WHERE create_time < ?";
            try (Connection conn = plugin.getDataManager().getDatabaseManager().getConnection();
                 PreparedStatement ps = conn.prepareStatement(sql)) {
                ps.setString(1, cutoff);
                ps.executeUpdate();
            } catch (SQLException e) {
                plugin.sendError("Failed to clean expired mails: " + e.getMessage());
                e.printStackTrace();
            }
        });
        return cleaned;
    }

    private boolean isExpired(MailData m, String cutoff) {
        // removeIf drops null entries, while a missing or empty create time never expires in the
        // cache.
        if (m == null) return true;
        String ct = m.getCreateTime();
        return ct == null || ct.isEmpty() ? false : ct.compareTo(cutoff) < 0;
    }

    /**
     * 从数据库加载所有邮件到缓存
     */
    private void loadMails() {
        // Ascending id order keeps each player's list in the order the mails were created.
        String sql = "SELECT * FROM gift_mailbox ORDER BY id ASC";
        long maxId = 0;
        int count = 0;
        try (Connection conn = plugin.getDataManager().getDatabaseManager().getConnection();
             PreparedStatement ps = conn.prepareStatement(sql);
             ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                long id = rs.getLong("id");
                String player = rs.getString("player_name");
                String itemData = rs.getString("item_data");
                // Rows without a player or item data are skipped and do not raise maxId.
                if (player == null || itemData == null || itemData.isEmpty()) continue;
                MailData mail = new MailData(id, player, itemData,
                        rs.getString("source"), rs.getString("create_time"));
                mailCache.computeIfAbsent(player, k -> new ArrayList<>()).add(mail);
                count++;
                if (id > maxId) maxId = id;
            }
        } catch (SQLException e) {
            plugin.sendError("Failed to load mailbox data: " + e.getMessage());
            e.printStackTrace();
        }
        // The counter is set even when loading failed, in which case it is 0.
        idGenerator.set(maxId);
        if (count > 0) {
            plugin.sendMessage("§7[§6GiftPack§7] §7Loaded §e" + count + " §7pending mails");
        }
        // 清除物品已不存在的邮件（如已移除模组的物品）
        try {
            // NoSuchMethodError is caught because the library methods used for this check may be
            // absent; loading still succeeds without them.
            removeMissingItemMails();
        } catch (NoSuchMethodError ignored) {
            plugin.sendError("YukiNoaAPI is older than 3.5.0, items of removed mods will not be cleaned up automatically");
        }
    }

    /**
     * 清除物品已不存在的邮件。
     */
    private void removeMissingItemMails() {
        // Matches are collected first because removeMail changes these lists and may remove map
        // entries, which would break iteration over them.
        List<MailData> toRemove = new ArrayList<>();
        for (List<MailData> list : mailCache.values()) {
            for (MailData mail : list) {
                if (ISerializer.isMissingItem(mail.getItemData())) {
                    toRemove.add(mail);
                }
            }
        }
        for (MailData mail : toRemove) {
            // An empty source is logged with a placeholder word.
            ISerializer.logRemovedItem(plugin, "玩家 " + mail.getPlayerName() + " 的邮件（来源礼包 " + (mail.getSource().isEmpty() ? "无" : mail.getSource()) + "）", mail.getItemData());
            removeMail(mail.getPlayerName(), mail.getId());
        }
    }

    // ==================== 内部工具 ====================

    /**
     * 异步执行数据库操作。插件禁用后退回同步执行。
     */
    private void runDbAsync(Runnable task) {
        // Bukkit's scheduler refuses tasks from a disabled plugin, so during shutdown the write
        // runs on the calling thread and still happens.
        if (plugin.isEnabled()) {
            IScheduler.runAsync(plugin, task);
        } else {
            task.run();
        }
    }

    // ==================== 公共 API ====================

    /**
     * 获取玩家邮箱中所有待领取物品
     * @param playerName 玩家名
     * @return 邮件列表（副本）
     */
    public List<MailData> getMails(String playerName) {
        if (playerName == null) return Collections.emptyList();
        List<MailData> list = mailCache.get(playerName);
        // Callers get a copy of the list, so they can iterate while the cache changes; the
        // MailData objects inside are the same ones held in the cache.
        return list == null || list.isEmpty() ? Collections.emptyList() : new ArrayList<>(list);
    }

    /**
     * 获取玩家待领取物品数量
     * @param playerName 玩家名
     * @return 数量
     */
    public int getMailCount(String playerName) {
        if (playerName == null) return 0;
        List<MailData> list = mailCache.get(playerName);
        return list == null ? 0 : list.size();
    }

    /**
     * 获取单个邮件
     * @param playerName 玩家名
     * @param mailId 邮件ID
     * @return 邮件数据，不存在返回null
     */
    public MailData getMail(String playerName, long mailId) {
        if (playerName == null) return null;
        List<MailData> list = mailCache.get(playerName);
        if (list == null) return null;
        for (MailData m : list) {
            // Linear search by id within that player's list only.
            if (m.getId() == mailId) return m;
        }
        return null;
    }

    /**
     * 邮箱是否已满
     * @param playerName 玩家名
     * @return true表示已满
     */
    public boolean isFull(String playerName) {
        int maxSize = plugin.getConfigManager().getMailboxMaxSize();
        // A maximum of zero or less means no limit; with a maximum of 10 and 10 mails, the mailbox
        // is full.
        if (maxSize <= 0) return false;
        return getMailCount(playerName) >= maxSize;
    }

    /**
     * 向玩家邮箱添加一项待领取物品
     * @param playerName 玩家名
     * @param item 物品
     * @param source 来源标识
     * @return true表示成功，false表示邮箱已满或添加失败
     */
    public boolean addMail(String playerName, ItemStack item, String source) {
        if (playerName == null || playerName.isEmpty() || item == null) return false;
        if (isFull(playerName)) return false;
        String itemData;
        try {
            // A serialization exception is logged and reported as false, and no id is used up.
            itemData = ISerializer.serializerItemStack(item);
        } catch (Exception e) {
            plugin.sendError("Failed to serialize mail item: " + e.getMessage());
            return false;
        }
        if (itemData == null || itemData.isEmpty()) return false;
        // The id is taken and the cache updated before the row is written, so counts include the
        // new mail at once.
        long mailId = idGenerator.incrementAndGet();
        String createTime = LocalDateTime.now().toString();
        // A null source is stored as an empty string in both the cache and the row.
        String safeSource = source == null ? "" : source;
        MailData mail = new MailData(mailId, playerName, itemData, safeSource, createTime);
        // 始终更新内存缓存，保证查询即时准确
        mailCache.computeIfAbsent(playerName, k -> new ArrayList<>()).add(mail);
        // 数据库异步写入（插件禁用后退回同步）
        runDbAsync(() -> {
            String sql = "INSERT INTO gift_mailbox " +
                    "(id, player_name, item_data, source, create_time) VALUES (?, ?, ?, ?, ?)";
            try (Connection conn = plugin.getDataManager().getDatabaseManager().getConnection();
                 PreparedStatement ps = conn.prepareStatement(sql)) {
                ps.setLong(1, mailId);
                ps.setString(2, playerName);
                ps.setString(3, itemData);
                ps.setString(4, safeSource);
                ps.setString(5, createTime);
                ps.executeUpdate();
            } catch (SQLException e) {
                plugin.sendError("Failed to save mail: " + e.getMessage());
                e.printStackTrace();
            }
        });
        // true is returned once the cache is updated; a failed insert is only logged.
        return true;
    }

    /**
     * 移除邮箱中的一项
     * @param playerName 玩家名
     * @param mailId 邮件ID
     */
    public void removeMail(String playerName, long mailId) {
        if (playerName == null) return;
        List<MailData> list = mailCache.get(playerName);
        if (list != null) {
            // An id not present is a no-op here, and the table delete is still queued even when
            // the player has no cached list.
            list.removeIf(m -> m.getId() == mailId);
            // Empty lists are removed, so getMailCount reports 0 and cleanup has nothing to visit.
            if (list.isEmpty()) mailCache.remove(playerName);
        }
        runDbAsync(() -> {
            String sql = "DELETE FROM gift_mailbox WHERE id=?";
            try (Connection conn = plugin.getDataManager().getDatabaseManager().getConnection();
                 PreparedStatement ps = conn.prepareStatement(sql)) {
                ps.setLong(1, mailId);
                ps.executeUpdate();
            } catch (SQLException e) {
                plugin.sendError("Failed to remove mail: " + e.getMessage());
                e.printStackTrace();
            }
        });
    }

    /**
     * 更新邮件的物品数据
     * @param mail 邮件数据
     */
    public void updateMail(MailData mail) {
        // Only the table row is written; the cache shows the change only if mail is the object
        // held there, as returned by getMail.
        if (mail == null || mail.getItemData() == null || mail.getItemData().isEmpty()) return;
        // Values are copied before scheduling, so the task writes the item data as it was at this
        // call.
        final long id = mail.getId();
        final String itemData = mail.getItemData();
        runDbAsync(() -> {
            String sql = "UPDATE gift_mailbox SET item_data=? WHERE id=?";
            try (Connection conn = plugin.getDataManager().getDatabaseManager().getConnection();
                 PreparedStatement ps = conn.prepareStatement(sql)) {
                ps.setString(1, itemData);
                ps.setLong(2, id);
                ps.executeUpdate();
            } catch (SQLException e) {
                plugin.sendError("Failed to update mail: " + e.getMessage());
                e.printStackTrace();
            }
        });
    }

    /**
     * 清空玩家邮箱
     * @param playerName 玩家名
     */
    public void clearMails(String playerName) {
        if (playerName == null) return;
        // The cache is emptied at once, while the table rows are deleted by the queued task.
        mailCache.remove(playerName);
        runDbAsync(() -> {
            String sql = "DELETE FROM gift_mailbox WHERE player_name=?";
            try (Connection conn = plugin.getDataManager().getDatabaseManager().getConnection();
                 PreparedStatement ps = conn.prepareStatement(sql)) {
                ps.setString(1, playerName);
                ps.executeUpdate();
            } catch (SQLException e) {
                plugin.sendError("Failed to clear mails: " + e.getMessage());
                e.printStackTrace();
            }
        });
    }
}
