/*
 * Builds a paged 54-slot chest menu that lists every gift pack from the data manager, 45 per page,
 * with frame panes along the bottom row and previous/next buttons in its two corner slots. Each
 * instance records which slot shows which pack name. A static per-player map ties each player to
 * their latest instance, so one shared listener can route clicks and closes to it. A click turns
 * the page, opens the edit GUI for a pack, or on a drop key swaps the pack with the one before it
 * through the data manager and then redraws.
 */
package com.caldato.giftpack.gui;

import com.caldato.giftpack.GiftPack;
import com.caldato.giftpack.entity.GiftPackData;
import com.caldato.giftpack.util.MaterialCompat;
import com.caldato.giftpack.util.TimeFormatHelper;

import java.time.LocalDateTime;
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
import pers.tany.yukinoaapi.interfacepart.other.IRandom;
import pers.tany.yukinoaapi.interfacepart.other.IString;
import pers.tany.yukinoaapi.interfacepart.other.ITime;
import pers.tany.yukinoaapi.interfacepart.serializer.ISerializer;
import pers.tany.yukinoaapi.realizationpart.builder.ItemBuilder;
import pers.tany.yukinoaapi.realizationpart.item.GlassPaneUtil;

/**
 * 设置列表 GUI
 *
 * 6行菜单：前45格显示礼包，最后一行有翻页控件
 *
 */
public class SettingListGUI implements InventoryHolder {

    /**
     * Keyed by player UUID, so opening a new list for the same player replaces the earlier entry;
     * the close handler removes an entry only when the closed inventory's serial matches it.
     */
    private static final Map<UUID, SettingListGUI> ACTIVE_GUIS = new ConcurrentHashMap<>();
    /**
     * Keeps the single shared listener from being registered more than once; cleanup resets it, so
     * the next constructor registers again.
     */
    private static boolean registered = false;

    private GiftPack plugin;
    private Inventory inventory;
    private Player viewer;
    /**
     * 1-based page number; updateDisplay clamps it into the range 1 to totalPages before drawing.
     */
    private int currentPage;
    /**
     * Set by updateDisplay together with the corner button, so handleClick only turns the page
     * when slot 45 really shows a previous-page button rather than a frame pane.
     */
    private boolean hasLastPage;
    private boolean hasNextPage;
    /**
     * Random 8-character tag that lets the close listener tell this instance apart from a newer
     * list opened by the same player.
     */
    private String serial;

    /**
     * The first five rows, slots 0 to 44, hold packs.
     */
    private static final int ITEMS_PER_PAGE = 45;

    /**
     * Slots 45 and 53 are the first and last slots of the sixth row.
     */
    private static final int LAST_PAGE_SLOT = 45;
    private static final int NEXT_PAGE_SLOT = 53;

    // 礼包槽位到名称的映射
    private Map<Integer, String> slotToGiftName;

    /**
     * 注册事件监听器
     */
    public static void registerListener(GiftPack plugin) {
        if (!registered) {
            Bukkit.getPluginManager().registerEvents(new GUIListener(), plugin);
            registered = true;
        }
    }

    /**
     * 清理所有 GUI 缓存
     */
    public static void cleanup() {
        // After this, events from menus that are still open find no map entry and are ignored
        // until a new GUI is created.
        ACTIVE_GUIS.clear();
        registered = false;
    }

    /**
     * 创建设置列表 GUI
     * @param plugin 插件实例
     * @param viewer 查看者
     * @param page 页码
     */
    public SettingListGUI(GiftPack plugin, Player viewer, int page) {
        this.plugin = plugin;
        this.viewer = viewer;
        this.currentPage = page;
        this.serial = IRandom.createRandomString(8);
        this.slotToGiftName = new HashMap<>();

        registerListener(plugin);

        // 创建物品栏
        String title = IString.color(plugin.getLanguageManager().getMessage("gui.setting.title"));
        // Passing this object as the holder is how the listener recognises the inventory, through
        // getHolder() instanceof SettingListGUI.
        this.inventory = Bukkit.createInventory(this, 54, title);

        // From here on, clicks by this player are routed to this instance instead of any older
        // list.
        ACTIVE_GUIS.put(viewer.getUniqueId(), this);
        // Draws the first page and clamps an out-of-range page argument, so a caller may pass any
        // int.
        updateDisplay();
    }

    /**
     * 获取序列号
     */
    public String getSerial() {
        return serial;
    }

    /**
     * 获取当前页码
     */
    public int getPage() {
        return currentPage;
    }

    /**
     * 更新显示
     */
    private void updateDisplay() {
        // Both are wiped so that packs from the previous page cannot stay visible or clickable
        // after a page change or reorder.
        inventory.clear();
        slotToGiftName.clear();

        // 创建边框物品（复用）
        IItemBuilder frameItem = GlassPaneUtil.getStainedGlass(14); // 红色
        IItemBuilder lastPageItem = GlassPaneUtil.getStainedGlass(11); // 蓝色
        IItemBuilder nextPageItem = GlassPaneUtil.getStainedGlass(1); // 橙色

        // 设置边框名称和描述
        frameItem.setDisplayName(plugin.getLanguageManager().getMessage("gui.setting.frame-name"));
        lastPageItem.setDisplayName(plugin.getLanguageManager().getMessage("gui.setting.last-page"));
        nextPageItem.setDisplayName(plugin.getLanguageManager().getMessage("gui.setting.next-page"));

        // 添加描述
        frameItem.addLoreAll(plugin.getLanguageManager().getMessageList("gui.setting.frame-lore"));
        lastPageItem.addLoreAll(plugin.getLanguageManager().getMessageList("gui.setting.last-page-lore"));
        nextPageItem.addLoreAll(plugin.getLanguageManager().getMessageList("gui.setting.next-page-lore"));

        // 所有礼包
        List<String> giftNames = plugin.getDataManager().getAllGiftPackNames();

        // 计算分页
        int totalItems = giftNames.size();
        // Ceiling division with a floor of one page: 0 packs gives 1 page, 45 gives 1, and 46
        // gives 2.
        int totalPages = Math.max(1, (int) Math.ceil(totalItems / (double) ITEMS_PER_PAGE));

        // 确保当前页在有效范围内
        if (currentPage > totalPages) {
            // Covers a list that shrank while it was away, for example page 3 with only 50 packs
            // becomes page 2.
            currentPage = totalPages;
        }
        if (currentPage < 1) {
            currentPage = 1;
        }

        // 设置最后一行
        // 上一页按钮
        if (currentPage > 1) {
            // The corner shows a button only when an earlier page exists; otherwise it shows a
            // plain frame pane and the flag is cleared.
            inventory.setItem(LAST_PAGE_SLOT, lastPageItem.getItemStack());
            hasLastPage = true;
        } else {
            inventory.setItem(LAST_PAGE_SLOT, frameItem.getItemStack());
            hasLastPage = false;
        }

        // 中间位置填充边框
        for (int i = LAST_PAGE_SLOT + 1; i <= LAST_PAGE_SLOT + 7; i++) {
            // Fills slots 46 to 52 between the two corner slots.
            inventory.setItem(i, frameItem.getItemStack());
        }

        // 下一页按钮
        if (currentPage < totalPages) {
            inventory.setItem(NEXT_PAGE_SLOT, nextPageItem.getItemStack());
            hasNextPage = true;
        } else {
            inventory.setItem(NEXT_PAGE_SLOT, frameItem.getItemStack());
            hasNextPage = false;
        }

        // 显示当前页的礼包
        int startIndex = (currentPage - 1) * ITEMS_PER_PAGE;
        // For 100 packs, page 2 covers indices 45 to 89 and page 3 covers 90 to 99, which leaves
        // slots 10 to 44 empty.
        int endIndex = Math.min(startIndex + ITEMS_PER_PAGE, totalItems);

        // The slot only advances for packs that still resolve, so a missing pack leaves no gap;
        // the slot-to-name map keeps later clicks pointing at the right pack.
        int slot = 0;
        for (int i = startIndex; i < endIndex; i++) {
            String giftName = giftNames.get(i);
            GiftPackData giftPack = plugin.getDataManager().getGiftPack(giftName);

            if (giftPack != null) {
                IItemBuilder itemBuilder = createGiftItem(giftPack);
                inventory.setItem(slot, itemBuilder.getItemStack());
                slotToGiftName.put(slot, giftName);
                slot++;
            }
        }
    }

    /**
     * 创建礼包物品展示
     * @param giftPack 礼包数据
     * @return 物品建造器
     */
    private IItemBuilder createGiftItem(GiftPackData giftPack) {
        // 获取图标
        ItemStack iconItem = null;
        // A null icon and the literal string "null" both count as no icon.
        if (giftPack.getIcon() != null && !giftPack.getIcon().equalsIgnoreCase("null")) {
            iconItem = ISerializer.deserializeItemStack(giftPack.getIcon());
        }

        // 如果没有图标，使用箱子矿车作为默认占位符
        IItemBuilder itemBuilder;
        // An icon string that deserializes to an empty item also falls back to the minecart.
        if (!IItem.isEmpty(iconItem)) {
            itemBuilder = new ItemBuilder(iconItem);
        } else {
            itemBuilder = new ItemBuilder(MaterialCompat.CHEST_MINECART);
        }

        // 设置显示名称（使用彩色名称）
        itemBuilder.setDisplayName(giftPack.getColor() + giftPack.getName());

        // 构建 Lore
        List<String> lore = new ArrayList<>();

        // 是否自定义了材质
        boolean hasIcon = giftPack.getIcon() != null && !giftPack.getIcon().equalsIgnoreCase("null");
        // The second icon is only reported in the lore; the displayed item is always built from
        // getIcon().
        boolean hasOther = giftPack.getOtherIcon() != null && !giftPack.getOtherIcon().equalsIgnoreCase("null");

        if (hasIcon && hasOther) {
            lore.add("§2自定义材质: §a全设置");
        } else if (hasIcon) {
            lore.add("§2自定义材质: §a仅可领取时材质");
        } else if (hasOther) {
            lore.add("§2自定义材质: §a仅不可领取时材质");
        } else {
            lore.add("§2自定义材质: §c无");
        }

        // 礼包类型
        String type = giftPack.getType();
        Map<String, String> typePlaceholders = new HashMap<>();
        typePlaceholders.put("type", type);
        // A type other than these four adds no type line to the lore.
        if ("normal".equalsIgnoreCase(type)) {
            lore.add(plugin.getLanguageManager().getMessage("gui.setting.type-normal", typePlaceholders));
        } else if ("daily".equalsIgnoreCase(type)) {
            lore.add(plugin.getLanguageManager().getMessage("gui.setting.type-daily", typePlaceholders));
        } else if ("weekly".equalsIgnoreCase(type)) {
            lore.add(plugin.getLanguageManager().getMessage("gui.setting.type-weekly", typePlaceholders));
        } else if ("monthly".equalsIgnoreCase(type)) {
            lore.add(plugin.getLanguageManager().getMessage("gui.setting.type-monthly", typePlaceholders));
        }

        // 到期时间
        LocalDateTime expireDateTime = giftPack.getExpireDateTime();
        if (expireDateTime != null) {
            boolean expired = giftPack.isExpired();
            // LocalDateTime.toString() separates date and time with 'T'; replacing it with a space
            // gives a more readable string.
            String expireStr = expireDateTime.toString().replace("T", " ");
            if (expired) {
                lore.add(plugin.getLanguageManager().getMessage("gui.setting.expire-expired", "date", expireStr));
            } else {
                lore.add(plugin.getLanguageManager().getMessage("gui.setting.expire-active", "date", expireStr));
            }
        } else {
            lore.add(plugin.getLanguageManager().getMessage("gui.setting.expire-none"));
        }

        // 是否提示领取
        if (giftPack.isEnableMessage()) {
            lore.add(plugin.getLanguageManager().getMessage("gui.setting.message-enabled"));
            // 显示自定义消息（如果有）
            if (giftPack.getMessage() != null && !giftPack.getMessage().equalsIgnoreCase("null")) {
                Map<String, String> msgPlaceholders = new HashMap<>();
                msgPlaceholders.put("message", IString.color(giftPack.getMessage()));
                lore.add(plugin.getLanguageManager().getMessage("gui.setting.custom-message", msgPlaceholders));
            } else {
                lore.add(plugin.getLanguageManager().getMessage("gui.setting.no-custom-message"));
            }
        } else {
            lore.add(plugin.getLanguageManager().getMessage("gui.setting.message-disabled"));
        }

        // 礼包信息
        Map<String, String> infoPlaceholders = new HashMap<>();
        // A single placeholder map feeds all five info lines, and each message key picks the
        // placeholder it needs.
        infoPlaceholders.put("number", String.valueOf(giftPack.getNumber()));
        String time = ITime.getDay(giftPack.getCooling());
        infoPlaceholders.put("cooling", TimeFormatHelper.formatCooldown(time));
        infoPlaceholders.put("money", String.valueOf(giftPack.getMoney()));
        infoPlaceholders.put("exp", String.valueOf(giftPack.getExp()));
        infoPlaceholders.put("level", String.valueOf(giftPack.getLevel()));
        lore.add(plugin.getLanguageManager().getMessage("gui.setting.max-number", infoPlaceholders));
        lore.add(plugin.getLanguageManager().getMessage("gui.setting.cooling-time", infoPlaceholders));
        // Empty lore strings act as visual separators between groups.
        lore.add("");
        lore.add(plugin.getLanguageManager().getMessage("gui.setting.money-reward", infoPlaceholders));
        lore.add(plugin.getLanguageManager().getMessage("gui.setting.exp-reward", infoPlaceholders));
        lore.add(plugin.getLanguageManager().getMessage("gui.setting.level-reward", infoPlaceholders));

        // 自定义 Lore
        if (!giftPack.getLore().isEmpty()) {
            // The extra separator is added only when the pack has custom lore, which avoids two
            // blank lines in a row.
            lore.add("");
            lore.addAll(giftPack.getLore());
        }

        // 编辑提示
        lore.add("");
        lore.add(plugin.getLanguageManager().getMessage("gui.setting.click-to-edit"));
        lore.add(plugin.getLanguageManager().getMessage("gui.setting.drop-to-sort"));

        itemBuilder.setLore(lore);
        return itemBuilder;
    }

    @Override
    public Inventory getInventory() {
        return inventory;
    }

    /**
     * 内部事件监听器
     */
    private static class GUIListener implements Listener {

        @EventHandler
        public void onInventoryClick(InventoryClickEvent event) {
            // Only players can have a list open, so clicks by other entities are ignored.
            if (!(event.getWhoClicked() instanceof Player)) return;
            Player player = (Player) event.getWhoClicked();

            // Players with no registered list are skipped before any inventory checks are made.
            SettingListGUI gui = ACTIVE_GUIS.get(player.getUniqueId());
            if (gui == null) return;

            // 只处理 SettingListGUI 自己的物品栏
            if (!(event.getInventory().getHolder() instanceof SettingListGUI) &&
                (event.getClickedInventory() == null || !(event.getClickedInventory().getHolder() instanceof SettingListGUI))) {
                // The event passes if either the top inventory or the clicked inventory is held by
                // a SettingListGUI, so clicks in the player's own inventory while the list is open
                // still reach handleClick.
                return;
            }

            gui.handleClick(event);
        }

        @EventHandler
        public void onInventoryClose(InventoryCloseEvent event) {
            if (!(event.getPlayer() instanceof Player)) return;

            // Closing any other kind of inventory leaves the map untouched.
            if (!(event.getInventory().getHolder() instanceof SettingListGUI)) return;

            Player player = (Player) event.getPlayer();
            SettingListGUI gui = ACTIVE_GUIS.get(player.getUniqueId());
            if (gui == null) return;

            SettingListGUI holderGui = (SettingListGUI) event.getInventory().getHolder();
            // If an older list closes after a newer one replaced the map entry, the serials differ
            // and the newer entry survives.
            if (holderGui.getSerial().equals(gui.getSerial())) {
                ACTIVE_GUIS.remove(player.getUniqueId());
                gui.handleClose(event);
            }
        }
    }

    /**
     * 处理点击
     */
    private void handleClick(InventoryClickEvent event) {
        // 只处理 SettingListGUI 的物品栏
        if (!(event.getInventory().getHolder() instanceof SettingListGUI) &&
            (event.getClickedInventory() == null || !(event.getClickedInventory().getHolder() instanceof SettingListGUI))) {
            return;
        }

        // Cancelling before checking which inventory was clicked also blocks shift-clicks from the
        // player's inventory, which would otherwise move items into the menu.
        event.setCancelled(true); // 统一取消所有情况

        // After cancelling, a click in the player's own inventory needs no further handling.
        if (event.getClickedInventory() == null || !(event.getClickedInventory().getHolder() instanceof SettingListGUI)) {
            return;
        }

        // Empty slots do nothing, for example the unused slots on a short last page.
        if (IItem.isEmpty(event.getCurrentItem())) return;

        // Raw slots 0 to 53 belong to the top inventory, so they match the slot constants
        // directly.
        int rawSlot = event.getRawSlot();

        // 处理翻页按钮
        if (rawSlot == LAST_PAGE_SLOT && hasLastPage) {
            // Redraws in place; updateInventory pushes the changed slots to the client.
            currentPage--;
            updateDisplay();
            viewer.updateInventory();
        }
        else if (rawSlot == NEXT_PAGE_SLOT && hasNextPage) {
            currentPage++;
            updateDisplay();
            viewer.updateInventory();
        }
        // 处理礼包点击
        else if (rawSlot < ITEMS_PER_PAGE && slotToGiftName.containsKey(rawSlot)) {
            // Only slots below 45 that hold a resolved pack reach here, so bottom-row clicks with
            // no active button fall through without action.
            String giftName = slotToGiftName.get(rawSlot);

            if (event.getClick() == ClickType.DROP || event.getClick() == ClickType.CONTROL_DROP) {
                // Q键或Ctrl+Q键：向前移动礼包
                handleSortForward(giftName);
            } else {
                // 其他点击：打开编辑 GUI
                IInventory.openInventory(new ModificationGUI(plugin, viewer, giftName), viewer);
            }
        }
    }

    /**
     * 向前移动礼包
     * @param giftName 礼包名称
     */
    private void handleSortForward(String giftName) {
        // The full list is fetched again, so the index is global across all pages rather than
        // relative to the slot.
        List<String> allNames = plugin.getDataManager().getAllGiftPackNames();
        int index = allNames.indexOf(giftName);

        // Index 0 means the pack is already first; -1 means the name is no longer listed, and both
        // cases get the same message.
        if (index <= 0) {
            // 已经是第一个，无法再向前移动
            viewer.sendMessage(IString.color(plugin.getLanguageManager().getMessage("command.sort-already-first")));
            return;
        }

        String previousGift = allNames.get(index - 1);
        boolean success = plugin.getDataManager().swapGiftPackOrder(giftName, previousGift);

        if (success) {
            viewer.sendMessage(IString.color(plugin.getLanguageManager().getMessage("command.sort-success", "name", giftName)));
            // 如果移动后新位置不在当前页，需要调整页码
            int newIndex = index - 1;
            // The page follows the moved pack, for example index 45 (first on page 2) moves to 44,
            // which gives page 1.
            int newPage = (newIndex / ITEMS_PER_PAGE) + 1;
            if (newPage != currentPage) {
                currentPage = newPage;
            }
            // Redrawn even when the page stays the same, so the swapped order shows at once.
            updateDisplay();
            viewer.updateInventory();
        } else {
            viewer.sendMessage(IString.color(plugin.getLanguageManager().getMessage("command.sort-failed")));
        }
    }

    /**
     * 处理关闭
     */
    private void handleClose(InventoryCloseEvent event) {
    }
}
