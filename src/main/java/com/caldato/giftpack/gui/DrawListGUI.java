/*
 * Builds and runs a paged 54-slot chest menu that lists gift packs for one player: the top 45
 * slots hold gift icons and the bottom row holds a frame with previous/next buttons. Each instance
 * stores itself in a static map keyed by the viewer's UUID when it is built, and one shared
 * listener looks up that map on click and close events and passes them to that instance.
 * updateDisplay rebuilds the page: claimable gifts come first, then unclaimable ones, but only
 * when the no-draw setting is on. It also records which slot shows which gift, so clicks can be
 * resolved. A left click opens the detail view and a right click dispatches a give command and
 * redraws. Closing the currently registered instance removes its map entry and runs the configured
 * console commands.
 */
package com.caldato.giftpack.gui;

import com.caldato.giftpack.GiftPack;
import com.caldato.giftpack.entity.GiftPackData;
import com.caldato.giftpack.entity.PlayerGiftData;
import com.caldato.giftpack.util.MaterialCompat;
import com.caldato.giftpack.util.PermissionHelper;
import com.caldato.giftpack.util.RegionTasks;
import com.caldato.giftpack.util.TimeFormatHelper;

import java.time.DayOfWeek;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.temporal.ChronoUnit;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;

import pers.tany.yukinoaapi.interfacepart.builder.IItemBuilder;
import pers.tany.yukinoaapi.interfacepart.inventory.IInventory;
import pers.tany.yukinoaapi.interfacepart.item.IItem;
import pers.tany.yukinoaapi.interfacepart.other.IList;
import pers.tany.yukinoaapi.interfacepart.other.IRandom;
import pers.tany.yukinoaapi.interfacepart.other.IString;
import pers.tany.yukinoaapi.interfacepart.other.ITime;
import pers.tany.yukinoaapi.interfacepart.serializer.ISerializer;
import pers.tany.yukinoaapi.realizationpart.builder.ItemBuilder;
import pers.tany.yukinoaapi.realizationpart.item.GlassPaneUtil;

/**
 * 礼包列表GUI
 *
 * <p>展示所有礼包列表（分页），供玩家选择领取礼包</p>
 * <p>该类实现了 {@link InventoryHolder}，用于通过 {@link org.bukkit.inventory.Inventory#getHolder()} 统一判定本 GUI</p>
 *
 * <h3>设计说明</h3>
 * <ul>
 *   <li>使用 static ConcurrentHashMap 管理活跃 GUI（UUID -> GUI 实例），支持跨线程访问</li>
 *   <li>通过 {@code registerListener()} 统一注册 {@link Listener}，监听点击/关闭事件</li>
 *   <li>提供静态 {@code cleanup()} 方法用于插件卸载时清理资源</li>
 *   <li>通过 {@code UUID -> GUI} 映射避免点击串线</li>
 *   <li>初始化阶段完成 Inventory 创建并写入 activeGUIs</li>
 * </ul>
 */
public class DrawListGUI implements InventoryHolder {

    // ==================== 静态字段区域 ====================

    /**
     * 活跃的 GUI 映射（{@link UUID} → GUI 实例），支持跨线程访问
     */
    private static final Map<UUID, DrawListGUI> ACTIVE_GUIS = new ConcurrentHashMap<>();

    /**
     * 标记是否已完成事件监听器的注册
     */
    private static boolean registered = false;

    // ==================== 实例字段区域 ====================
    private GiftPack plugin;
    /**
     * Created in the constructor with this object as holder, so events can recognise the menu
     * through getHolder.
     */
    private Inventory inventory;
    private Player viewer;
    /**
     * Page number starting at 1, and changed only by the page buttons in handleClick.
     */
    private int currentPage;
    /**
     * Set by updateDisplay together with hasNextPage and read by handleClick, so a click on a
     * plain frame pane in a button slot does not change the page.
     */
    private boolean hasLastPage;
    private boolean hasNextPage;
    /**
     * Random per-instance tag that the close listener compares to tell this instance apart from a
     * newer one registered for the same player.
     */
    private String serial;

    /**
     * 当前页容量（固定 45）
     */
    private static final int ITEMS_PER_PAGE = 45;

    /**
     * 上一页按钮槽位
     */
    private static final int LAST_PAGE_SLOT = 45;

    /**
     * 下一页按钮槽位
     */
    private static final int NEXT_PAGE_SLOT = 53;

    /**
     * 槽位到礼包名映射
     */
    private Map<Integer, String> slotToGiftName;

    // ==================== 静态方法区域 ====================

    /**
     * 注册事件监听器（只执行一次）
     *
     * @param plugin 插件实例
     */
    public static void registerListener(GiftPack plugin) {
        // The flag makes repeated calls from every constructor register the listener only once,
        // until cleanup resets it.
        if (!registered) {
            Bukkit.getPluginManager().registerEvents(new GUIListener(), plugin);
            registered = true;
        }
    }

    /**
     * 清理所有 GUI 相关资源
     */
    public static void cleanup() {
        // Clearing the map means later events find no instance and return early. Resetting the
        // flag lets the next registerListener call register again.
        ACTIVE_GUIS.clear();
        registered = false;
    }

    // ==================== 构造方法区域 ====================

    /**
     * 创建礼包列表GUI（会初始化展示内容）
     */
    public DrawListGUI(GiftPack plugin, Player viewer, int page) {
        this.plugin = plugin;
        this.viewer = viewer;
        this.currentPage = page;
        // Random string of length 8 from IRandom, used only for identity checks on close.
        this.serial = IRandom.createRandomString(8);
        this.slotToGiftName = new HashMap<>();

        // 注册监听器
        registerListener(plugin);

        // 创建 Inventory
        String title = IString.color(plugin.getLanguageManager().getMessage("gui.draw.title"));
        // 9 × 6 = 54 slots: 0–44 show gifts and 45–53 form the button row. The inventory must
        // exist before updateDisplay runs at the end of the constructor.
        this.inventory = Bukkit.createInventory(this, 9 * 6, title);

        // 登记映射，避免多玩家同时打开时串线
        ACTIVE_GUIS.put(viewer.getUniqueId(), this);

        // 初始化界面
        this.updateDisplay();
    }

    // ==================== 公共方法区域 ====================

    /**
     * 获取当前 GUI 的序列字符串（用于区分不同打开实例）
     *
     * @return 序列字符串
     */
    public String getSerial() {
        return this.serial;
    }

    /**
     * 获取当前页码
     *
     * @return 页码（从 1 开始）
     */
    public int getPage() {
        return this.currentPage;
    }

    /**
     * 刷新整页展示
     */
    private void updateDisplay() {
        // 统一清空
        this.inventory.clear();

        // 清空槽位映射（避免翻页残留）
        this.slotToGiftName.clear();

        // 先创建边框/按钮物品
        IItemBuilder frameItem = GlassPaneUtil.getStainedGlass(4);
        // Each button type gets its own builder. frameItem is reused for several slots because
        // getItemStack is called separately for each slot.
        IItemBuilder lastPageItem = GlassPaneUtil.getStainedGlass(11);
        IItemBuilder nextPageItem = GlassPaneUtil.getStainedGlass(1);

        // 边框标题
        frameItem.setDisplayName(this.plugin.getLanguageManager().getMessage("gui.draw.frame-name"));

        // 上/下页标题
        lastPageItem.setDisplayName(this.plugin.getLanguageManager().getMessage("gui.draw.last-page"));
        nextPageItem.setDisplayName(this.plugin.getLanguageManager().getMessage("gui.draw.next-page"));

        // 边框提示
        frameItem.addLoreAll(this.plugin.getLanguageManager().getMessageList("gui.draw.frame-lore"));

        // 上/下页提示
        lastPageItem.addLoreAll(this.plugin.getLanguageManager().getMessageList("gui.draw.last-page-lore"));
        nextPageItem.addLoreAll(this.plugin.getLanguageManager().getMessageList("gui.draw.next-page-lore"));

        // 读取配置：是否展示不可领取礼包
        boolean showUnavailable = this.plugin.getConfigManager().isNoDraw();

        // ============================================================
        // 排序规则：
        // 1) 可领取（有权限 + 有剩余次数 + 无冷却）
        // 2) 不可领取（已过期/无权限/无剩余次数/有冷却）
        // 3) 如果 no-draw=false，则不可领取不展示
        // ============================================================

        // 获取所有礼包名称列表
        List<String> allGiftNames = this.plugin.getDataManager().getAllGiftPackNames();

        // 分离可领取和不可领取的礼包（按名称）
        List<String> availableGifts = new ArrayList<>();
        List<String> unavailableGifts = new ArrayList<>();

        // Sorts every known gift name into at most one of the two lists. A gift goes to the
        // unclaimable list only if showUnavailable is true.
        for (String giftName : allGiftNames) {
            GiftPackData giftPack = this.plugin.getDataManager().getGiftPack(giftName);
            // Names whose data lookup returns null are dropped entirely and never shown.
            if (giftPack == null) {
                continue;
            }

            // 过期礼包
            if (giftPack.isExpired()) {
                // Expired gifts skip the permission and count checks.
                if (showUnavailable) {
                    unavailableGifts.add(giftName);
                }

                continue;
            }

            // 检查是否有 kit 权限
            PermissionHelper.GiftPermResult perm = PermissionHelper.calculate(this.viewer, giftName);
            // Without the kit permission the gift is unclaimable whatever its counts are.
            if (!perm.hasKitPermission) {
                if (showUnavailable) {
                    unavailableGifts.add(giftName);
                }

                continue;
            }

            // 计算总可领取次数
            int maxNumber = perm.getMaxNumber(giftPack.getNumber());

            // 计算剩余可领取次数（总可领取次数 - 已领取次数）
            PlayerGiftData playerData = this.plugin.getDataManager().getPlayerGiftData(this.viewer.getName(), giftName);
            // A player with no record for this gift counts as having claimed it 0 times.
            int received = playerData != null ? playerData.getReceiveCount() : 0;
            // Clamped at zero. For example, a maximum of 3 with 5 already received gives 0 rather
            // than −2.
            int remaining = Math.max(maxNumber - received, 0);

            // 判断是否在冷却中
            int cooldownMinutes = this.calculateCooldownMinutes(this.viewer.getName(), giftName);

            // Both conditions are needed. Because cooldown minutes are rounded up, even one
            // millisecond of cooldown left makes the gift unclaimable.
            if (remaining > 0 && cooldownMinutes == 0) {
                availableGifts.add(giftName);
            } else {
                if (showUnavailable) {
                    unavailableGifts.add(giftName);
                }
            }
        }

        // 合并列表：可领取 + 不可领取
        List<String> sortedGiftNames = new ArrayList<>();
        // Claimable gifts come first. Within each group the order of getAllGiftPackNames is kept.
        sortedGiftNames.addAll(availableGifts);
        sortedGiftNames.addAll(unavailableGifts);

        // 处理上一页按钮
        if (this.currentPage > 1) {
            // A real previous button appears only from page 2 on. Page 1 shows a frame pane in
            // that slot.
            this.inventory.setItem(LAST_PAGE_SLOT, lastPageItem.getItemStack());
            this.hasLastPage = true;
        } else {
            this.inventory.setItem(LAST_PAGE_SLOT, frameItem.getItemStack());
            this.hasLastPage = false;
        }

        // 最后一行剩余槽位填充边框（复用 frameItem）
        for (int i = 46; i <= 52; i++) {
            // Slots 46–52 always hold frame panes, between the two button slots.
            this.inventory.setItem(i, frameItem.getItemStack());
        }

        // 处理下一页按钮
        int totalItems = sortedGiftNames.size();
        // A next page exists only when more gifts exist than fit up to this page. Page 1 with 46
        // gifts gives 46 > 45, so the button is shown. With exactly 45 gifts it is not.
        int maxItemsOnCurrentPage = this.currentPage * ITEMS_PER_PAGE;

        if (totalItems > maxItemsOnCurrentPage) {
            this.inventory.setItem(NEXT_PAGE_SLOT, nextPageItem.getItemStack());
            this.hasNextPage = true;
        } else {
            this.inventory.setItem(NEXT_PAGE_SLOT, frameItem.getItemStack());
            this.hasNextPage = false;
        }

        // 填充当前页的礼包
        int startIndex = (this.currentPage - 1) * ITEMS_PER_PAGE;
        // Example: page 2 with 60 gifts gives start 45 and end 60, so 15 icons go in slots 0–14.
        // If the page is past the end, start is at least the total and the loop never runs.
        int endIndex = Math.min(startIndex + ITEMS_PER_PAGE, totalItems);
        // The slot advances only when an icon is placed, so gifts skipped below leave no gaps and
        // slotToGiftName stays aligned with what is shown.
        int slot = 0;

        for (int i = startIndex; i < endIndex; i++) {
            String giftName = sortedGiftNames.get(i);
            GiftPackData giftPack = this.plugin.getDataManager().getGiftPack(giftName);

            // The gift data is read again here. If it is now null, the name is skipped for this
            // page.
            if (giftPack != null) {
                // 计算剩余可领取次数（总可领取次数 - 已领取次数）
                PermissionHelper.GiftPermResult perm = PermissionHelper.calculate(this.viewer, giftName);
                int maxNumber = perm.getMaxNumber(giftPack.getNumber());
                PlayerGiftData playerData = this.plugin.getDataManager().getPlayerGiftData(this.viewer.getName(), giftName);
                int received = playerData != null ? playerData.getReceiveCount() : 0;
                // Same remaining-count formula as in the sorting loop, shown as the {number}
                // placeholder.
                int number = Math.max(maxNumber - received, 0);

                // 获取冷却时间
                int cooldownMinutes = this.calculateCooldownMinutes(this.viewer.getName(), giftName);
                // The cooldown in minutes is turned into text by ITime.getDay, then formatted
                // again in createGiftItem.
                String timeStr = ITime.getDay(cooldownMinutes);

                // 判断是否可领取
                boolean available = availableGifts.contains(giftName);

                // 创建物品
                IItemBuilder itemBuilder = this.createGiftItem(giftPack, available, number, timeStr);

                // The slot map entry added next is what handleClick uses to resolve a click on
                // this icon.
                this.inventory.setItem(slot, itemBuilder.getItemStack());

                // 记录槽位到礼包名的映射
                this.slotToGiftName.put(slot, giftName);

                slot++;
            }
        }
    }

    /**
     * 计算礼包的冷却时间（分钟）
     *
     * @param playerName 玩家名字
     * @param giftName   礼包名字
     * @return 冷却时间（分钟）
     */
    private int calculateCooldownMinutes(String playerName, String giftName) {
        // Without a stored cooling time, the duration is measured from now to now, which gives
        // zero.
        LocalDateTime nowTime = LocalDateTime.now();

        // 从数据管理器获取冷却时间
        PlayerGiftData playerData = this.plugin.getDataManager().getPlayerGiftData(playerName, giftName);
        LocalDateTime coolingTime = null;
        if (playerData != null && playerData.getCoolingTime() != null) {
            coolingTime = playerData.getCoolingTime();
        }

        // 计算剩余冷却时间
        Duration duration = Duration.between(nowTime, coolingTime == null ? nowTime : coolingTime);

        // 向上取整分钟，避免出现“剩余 1 秒但显示 00:00”的情况
        long millis = duration.toMillis();
        // A cooling time in the past or exactly now means no cooldown.
        if (millis <= 0) {
            return 0;
        }

        // Ceiling division in whole minutes. 61,000 ms gives (61,000 + 59,999) / 60,000 = 2, and 1
        // ms gives 1.
        long minutes = (millis + 60_000 - 1) / 60_000;

        // 兜底：避免极端情况下 long -> int 溢出（理论上不会，但写法更稳）
        return (int) Math.min(Integer.MAX_VALUE, minutes);
    }

    /**
     * 计算下次刷新的时间信息（按天/小时/分钟）
     *
     * @param giftPack 礼包数据
     * @return 包含时间信息的Map，key为type（刷新类型），refresh_time（刷新时间），days（天数），hours（小时数），minutes（分钟数）
     */
    private Map<String, String> calculateRefreshInfo(GiftPackData giftPack) {
        // Keys are filled only for the timed types. Normal or unknown types get just "type".
        Map<String, String> info = new HashMap<>();

        // 记录类型
        String type = giftPack.getType();
        // The comparison ignores case, so "Normal" also returns early.
        if ("normal".equalsIgnoreCase(type)) {
            info.put("type", "normal");

            return info;
        }

        LocalDateTime now = LocalDateTime.now();
        // The daily hour and minute from the config are used as the refresh time for daily, weekly
        // and monthly types alike.
        LocalTime refreshTime = LocalTime.of(
                this.plugin.getConfigManager().getDailyHour(),
                this.plugin.getConfigManager().getDailyMinute()
        );

        // Stored in lower case so the exact comparisons in createGiftItem match.
        info.put("type", type.toLowerCase());
        // Zero-padded. For example, hour 7 and minute 5 become "07:05".
        info.put("refresh_time", String.format("%02d:%02d", refreshTime.getHour(), refreshTime.getMinute()));

        // 计算下次刷新时间
        switch (type.toLowerCase()) {
            case "daily":
                // 每天刷新
                LocalDateTime todayRefresh = LocalDateTime.of(now.toLocalDate(), refreshTime);
                // Once today's refresh moment has passed, the next one is tomorrow. Exactly at the
                // moment, it stays today with 0 minutes left.
                if (now.isAfter(todayRefresh)) {
                    todayRefresh = todayRefresh.plusDays(1);
                }

                // Whole minutes, truncated. 1505 minutes split into 1 day (1505 / 1440), 1 hour
                // (65 / 60) and 5 minutes (1505 % 60).
                long minutesToDaily = ChronoUnit.MINUTES.between(now, todayRefresh);

                info.put("days", String.valueOf(minutesToDaily / (24 * 60)));
                info.put("hours", String.valueOf((minutesToDaily % (24 * 60)) / 60));
                info.put("minutes", String.valueOf(minutesToDaily % 60));

                break;
            case "weekly":
                // 每周一刷新
                LocalDateTime weekRefresh = LocalDateTime.of(now.toLocalDate(), refreshTime);
                // Today's time is kept only on a Monday before the refresh moment. Otherwise the
                // target is the next Monday strictly after today, at the refresh time.
                if (now.getDayOfWeek() != DayOfWeek.MONDAY || now.isAfter(weekRefresh)) {
                    weekRefresh = now.with(TemporalAdjusters.next(DayOfWeek.MONDAY)).with(refreshTime);
                }

                long minutesToWeekly = ChronoUnit.MINUTES.between(now, weekRefresh);

                info.put("days", String.valueOf(minutesToWeekly / (24 * 60)));
                info.put("hours", String.valueOf((minutesToWeekly % (24 * 60)) / 60));
                info.put("minutes", String.valueOf(minutesToWeekly % 60));

                break;
            case "monthly":
                // 每月末刷新
                LocalDateTime monthRefresh = now.with(TemporalAdjusters.lastDayOfMonth()).with(refreshTime);
                if (now.isAfter(monthRefresh)) {
                    monthRefresh = now.plusMonths(1).with(TemporalAdjusters.lastDayOfMonth()).with(refreshTime);
                }

                long minutesToMonthly = ChronoUnit.MINUTES.between(now, monthRefresh);

                info.put("days", String.valueOf(minutesToMonthly / (24 * 60)));
                info.put("hours", String.valueOf((minutesToMonthly % (24 * 60)) / 60));
                info.put("minutes", String.valueOf(minutesToMonthly % 60));

                break;
            // Unknown types overwrite the "type" stored earlier with "normal", so no refresh lines
            // are added for them.
            default:
                // 无刷新机制
                info.put("type", "normal");

                return info;
        }

        return info;
    }

    /**
     * 创建礼包物品
     *
     * @param giftPack  礼包数据
     * @param available 是否可领取
     * @param number    可领取次数
     * @param timeStr   剩余时间
     * @return 物品构建器
     */
    private IItemBuilder createGiftItem(GiftPackData giftPack, boolean available, int number, String timeStr) {
        // 准备Lore
        List<String> lore = new ArrayList<>(giftPack.getLore());

        // 添加统计信息
        lore.addAll(this.plugin.getLanguageManager().getMessageList("gui.draw.lore"));

        // 替换 lore 中的占位符（统一大括号格式）
        Map<String, String> placeholders = new HashMap<>();
        // Each key is matched in the lore as "{key}". number is the remaining claim count passed
        // in by updateDisplay.
        placeholders.put("number", String.valueOf(number));
        placeholders.put("time", TimeFormatHelper.formatCooldown(timeStr));
        placeholders.put("money", String.valueOf(giftPack.getMoney()));
        placeholders.put("exp", String.valueOf(giftPack.getExp()));
        placeholders.put("level", String.valueOf(giftPack.getLevel()));

        // Each pass replaces one placeholder across every lore line and assigns the returned list
        // back to lore.
        for (Map.Entry<String, String> entry : placeholders.entrySet()) {
            String key = "{" + entry.getKey() + "}";
            lore = IList.listReplace(lore, key, entry.getValue());
        }

        // ========== 添加刷新时间提示 ==========
        Map<String, String> refreshInfo = this.calculateRefreshInfo(giftPack);
        // Refresh lines are added only for daily, weekly or monthly gifts, after a blank separator
        // line.
        if (!"normal".equals(refreshInfo.get("type"))) {
            lore.add("");

            String refreshType = refreshInfo.get("type");
            Map<String, String> refreshPlaceholders = new HashMap<>();
            refreshPlaceholders.put("time", refreshInfo.get("refresh_time"));
            refreshPlaceholders.put("days", refreshInfo.get("days"));
            refreshPlaceholders.put("hours", refreshInfo.get("hours"));
            refreshPlaceholders.put("minutes", refreshInfo.get("minutes"));

            // The message key is chosen by type. The countdown line below is added for all three
            // types.
            if ("daily".equals(refreshType)) {
                lore.add(this.plugin.getLanguageManager().getMessage("gui.draw.refresh-daily", refreshPlaceholders));
            } else if ("weekly".equals(refreshType)) {
                lore.add(this.plugin.getLanguageManager().getMessage("gui.draw.refresh-weekly", refreshPlaceholders));
            } else if ("monthly".equals(refreshType)) {
                lore.add(this.plugin.getLanguageManager().getMessage("gui.draw.refresh-monthly", refreshPlaceholders));
            }

            lore.add(this.plugin.getLanguageManager().getMessage("gui.draw.refresh-countdown", refreshPlaceholders));
        }

        // 其他设置
        IItemBuilder itemBuilder;
        if (available) {
            // A missing icon, or the text "null" in any case, means no custom icon.
            ItemStack iconItem = (giftPack.getIcon() != null && !giftPack.getIcon().equalsIgnoreCase("null")) ? ISerializer.deserializeItemStack(giftPack.getIcon()) : null;

            // If deserialising gives an empty item, the fallback material is used instead.
            if (!IItem.isEmpty(iconItem)) {
                itemBuilder = new ItemBuilder(iconItem);
            } else {
                itemBuilder = new ItemBuilder(MaterialCompat.CHEST_MINECART);
            }

            // Only claimable gifts get the extra "available" lore lines.
            lore.addAll(this.plugin.getLanguageManager().getMessageList("gui.draw.available"));
        } else {
            ItemStack otherIconItem = (giftPack.getOtherIcon() != null && !giftPack.getOtherIcon().equalsIgnoreCase("null")) ? ISerializer.deserializeItemStack(giftPack.getOtherIcon()) : null;

            if (!IItem.isEmpty(otherIconItem)) {
                itemBuilder = new ItemBuilder(otherIconItem);
            } else {
                // Unclaimable gifts without their own icon fall back to a material given by name.
                itemBuilder = new ItemBuilder("MINECART");
            }
        }

        // 设置名称
        itemBuilder.setDisplayName(giftPack.getColor() + giftPack.getName());

        // 设置Lore
        itemBuilder.setLore(lore);

        return itemBuilder;
    }

    /**
     * 获取库存对象（实现 {@link InventoryHolder} 接口用）
     * <p>外部可通过 {@link org.bukkit.inventory.Inventory#getHolder()} 进行判定</p>
     *
     * @return 背包
     */
    public Inventory getInventory() {
        return this.inventory;
    }

    /**
     * 处理库存点击事件（内部方法，由 {@link GUIListener} 调用）
     *
     * @param event 点击事件对象
     */
    private void handleClick(InventoryClickEvent event) {
        // 默认禁止拿取/移动
        event.setCancelled(true);

        // 仅处理“本 GUI 的顶部库存”点击
        if (event.getClickedInventory() == null || !(event.getClickedInventory().getHolder() instanceof DrawListGUI)) {
            // The click was already cancelled above, so clicks in the player's own inventory are
            // blocked too, but they go no further.
            return;
        }

        // 某些情况下点击到空槽位，直接忽略
        if (IItem.isEmpty(event.getCurrentItem())) {
            // Empty slots are ignored. Both button slots always hold a pane, so they pass this
            // check.
            return;
        }

        // 识别点击的是哪个槽位（使用 rawSlot 更直观）
        int rawSlot = event.getRawSlot();

        // 处理上一页按钮
        if (rawSlot == LAST_PAGE_SLOT && this.hasLastPage) {
            // When hasLastPage is false the slot holds a frame pane. The click then falls through
            // and matches nothing, because the gift check needs a slot below 45.
            this.currentPage--;

            // Redraws in place into the same inventory, so the player does not reopen anything.
            this.updateDisplay();

            return;
        }

        // 处理下一页按钮
        if (rawSlot == NEXT_PAGE_SLOT && this.hasNextPage) {
            this.currentPage++;

            this.updateDisplay();

            return;
        }

        // 顶部库存中的礼包槽位
        if (rawSlot < LAST_PAGE_SLOT && this.slotToGiftName.containsKey(rawSlot)) {
            // Only slots filled by the current page have entries, because the map is cleared on
            // every redraw.
            String giftName = this.slotToGiftName.get(rawSlot);

            // 左键点击 - 进入 ShowGUI
            if (event.getClick() == ClickType.LEFT || event.getClick() == ClickType.SHIFT_LEFT) {
                // Opening another inventory closes this one, which runs the close handling below
                // for this instance.
                IInventory.openInventory(new ShowGUI(this.plugin, this.viewer, giftName, this.currentPage), this.viewer);
            }
            // 右键点击 - 直接领取（通过指令）
            else if (event.getClick() == ClickType.RIGHT || event.getClick() == ClickType.SHIFT_RIGHT) {
                // 执行领取
                this.plugin.getServer().dispatchCommand(this.viewer, "gp give " + giftName);

                // 刷新显示
                this.updateDisplay();
            }
        }
    }

    /**
     * 处理库存关闭事件（内部方法，由 {@link GUIListener} 调用）
     *
     * @param event 关闭事件对象
     */
    private void handleClose(InventoryCloseEvent event) {
        // 关闭时执行配置中的命令
        List<String> commands = this.plugin.getConfigManager().getDrawCloseCommands();
        // A null or empty command list means nothing runs on close.
        if (commands != null && !commands.isEmpty()) {
            // Each command has {player} replaced with the viewer's name and runs as a console
            // command through RegionTasks.
            for (String command : commands) {
                // 替换玩家占位符
                String finalCommand = command.replace("{player}", this.viewer.getName());

                // 执行命令
                RegionTasks.consoleCommand(this.plugin, finalCommand);
            }
        }
    }

    // ==================== 内部类区域 ====================

    /**
     * 统一事件监听器，处理所有礼包列表GUI的点击和关闭事件
     */
    private static class GUIListener implements Listener {

        /**
         * 处理库存点击事件
         *
         * @param event 点击事件
         */
        @EventHandler
        public void onInventoryClick(InventoryClickEvent event) {
            // 只处理玩家的点击事件
            if (!(event.getWhoClicked() instanceof Player)) {
                // Only players can own an entry in ACTIVE_GUIS.
                return;
            }

            Player player = (Player) event.getWhoClicked();

            // 优先使用映射中的唯一实例，避免多玩家同时打开时串线
            DrawListGUI activeGUI = ACTIVE_GUIS.get(player.getUniqueId());

            // 只处理本 GUI
            if (activeGUI == null) {
                // Players without a registered instance are not using this menu.
                return;
            }

            // 同时兼容 top/clicked 两种写法
            if (!(event.getInventory().getHolder() instanceof DrawListGUI)
                    && (event.getClickedInventory() == null || !(event.getClickedInventory().getHolder() instanceof DrawListGUI))) {
                // Carries on when either the top inventory or the clicked inventory belongs to
                // this menu. handleClick then cancels the click before it checks the clicked
                // inventory itself.
                return;
            }

            // 分发点击事件到对应的DrawListGUI实例
            activeGUI.handleClick(event);
        }

        /**
         * 处理库存关闭事件
         *
         * @param event 关闭事件
         */
        @EventHandler
        public void onInventoryClose(InventoryCloseEvent event) {
            // 只处理玩家的关闭事件
            if (!(event.getPlayer() instanceof Player)) {
                return;
            }

            // Close events for other inventories are ignored before the map is read.
            if (!(event.getInventory().getHolder() instanceof DrawListGUI)) {
                return;
            }

            Player player = (Player) event.getPlayer();

            // 通过映射拿当前玩家正在打开的实例（防止关闭旧 GUI 时误清理）
            DrawListGUI activeGUI = ACTIVE_GUIS.get(player.getUniqueId());

            // 没有记录则不是本 GUI 的关闭事件
            if (activeGUI == null) {
                // With no map entry, cleanup has already run or the entry was removed earlier.
                return;
            }

            // 关闭的 Inventory 所属实例必须与当前登记实例一致
            DrawListGUI holderGUI = (DrawListGUI) event.getInventory().getHolder();

            // When a new DrawListGUI for the same player is built, it replaces the map entry
            // first, so closing the old one fails this serial check. The newer instance then stays
            // registered and the old close runs no commands.
            if (holderGUI.getSerial().equals(activeGUI.getSerial())) {
                // 从映射中移除
                ACTIVE_GUIS.remove(player.getUniqueId());

                // 分发关闭事件到对应的DrawListGUI实例
                activeGUI.handleClose(event);
            }
        }
    }
}
