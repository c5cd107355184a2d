/*
 * Keeps gift packs, per-player claim records, redemption codes and the set of silent players in
 * memory, loads them from SQL tables, and writes each later change back to those tables. loadData
 * empties every cache, refills them from gift_packs, player_gift_data, redemption_codes and
 * player_settings, then rewrites any pack whose stored items no longer resolve. Every mutator
 * changes the cache first on the caller's thread and then hands the SQL to runDbAsync, so reads
 * never touch the database. Pack display order is the insertion order of a synchronized
 * LinkedHashMap, rebuilt from each pack's sortOrder. Redemption codes are kept in two maps, gift
 * to codes and code to gift, and every code operation updates both.
 */
package com.caldato.giftpack.config;

import com.caldato.giftpack.GiftPack;
import com.caldato.giftpack.database.DatabaseManager;
import com.caldato.giftpack.entity.GiftPackData;
import com.caldato.giftpack.entity.PlayerGiftData;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import pers.tany.yukinoaapi.interfacepart.scheduler.IScheduler;
import pers.tany.yukinoaapi.interfacepart.serializer.ISerializer;

/**
 * 数据管理器
 * 统一管理数据库操作和内存缓存
 * 所有写操作：先更新缓存，再异步更新数据库
 */
public class DataManager {

    /**
     * Used for the enabled check in runDbAsync, as the owner of scheduled tasks, and for all log
     * and error output.
     */
    private GiftPack plugin;
    /**
     * Every database operation here opens its own connection through getConnection and closes it
     * with try-with-resources, so no connection is held between calls.
     */
    private DatabaseManager databaseManager;

    // 缓存
    private Map<String, GiftPackData> giftPackCache;
    /**
     * Player name to (gift name to record); the inner maps are ConcurrentHashMaps created on first
     * use and are never removed when they become empty.
     */
    private Map<String, Map<String, PlayerGiftData>> playerDataCache;
    /**
     * Gift name to its codes, always kept in step with codeToGiftMap; the lists are
     * CopyOnWriteArrayLists, so iterating one while another thread removes a code does not throw.
     */
    private Map<String, List<String>> redemptionCodeCache;
    // 兑换码快速索引：code -> giftName
    private Map<String, String> codeToGiftMap;
    // 静默模式玩家缓存
    private Set<String> silentPlayers;

    /**
     * Builds empty caches and the DatabaseManager only; nothing is read from the database until
     * initialize and loadData are called.
     */
    public DataManager(GiftPack plugin) {
        this.plugin = plugin;
        this.databaseManager = new DatabaseManager(plugin);
        // The LinkedHashMap keeps insertion order, which is the order packs are listed in; single
        // calls are synchronized by the wrapper, but any scan or multi-step change must lock on
        // giftPackCache itself, as createGiftPack, renameGiftPack and rebuildCacheOrder do.
        this.giftPackCache = Collections.synchronizedMap(new LinkedHashMap<>());
        this.playerDataCache = new ConcurrentHashMap<>();
        this.redemptionCodeCache = new ConcurrentHashMap<>();
        this.codeToGiftMap = new ConcurrentHashMap<>();
        // newKeySet gives a concurrent Set backed by a ConcurrentHashMap, so toggles from several
        // threads do not corrupt it.
        this.silentPlayers = ConcurrentHashMap.newKeySet();
    }

    /**
     * 初始化数据管理器
     */
    public void initialize() {
        // Delegates setup to DatabaseManager; the load methods below rely on its getConnection.
        databaseManager.initialize();
    }

    /**
     * 安全地异步执行数据库任务（插件禁用后回退到同步执行）
     */
    private void runDbAsync(Runnable task) {
        // While enabled, the task goes to the async scheduler and this call returns at once; once
        // disabled the scheduler is no longer used and the write runs on the calling thread, so
        // writes issued during shutdown still happen before the method returns.
        if (plugin.isEnabled()) {
            IScheduler.runAsync(plugin, task);
        } else {
            // Any exception thrown by the task here reaches the caller, whereas in the async
            // branch it stays on the worker thread.
            task.run();
        }
    }

    /**
     * 加载所有数据到缓存
     */
    public void loadData() {
        // 清空所有缓存（reload 时需要，防止已删除的数据残留）
        giftPackCache.clear();
        // Clearing all five caches, not just the packs, matters because packs, player records and
        // codes are keyed to each other; keeping one stale map would leave entries for packs that
        // no longer exist.
        playerDataCache.clear();
        redemptionCodeCache.clear();
        codeToGiftMap.clear();
        silentPlayers.clear();

        // Packs must be loaded before removeMissingItems runs, because that cleanup only scans
        // giftPackCache; the other three loads do not depend on each other.
        loadGiftPacks();
        loadPlayerData();
        loadRedemptionCodes();
        loadPlayerSettings();

        // 清理已失效模组/物品的占位符
        try {
            // ISerializer.isMissingItem and logRemovedItem are resolved at runtime, so an older
            // API without them throws NoSuchMethodError here; catching it lets loading finish with
            // the packs left unchanged.
            removeMissingItems();
        } catch (NoSuchMethodError e) {
            plugin.sendError("YukiNoaAPI is older than 3.5.0, items of removed mods will not be cleaned up automatically");
        }

        // The second figure is the number of distinct players, not the number of player_gift_data
        // rows.
        plugin.sendMessage("§7[§6GiftPack§7] §7Loaded " + giftPackCache.size() + " gift packs and " + playerDataCache.size() + " player records");
    }

    /**
     * 加载礼包数据
     */
    private void loadGiftPacks() {
        // Rows arrive sorted by sort_order and then rowid, so putting them into the LinkedHashMap
        // in this order gives the display order directly; packs with equal sort_order keep the
        // order in which their rows were inserted.
        String sql = "SELECT * FROM gift_packs ORDER BY sort_order ASC, rowid ASC";

        // On an SQLException mid-scan, rows read so far stay in the cache and the rest are
        // skipped; only an error is logged.
        try (Connection conn = databaseManager.getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql);
             ResultSet rs = stmt.executeQuery()) {

            // A repeated name replaces the value of the earlier row, but the LinkedHashMap keeps
            // the earlier row's position.
            while (rs.next()) {
                String name = rs.getString("name");
                GiftPackData data = new GiftPackData(
                    name,
                    rs.getString("color"),
                    rs.getString("type"),
                    rs.getString("icon"),
                    rs.getString("other_icon"),
                    rs.getBoolean("enable_message"),
                    rs.getString("message"),
                    rs.getInt("number"),
                    rs.getInt("cooling"),
                    rs.getInt("space"),
                    rs.getString("lore"),
                    rs.getString("item_list"),
                    rs.getInt("money"),
                    rs.getInt("exp"),
                    rs.getInt("level"),
                    rs.getString("expire_time")
                );
                // The constructor takes no sort order, so it is set separately; later
                // createGiftPack derives new orders from these values.
                data.setSortOrder(rs.getInt("sort_order"));
                giftPackCache.put(name, data);
            }

        } catch (SQLException e) {
            plugin.sendError("Failed to load gift packs: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * 将礼包中的已失效模组/物品占位符替换为"null"
     */
    private void removeMissingItems() {
        // Changed packs are collected first and saved after the scan, so updateGiftPack, which
        // puts into giftPackCache, never runs while the pack list is being walked.
        List<GiftPackData> changedPacks = new ArrayList<>();
        List<GiftPackData> packs;
        synchronized (giftPackCache) {
            // The snapshot is taken under the map's lock, and the slower ISerializer checks then
            // run without holding it.
            packs = new ArrayList<>(giftPackCache.values());
        }
        for (GiftPackData data : packs) {
            boolean changed = false;

            // 物品列表（各格子独立编号）
            List<String> itemList = data.getItemList();
            // Slots are checked one by one so each removal can be logged with its own position;
            // the log uses i + 1, so index 2 is reported as the third slot.
            for (int i = 0; i < itemList.size(); i++) {
                String itemData = itemList.get(i);
                // Empty strings and the exact literal "null" mark an empty slot and are skipped;
                // the match here is case-sensitive, while the icon checks below ignore case.
                if (itemData != null && !itemData.isEmpty() && !"null".equals(itemData)) {
                    if (ISerializer.isMissingItem(itemData)) {
                        ISerializer.logRemovedItem(plugin, "礼包 " + data.getName() + " 的第 " + (i + 1) + " 个物品格", itemData);
                        // The slot is blanked with the "null" marker instead of being removed, so
                        // items after it keep their slot numbers.
                        itemList.set(i, "null");
                        changed = true;
                    }
                }
            }
            if (changed) {
                // At this point changed reflects only the item list; the edited list is handed
                // back through setItemList before the icons are checked.
                data.setItemList(itemList);
            }

            // icon（可领取装饰图标）
            String icon = data.getIcon();
            // The two icons are tested the same way as item slots, and a missing icon is replaced
            // by the "null" marker rather than cleared.
            if (icon != null && !icon.isEmpty() && !"null".equalsIgnoreCase(icon)) {
                if (ISerializer.isMissingItem(icon)) {
                    ISerializer.logRemovedItem(plugin, "礼包 " + data.getName() + " 的可领取图标", icon);
                    data.setIcon("null");
                    changed = true;
                }
            }

            // otherIcon（不可领取装饰图标）
            String otherIcon = data.getOtherIcon();
            if (otherIcon != null && !otherIcon.isEmpty() && !"null".equalsIgnoreCase(otherIcon)) {
                if (ISerializer.isMissingItem(otherIcon)) {
                    ISerializer.logRemovedItem(plugin, "礼包 " + data.getName() + " 的不可领取图标", otherIcon);
                    data.setOtherIcon("null");
                    changed = true;
                }
            }

            // 有任何变更则写回数据库
            if (changed) {
                // A pack is saved once even if several of its items and icons were blanked.
                changedPacks.add(data);
            }
        }
        for (GiftPackData data : changedPacks) {
            // updateGiftPack re-puts the pack, which keeps its cache position, and issues an
            // UPDATE of every column except name and sort_order.
            updateGiftPack(data);
        }
    }

    /**
     * 加载玩家数据
     */
    private void loadPlayerData() {
        // Reads every row with no filter; the composite player and gift key is rebuilt in memory
        // below.
        String sql = "SELECT * FROM player_gift_data";

        try (Connection conn = databaseManager.getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql);
             ResultSet rs = stmt.executeQuery()) {

            while (rs.next()) {
                String playerName = rs.getString("player_name");
                String giftName = rs.getString("gift_name");
                int number = rs.getInt("receive_count");
                String coolingStr = rs.getString("cooling_time");

                LocalDateTime cooling = null;
                // "0" is the stored marker for no cooldown, as written by updatePlayerGiftData and
                // resetPlayerCooling, and it maps to a null cooling time.
                if (coolingStr != null && !coolingStr.equals("0")) {
                    try {
                        // LocalDateTime.parse accepts the ISO local date-time text that
                        // LocalDateTime.toString produces; any text it rejects is ignored, so that
                        // record is loaded with no cooldown.
                        cooling = LocalDateTime.parse(coolingStr);
                    } catch (Exception e) {
                        // ignore
                    }
                }

                PlayerGiftData data = new PlayerGiftData(playerName, giftName, number, cooling);
                // computeIfAbsent creates the player's inner map on the first row for that player;
                // a second row for the same player and gift overwrites the first.
                playerDataCache.computeIfAbsent(playerName, k -> new ConcurrentHashMap<>())
                              .put(giftName, data);
            }

        } catch (SQLException e) {
            plugin.sendError("Failed to load player data: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * 加载兑换码数据
     */
    private void loadRedemptionCodes() {
        String sql = "SELECT * FROM redemption_codes";

        try (Connection conn = databaseManager.getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql);
             ResultSet rs = stmt.executeQuery()) {

            // 先收集到临时Map
            Map<String, List<String>> loaded = new HashMap<>();
            // Codes are gathered in a plain HashMap first, so each gift's CopyOnWriteArrayList is
            // filled by one addAll instead of one copy of its array per code.
            while (rs.next()) {
                String giftName = rs.getString("gift_name");
                String code = rs.getString("code");

                loaded.computeIfAbsent(giftName, k -> new ArrayList<>()).add(code);
                // The reverse index is filled during the scan; if one code appears under two
                // gifts, it points to whichever row was read last.
                codeToGiftMap.put(code, giftName);
            }

            // 加载完成后合并到 redemptionCodeCache
            for (Map.Entry<String, List<String>> entry : loaded.entrySet()) {
                // computeIfAbsent plus addAll creates the list or appends to an existing one, so
                // merging is correct even if the cache was not empty.
                redemptionCodeCache.computeIfAbsent(entry.getKey(), k -> new CopyOnWriteArrayList<>()).addAll(entry.getValue());
            }

        } catch (SQLException e) {
            plugin.sendError("Failed to load redemption codes: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * 加载玩家设置（如静默模式）
     */
    private void loadPlayerSettings() {
        // Only rows whose setting_key is 'silent' and whose setting_value is 'true' mark a player
        // as silent; any other setting row is ignored here.
        String sql = "SELECT player_name FROM player_settings WHERE setting_key='silent' AND setting_value='true'";
        try (Connection conn = databaseManager.getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql);
             ResultSet rs = stmt.executeQuery()) {
            while (rs.next()) {
                silentPlayers.add(rs.getString("player_name"));
            }
        } catch (SQLException e) {
            plugin.sendError("Failed to load player settings: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * 检查玩家是否开启静默模式
     */
    public boolean isSilent(String playerName) {
        // Exact, case-sensitive match on the name as stored; the answer comes from memory only.
        return silentPlayers.contains(playerName);
    }

    /**
     * 切换玩家静默模式
     */
    public boolean toggleSilent(String playerName) {
        // Returns the new state: false means silent was just turned off, true means it was just
        // turned on.
        if (silentPlayers.contains(playerName)) {
            silentPlayers.remove(playerName);
            // Turning silent off deletes the setting row instead of storing 'false', which
            // loadPlayerSettings would ignore anyway.
            runDbAsync(() -> {
                String sql = "DELETE FROM player_settings WHERE player_name=? AND setting_key='silent'";
                try (Connection conn = databaseManager.getConnection();
                     PreparedStatement stmt = conn.prepareStatement(sql)) {
                    stmt.setString(1, playerName);
                    stmt.executeUpdate();
                } catch (SQLException e) {
                    plugin.sendError("Failed to update player setting: " + e.getMessage());
                    e.printStackTrace();
                }
            });
            return false;
        } else {
            silentPlayers.add(playerName);
            runDbAsync(() -> {
                // INSERT OR REPLACE is SQLite syntax; it overwrites a row that conflicts on a
                // unique key instead of failing, so enabling twice does not raise an error.
                String sql = "INSERT OR REPLACE INTO player_settings (player_name, setting_key, setting_value) VALUES (?, 'silent', 'true')";
                try (Connection conn = databaseManager.getConnection();
                     PreparedStatement stmt = conn.prepareStatement(sql)) {
                    stmt.setString(1, playerName);
                    stmt.executeUpdate();
                } catch (SQLException e) {
                    plugin.sendError("Failed to update player setting: " + e.getMessage());
                    e.printStackTrace();
                }
            });
            return true;
        }
    }

    /**
     * 获取所有礼包名
     */
    public List<String> getAllGiftPackNames() {
        // A copy of the keys in display order; changes to it do not affect the cache.
        return new ArrayList<>(giftPackCache.keySet());
    }

    /**
     * 根据名称获取礼包（直接从缓存）
     */
    public GiftPackData getGiftPack(String name) {
        // Returns the live cached object, or null; edits to it are seen by every caller but are
        // not saved until updateGiftPack is called.
        return giftPackCache.get(name);
    }

    /**
     * 判断礼包是否存在
     */
    public boolean hasGiftPack(String name) {
        return giftPackCache.containsKey(name);
    }

    /**
     * 创建礼包（自动分配排序序号）
     */
    public void createGiftPack(GiftPackData data) {
        // 自动分配排序序号
        int newSortOrder;
        // The max scan and the put happen under one lock, so two packs created at the same time
        // cannot get the same sort order.
        synchronized (giftPackCache) {
            // Starts at 0, so the first pack gets 1 and negative orders are never chosen; for
            // existing orders 1, 2 and 5 the new pack gets 6.
            int maxSortOrder = 0;
            for (GiftPackData existing : giftPackCache.values()) {
                if (existing.getSortOrder() > maxSortOrder) {
                    maxSortOrder = existing.getSortOrder();
                }
            }
            newSortOrder = maxSortOrder + 1;
            data.setSortOrder(newSortOrder);
            // 先更新缓存
            giftPackCache.put(data.getName(), data);
        }

        // 异步更新数据库
        String name = data.getName();
        // Every field is copied into a local on the calling thread, so the async INSERT writes the
        // values as they were at this call even if the object is edited before the task runs.
        String color = data.getColor();
        String type = data.getType();
        String icon = data.getIcon();
        String otherIcon = data.getOtherIcon();
        boolean enableMessage = data.isEnableMessage();
        String message = data.getMessage();
        int number = data.getNumber();
        int cooling = data.getCooling();
        int space = data.getSpace();
        String loreString = data.getLoreString();
        String itemListString = data.getItemListString();
        int money = data.getMoney();
        int exp = data.getExp();
        int level = data.getLevel();
        String expireTime = data.getExpireTime();

        runDbAsync(() -> {
            // The seventeen placeholders must match the setter indices below; sort_order is bound
            // as parameter 16 and expire_time as 17, after level.
            String sql = "INSERT INTO gift_packs (name, color, type, icon, other_icon, enable_message, message, number, cooling, space, lore, item_list, money, exp, level, sort_order, expire_time) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

            try (Connection conn = databaseManager.getConnection();
                 PreparedStatement stmt = conn.prepareStatement(sql)) {

                stmt.setString(1, name);
                stmt.setString(2, color);
                stmt.setString(3, type);
                stmt.setString(4, icon);
                stmt.setString(5, otherIcon);
                stmt.setBoolean(6, enableMessage);
                stmt.setString(7, message);
                stmt.setInt(8, number);
                stmt.setInt(9, cooling);
                stmt.setInt(10, space);
                stmt.setString(11, loreString);
                stmt.setString(12, itemListString);
                stmt.setInt(13, money);
                stmt.setInt(14, exp);
                stmt.setInt(15, level);
                stmt.setInt(16, newSortOrder);
                stmt.setString(17, expireTime);

                stmt.executeUpdate();

            } catch (SQLException e) {
                // If the INSERT fails, the pack stays in the cache until the next loadData drops
                // it.
                plugin.sendError("Failed to create gift pack: " + e.getMessage());
                e.printStackTrace();
            }
        });
    }

    /**
     * 更新礼包
     */
    public void updateGiftPack(GiftPackData data) {
        // 先更新缓存
        giftPackCache.put(data.getName(), data);

        // 异步更新数据库
        String name = data.getName();
        // Values are copied now for the same reason as in createGiftPack, because the write may
        // run later on another thread.
        String color = data.getColor();
        String type = data.getType();
        String icon = data.getIcon();
        String otherIcon = data.getOtherIcon();
        boolean enableMessage = data.isEnableMessage();
        String message = data.getMessage();
        int number = data.getNumber();
        int cooling = data.getCooling();
        int space = data.getSpace();
        String loreString = data.getLoreString();
        String itemListString = data.getItemListString();
        int money = data.getMoney();
        int exp = data.getExp();
        int level = data.getLevel();
        String expireTime = data.getExpireTime();

        runDbAsync(() -> {
            // name is only the WHERE key and sort_order is not written, so renames go through
            // renameGiftPack and order changes go through swapGiftPackOrder; an unknown name
            // updates zero rows with no error.
            String sql = "UPDATE gift_packs SET color=?, type=?, icon=?, other_icon=?, enable_message=?, message=?, number=?, cooling=?, space=?, lore=?, item_list=?, money=?, exp=?, level=?, expire_time=? WHERE name=?";

            try (Connection conn = databaseManager.getConnection();
                 PreparedStatement stmt = conn.prepareStatement(sql)) {

                stmt.setString(1, color);
                stmt.setString(2, type);
                stmt.setString(3, icon);
                stmt.setString(4, otherIcon);
                stmt.setBoolean(5, enableMessage);
                stmt.setString(6, message);
                stmt.setInt(7, number);
                stmt.setInt(8, cooling);
                stmt.setInt(9, space);
                stmt.setString(10, loreString);
                stmt.setString(11, itemListString);
                stmt.setInt(12, money);
                stmt.setInt(13, exp);
                stmt.setInt(14, level);
                stmt.setString(15, expireTime);
                // The name is bound last because it fills the WHERE placeholder, parameter 16.
                stmt.setString(16, name);

                stmt.executeUpdate();

            } catch (SQLException e) {
                plugin.sendError("Failed to update gift pack: " + e.getMessage());
                e.printStackTrace();
            }
        });
    }

    /**
     * 删除礼包及相关数据
     */
    public void deleteGiftPack(String name) {
        // 立即从缓存移除
        giftPackCache.remove(name);

        // 清理玩家数据缓存
        for (Map<String, PlayerGiftData> playerGifts : playerDataCache.values()) {
            // Every player's record for this pack is dropped; a player's inner map stays even when
            // it becomes empty.
            playerGifts.remove(name);
        }

        // 清理兑换码缓存和索引
        List<String> codes = redemptionCodeCache.remove(name);
        // remove returns null when the pack had no codes, and then there is nothing to clear from
        // the reverse index.
        if (codes != null) {
            for (String code : codes) {
                codeToGiftMap.remove(code);
            }
        }

        // The three DELETEs share one connection and run in order, pack row first; if one fails,
        // the ones after it are not run and the error is logged.
        runDbAsync(() -> {
            try (Connection conn = databaseManager.getConnection()) {
                // 删除礼包
                try (PreparedStatement stmt = conn.prepareStatement("DELETE FROM gift_packs WHERE name=?")) {
                    stmt.setString(1, name);
                    stmt.executeUpdate();
                }
                // 删除玩家数据
                try (PreparedStatement stmt = conn.prepareStatement("DELETE FROM player_gift_data WHERE gift_name=?")) {
                    stmt.setString(1, name);
                    stmt.executeUpdate();
                }
                // 删除兑换码
                try (PreparedStatement stmt = conn.prepareStatement("DELETE FROM redemption_codes WHERE gift_name=?")) {
                    stmt.setString(1, name);
                    stmt.executeUpdate();
                }
            } catch (SQLException e) {
                plugin.sendError("Failed to delete gift pack: " + e.getMessage());
                e.printStackTrace();
            }
        });
    }

    /**
     * 重命名礼包
     */
    public boolean renameGiftPack(String oldName, String newName) {
        // The existence checks and the key change run under one lock, so two renames cannot both
        // claim the same new name.
        synchronized (giftPackCache) {
            GiftPackData data = giftPackCache.get(oldName);
            // Returns false with nothing changed when the old name is unknown or the new one is
            // already in use.
            if (data == null || giftPackCache.containsKey(newName)) {
                return false;
            }

            // 更新缓存中的名称
            data.setName(newName);
            // Remove then put places the pack at the end of the LinkedHashMap, so
            // rebuildCacheOrder is needed to return it to its sortOrder position; it takes the
            // same lock again, which Java allows.
            giftPackCache.remove(oldName);
            giftPackCache.put(newName, data);
            // 重建缓存以保持顺序
            rebuildCacheOrder();
        }

        // 更新玩家数据缓存
        for (Map<String, PlayerGiftData> playerGifts : playerDataCache.values()) {
            // Each player record is moved to the new key and its own gift name is updated, so the
            // map key and the record agree.
            PlayerGiftData playerData = playerGifts.remove(oldName);
            if (playerData != null) {
                playerData.setGiftName(newName);
                playerGifts.put(newName, playerData);
            }
        }

        // 更新兑换码缓存和索引
        List<String> codes = redemptionCodeCache.remove(oldName);
        if (codes != null) {
            // The same list object moves to the new key, and every code in it is re-pointed in the
            // reverse index.
            redemptionCodeCache.put(newName, codes);
            for (String code : codes) {
                codeToGiftMap.put(code, newName);
            }
        }

        // 异步更新数据库：在事务中保持数据一致性
        runDbAsync(() -> {
            // Outer catch handles failures of getConnection and close; the inner one handles the
            // statements.
            try {
                // 外层 try-with-resources 管理 Connection 生命周期，确保异常时自动关闭连接
                try (Connection conn = databaseManager.getConnection()) {
                    // With auto-commit off, the copy, the delete and both re-links commit together
                    // or are rolled back together.
                    conn.setAutoCommit(false);
                    try {
                        // 1. 插入新名称的记录（从旧记录复制）
                        String insertSql = "INSERT INTO gift_packs (name, color, type, icon, other_icon, "
                            + "enable_message, message, number, cooling, space, lore, item_list, "
                            + "money, exp, level, sort_order, expire_time) "
                            + "SELECT ?, color, type, icon, other_icon, enable_message, message, "
                            + "number, cooling, space, lore, item_list, money, exp, level, sort_order, expire_time "
                            + "FROM gift_packs WHERE name=?";
                        // The row is copied under the new name with INSERT ... SELECT before the
                        // old one is deleted, so every column, sort_order included, carries over
                        // unchanged.
                        try (PreparedStatement stmt = conn.prepareStatement(insertSql)) {
                            stmt.setString(1, newName);
                            stmt.setString(2, oldName);
                            stmt.executeUpdate();
                        }

                        // 2. 删除旧名称的记录
                        try (PreparedStatement stmt = conn.prepareStatement(
                            "DELETE FROM gift_packs WHERE name=?")) {
                            stmt.setString(1, oldName);
                            stmt.executeUpdate();
                        }

                        // 3. 更新关联表
                        try (PreparedStatement stmt = conn.prepareStatement(
                            "UPDATE player_gift_data SET gift_name=? WHERE gift_name=?")) {
                            stmt.setString(1, newName);
                            stmt.setString(2, oldName);
                            stmt.executeUpdate();
                        }
                        try (PreparedStatement stmt = conn.prepareStatement(
                            "UPDATE redemption_codes SET gift_name=? WHERE gift_name=?")) {
                            stmt.setString(1, newName);
                            stmt.setString(2, oldName);
                            stmt.executeUpdate();
                        }

                        conn.commit();
                    } catch (SQLException e) {
                        // Rollback undoes any statements already run in this transaction.
                        conn.rollback();
                        plugin.sendError("Failed to rename gift pack in DB: " + e.getMessage());
                        e.printStackTrace();
                    } finally {
                        // Auto-commit is restored in finally, before try-with-resources closes the
                        // connection, whether the transaction committed or rolled back.
                        conn.setAutoCommit(true);
                    }
                }
                // conn 由 try-with-resources 自动关闭
            } catch (SQLException e) {
                plugin.sendError("Failed to rename gift pack: " + e.getMessage());
                e.printStackTrace();
            }
        });
        // True is returned as soon as the caches are renamed; the database change may still be
        // pending.
        return true;
    }

    /**
     * 交换两个礼包的排序
     */
    public boolean swapGiftPackOrder(String name1, String name2) {
        // If either name is unknown, nothing changes and false is returned.
        GiftPackData data1 = giftPackCache.get(name1);
        GiftPackData data2 = giftPackCache.get(name2);
        if (data1 == null || data2 == null) {
            return false;
        }

        // 交换排序值
        int order1 = data1.getSortOrder();
        // For A at 2 and B at 5, A becomes 5 and B becomes 2, and the rebuild then lists B before
        // A; passing the same name twice swaps a value with itself, so nothing moves.
        int order2 = data2.getSortOrder();
        data1.setSortOrder(order2);
        data2.setSortOrder(order1);

        // 重建缓存以保持顺序
        rebuildCacheOrder();

        // 异步更新数据库
        runDbAsync(() -> {
            // The two UPDATEs are separate statements on one connection; order2 goes to name1 and
            // order1 to name2, matching the cache.
            String sql = "UPDATE gift_packs SET sort_order=? WHERE name=?";
            try (Connection conn = databaseManager.getConnection()) {
                try (PreparedStatement stmt = conn.prepareStatement(sql)) {
                    stmt.setInt(1, order2);
                    stmt.setString(2, name1);
                    stmt.executeUpdate();
                }
                try (PreparedStatement stmt = conn.prepareStatement(sql)) {
                    stmt.setInt(1, order1);
                    stmt.setString(2, name2);
                    stmt.executeUpdate();
                }
            } catch (SQLException e) {
                plugin.sendError("Failed to swap gift pack order: " + e.getMessage());
                e.printStackTrace();
            }
        });
        return true;
    }

    /**
     * 重建缓存以保持排序顺序
     */
    private void rebuildCacheOrder() {
        // Copy, sort and refill all happen under the map's lock, so a caller that also locks never
        // sees the map half rebuilt.
        synchronized (giftPackCache) {
            List<Map.Entry<String, GiftPackData>> entries = new ArrayList<>(giftPackCache.entrySet());
            // ArrayList.sort is stable, so packs with equal sortOrder keep their current relative
            // order.
            entries.sort(Comparator.comparingInt(e -> e.getValue().getSortOrder()));
            // A LinkedHashMap cannot be reordered in place, so it is cleared and refilled from the
            // sorted copy.
            giftPackCache.clear();
            for (Map.Entry<String, GiftPackData> entry : entries) {
                giftPackCache.put(entry.getKey(), entry.getValue());
            }
        }
    }

    /**
     * 获取玩家礼包数据
     */
    public PlayerGiftData getPlayerGiftData(String playerName, String giftName) {
        // Returns null when the player has no records or none for this gift; otherwise the live
        // cached object.
        Map<String, PlayerGiftData> playerGifts = playerDataCache.get(playerName);
        if (playerGifts == null) {
            return null;
        }
        return playerGifts.get(giftName);
    }

    /**
     * 更新玩家礼包数据
     */
    public void updatePlayerGiftData(PlayerGiftData data) {
        // 先把实时引用放入缓存
        playerDataCache.computeIfAbsent(data.getPlayerName(), k -> new ConcurrentHashMap<>())
                      .put(data.getGiftName(), data);

        // 提取字段快照用于异步写入，避免竞态条件
        final String playerName = data.getPlayerName();
        final String giftName = data.getGiftName();
        final int receiveCount = data.getReceiveCount();
        // A null cooling time is stored as "0", the marker loadPlayerData turns back into null;
        // otherwise the ISO text from toString is stored.
        final String coolingTimeStr = data.getCoolingTime() == null ? "0" : data.getCoolingTime().toString();

        // 异步更新数据库（使用快照值）
        runDbAsync(() -> {
            // INSERT OR REPLACE writes a new row or replaces an existing one that conflicts on a
            // unique key, so both first claims and later claims use this one call.
            String sql = "INSERT OR REPLACE INTO player_gift_data (player_name, gift_name, receive_count, cooling_time) VALUES (?, ?, ?, ?)";

            try (Connection conn = databaseManager.getConnection();
                 PreparedStatement stmt = conn.prepareStatement(sql)) {

                stmt.setString(1, playerName);
                stmt.setString(2, giftName);
                stmt.setInt(3, receiveCount);
                stmt.setString(4, coolingTimeStr);

                stmt.executeUpdate();

            } catch (SQLException e) {
                plugin.sendError("Failed to update player gift data: " + e.getMessage());
                e.printStackTrace();
            }
        });
    }

    /**
     * 重置玩家领取次数（用*重置所有）
     */
    public void resetPlayerReceiveCount(String playerName, String giftName) {
        // "*" in either argument is a wildcard; ("*", "starter") resets "starter" for every
        // player, and ("*", "*") resets everything.
        boolean allPlayers = "*".equals(playerName);
        boolean allGifts = "*".equals(giftName);

        // 更新缓存
        updateReceiveCountCache(playerName, giftName);

        // 异步更新数据库
        runDbAsync(() -> {
            String sql;
            // The four wildcard combinations choose one of four statements; only rows that already
            // exist are changed, and no new rows are created.
            if (allPlayers && allGifts) {
                sql = "UPDATE player_gift_data SET receive_count=0";
            } else if (allPlayers) {
                sql = "UPDATE player_gift_data SET receive_count=0 WHERE gift_name=?";
            } else if (allGifts) {
                sql = "UPDATE player_gift_data SET receive_count=0 WHERE player_name=?";
            } else {
                sql = "UPDATE player_gift_data SET receive_count=0 WHERE player_name=? AND gift_name=?";
            }

            try (Connection conn = databaseManager.getConnection();
                 PreparedStatement stmt = conn.prepareStatement(sql)) {

                // Only the fully specific case binds two parameters, player first; the
                // both-wildcard case binds none.
                int paramIndex = 1;
                if (allPlayers && allGifts) {
                    // 无参数
                } else if (allPlayers) {
                    stmt.setString(paramIndex, giftName);
                } else if (allGifts) {
                    stmt.setString(paramIndex, playerName);
                } else {
                    stmt.setString(paramIndex++, playerName);
                    stmt.setString(paramIndex, giftName);
                }

                stmt.executeUpdate();

            } catch (SQLException e) {
                plugin.sendError("Failed to reset receive count: " + e.getMessage());
            }
        });
    }

    /**
     * 更新领取次数内存缓存
     */
    private void updateReceiveCountCache(String playerName, String giftName) {
        // Mirrors the SQL branches in memory; cached records that do not exist are skipped rather
        // than created.
        boolean allPlayers = "*".equals(playerName);
        boolean allGifts = "*".equals(giftName);

        if (allPlayers && allGifts) {
            // 重置所有玩家所有礼包
            for (Map<String, PlayerGiftData> playerGifts : playerDataCache.values()) {
                for (PlayerGiftData data : playerGifts.values()) {
                    data.setReceiveCount(0);
                }
            }
        } else if (allPlayers) {
            // 重置所有玩家指定礼包
            for (Map<String, PlayerGiftData> playerGifts : playerDataCache.values()) {
                PlayerGiftData data = playerGifts.get(giftName);
                if (data != null) {
                    data.setReceiveCount(0);
                }
            }
        } else if (allGifts) {
            // 重置指定玩家所有礼包
            Map<String, PlayerGiftData> playerGifts = playerDataCache.get(playerName);
            if (playerGifts != null) {
                for (PlayerGiftData data : playerGifts.values()) {
                    data.setReceiveCount(0);
                }
            }
        } else {
            // 重置指定玩家指定礼包
            Map<String, PlayerGiftData> playerGifts = playerDataCache.get(playerName);
            if (playerGifts != null) {
                PlayerGiftData data = playerGifts.get(giftName);
                if (data != null) {
                    data.setReceiveCount(0);
                }
            }
        }
    }

    /**
     * 重置玩家冷却时间（用*重置所有）
     */
    public void resetPlayerCooling(String playerName, String giftName) {
        // Same wildcard rules as resetPlayerReceiveCount; a cleared cooldown is stored as the text
        // '0', which loadPlayerData reads back as null.
        boolean allPlayers = "*".equals(playerName);
        boolean allGifts = "*".equals(giftName);

        // 更新缓存
        updateCoolingCache(playerName, giftName);

        // 异步更新数据库
        runDbAsync(() -> {
            String sql;
            if (allPlayers && allGifts) {
                // The literal '0' matches the no-cooldown marker used by updatePlayerGiftData.
                sql = "UPDATE player_gift_data SET cooling_time='0'";
            } else if (allPlayers) {
                sql = "UPDATE player_gift_data SET cooling_time='0' WHERE gift_name=?";
            } else if (allGifts) {
                sql = "UPDATE player_gift_data SET cooling_time='0' WHERE player_name=?";
            } else {
                sql = "UPDATE player_gift_data SET cooling_time='0' WHERE player_name=? AND gift_name=?";
            }

            try (Connection conn = databaseManager.getConnection();
                 PreparedStatement stmt = conn.prepareStatement(sql)) {

                int paramIndex = 1;
                if (allPlayers && allGifts) {
                    // 无参数
                } else if (allPlayers) {
                    stmt.setString(paramIndex, giftName);
                } else if (allGifts) {
                    stmt.setString(paramIndex, playerName);
                } else {
                    stmt.setString(paramIndex++, playerName);
                    stmt.setString(paramIndex, giftName);
                }

                stmt.executeUpdate();

            } catch (SQLException e) {
                plugin.sendError("Failed to reset cooling: " + e.getMessage());
            }
        });
    }

    /**
     * 更新冷却时间内存缓存
     */
    private void updateCoolingCache(String playerName, String giftName) {
        // Clears cooldowns in memory by setting them to null, the same value '0' turns into on
        // load, with the same four wildcard branches.
        boolean allPlayers = "*".equals(playerName);
        boolean allGifts = "*".equals(giftName);

        if (allPlayers && allGifts) {
            for (Map<String, PlayerGiftData> playerGifts : playerDataCache.values()) {
                for (PlayerGiftData data : playerGifts.values()) {
                    data.setCoolingTime(null);
                }
            }
        } else if (allPlayers) {
            for (Map<String, PlayerGiftData> playerGifts : playerDataCache.values()) {
                PlayerGiftData data = playerGifts.get(giftName);
                if (data != null) {
                    data.setCoolingTime(null);
                }
            }
        } else if (allGifts) {
            Map<String, PlayerGiftData> playerGifts = playerDataCache.get(playerName);
            if (playerGifts != null) {
                for (PlayerGiftData data : playerGifts.values()) {
                    data.setCoolingTime(null);
                }
            }
        } else {
            Map<String, PlayerGiftData> playerGifts = playerDataCache.get(playerName);
            if (playerGifts != null) {
                PlayerGiftData data = playerGifts.get(giftName);
                if (data != null) {
                    data.setCoolingTime(null);
                }
            }
        }
    }

    /**
     * 获取礼包的所有兑换码
     */
    public List<String> getRedemptionCodes(String giftName) {
        // Always a fresh copy, and an empty list when the gift has no codes.
        return new ArrayList<>(redemptionCodeCache.getOrDefault(giftName, new ArrayList<>()));
    }

    /**
     * 添加兑换码
     */
    public void addRedemptionCode(String giftName, String code) {
        // A code already stored under another gift is still appended here, and the reverse index
        // then points to giftName.
        redemptionCodeCache.computeIfAbsent(giftName, k -> new CopyOnWriteArrayList<>()).add(code);
        codeToGiftMap.put(code, giftName);

        runDbAsync(() -> {
            String sql = "INSERT INTO redemption_codes (gift_name, code) VALUES (?, ?)";

            try (Connection conn = databaseManager.getConnection();
                 PreparedStatement stmt = conn.prepareStatement(sql)) {

                stmt.setString(1, giftName);
                stmt.setString(2, code);
                stmt.executeUpdate();

            } catch (SQLException e) {
                plugin.sendError("Failed to add redemption code: " + e.getMessage());
                e.printStackTrace();
            }
        });
    }

    /**
     * 删除兑换码
     */
    public boolean removeRedemptionCode(String giftName, String code) {
        // 用 remove(key, value) 原子操作，防止并发下同一兑换码被重复移除
        if (!codeToGiftMap.remove(code, giftName)) {
            // The gift name must match what the index holds, so removing a code under the wrong
            // gift changes nothing and returns false.
            return false;
        }

        List<String> codes = redemptionCodeCache.get(giftName);
        if (codes != null) {
            // List.remove(Object) drops only the first match if the code was added twice.
            codes.remove(code);
        }

        runDbAsync(() -> {
            // The DELETE matches both gift and code, so the same code under another gift is
            // untouched.
            String sql = "DELETE FROM redemption_codes WHERE gift_name=? AND code=?";

            try (Connection conn = databaseManager.getConnection();
                 PreparedStatement stmt = conn.prepareStatement(sql)) {

                stmt.setString(1, giftName);
                stmt.setString(2, code);
                stmt.executeUpdate();

            } catch (SQLException e) {
                plugin.sendError("Failed to remove redemption code: " + e.getMessage());
                e.printStackTrace();
            }
        });
        return true;
    }

    /**
     * 删除礼包的所有兑换码
     */
    public void deleteAllRedemptionCodes(String giftName) {
        // Returns silently when the gift had no codes; the reverse index is cleared for each code
        // it held.
        List<String> codes = redemptionCodeCache.remove(giftName);
        if (codes != null) {
            for (String code : codes) {
                codeToGiftMap.remove(code);
            }
        }

        runDbAsync(() -> {
            String sql = "DELETE FROM redemption_codes WHERE gift_name=?";

            try (Connection conn = databaseManager.getConnection();
                 PreparedStatement stmt = conn.prepareStatement(sql)) {

                stmt.setString(1, giftName);
                stmt.executeUpdate();

            } catch (SQLException e) {
                plugin.sendError("Failed to delete redemption codes: " + e.getMessage());
                e.printStackTrace();
            }
        });
    }

    /**
     * 通过兑换码查找礼包（使用反向索引，O(1)）
     */
    public String findGiftByCode(String code) {
        // A direct lookup in the reverse index; null for an unknown code.
        return codeToGiftMap.get(code);
    }

    /**
     * 获取所有兑换码（用于列表显示）
     */
    public Map<String, List<String>> getAllRedemptionCodes() {
        // A new outer map, but its values are the live CopyOnWriteArrayLists, so a later add or
        // remove shows up in them.
        return new HashMap<>(redemptionCodeCache);
    }

    /**
     * 重新加载所有数据
     */
    public void reloadData() {
        // Same as loadData: all caches are emptied and refilled from the tables.
        loadData();
    }

    /**
     * 关闭数据管理器
     */
    public void close() {
        // Delegates shutdown to DatabaseManager; the caches are left as they are.
        databaseManager.close();
    }

    /**
     * 获取数据库管理器
     */
    public DatabaseManager getDatabaseManager() {
        // Gives other code direct access to the same DatabaseManager and its connections.
        return databaseManager;
    }
}
