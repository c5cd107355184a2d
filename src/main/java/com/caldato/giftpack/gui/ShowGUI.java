/*
 * Opens a read-only 54-slot view of the items stored in one gift pack. Each saved item string is
 * deserialized into the slot with the same index. As in the settings list, a static per-player map
 * and a once-registered listener route events, and any click made while a ShowGUI is the top
 * inventory is cancelled. When the matching view closes, the draw list reopens at the page the
 * view came from if the config enables it.
 */
package com.caldato.giftpack.gui;

import com.caldato.giftpack.GiftPack;
import com.caldato.giftpack.entity.GiftPackData;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;

import pers.tany.yukinoaapi.interfacepart.inventory.IInventory;
import pers.tany.yukinoaapi.interfacepart.item.IItem;
import pers.tany.yukinoaapi.interfacepart.other.IRandom;
import pers.tany.yukinoaapi.interfacepart.other.IString;
import pers.tany.yukinoaapi.interfacepart.serializer.ISerializer;

/**
 * 查看礼包内容 GUI
 *
 * 6行物品栏，显示礼包内的所有物品
 *
 */
public class ShowGUI implements InventoryHolder {

    /**
     * Keyed by player UUID, so the latest view replaces earlier ones; an entry is removed only on
     * a close whose serial matches.
     */
    private static final Map<UUID, ShowGUI> ACTIVE_GUIS = new ConcurrentHashMap<>();
    private static boolean registered = false;

    private GiftPack plugin;
    private Inventory inventory;
    private Player viewer;
    private String giftName;
    private String serial;
    /**
     * The draw-list page to reopen on close; the three-argument constructor uses 1.
     */
    private int sourcePage;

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
        ACTIVE_GUIS.clear();
        registered = false;
    }

    /**
     * 创建查看礼包 GUI
     * @param plugin 插件实例
     * @param viewer 查看者
     * @param giftName 礼包名称
     */
    public ShowGUI(GiftPack plugin, Player viewer, String giftName) {
        this(plugin, viewer, giftName, 1);
    }

    /**
     * 创建查看礼包 GUI
     * @param plugin 插件实例
     * @param viewer 查看者
     * @param giftName 礼包名称
     * @param sourcePage 来源页码（用于关闭时返回）
     */
    public ShowGUI(GiftPack plugin, Player viewer, String giftName, int sourcePage) {
        this.plugin = plugin;
        this.viewer = viewer;
        this.giftName = giftName;
        this.sourcePage = sourcePage;
        // Compared on close so that closing an older view does not remove a newer entry for the
        // same player.
        this.serial = IRandom.createRandomString(8);

        // 注册监听器
        registerListener(plugin);

        // 获取礼包数据
        GiftPackData giftPack = plugin.getDataManager().getGiftPack(giftName);
        if (giftPack == null) {
            // If the pack is missing, the constructor returns early, leaving inventory null and
            // registering no map entry.
            return;
        }

        // 创建物品栏（6行，54格，显示礼包内物品）
        String title = IString.color(plugin.getLanguageManager().getMessage("gui.show.title", "name", giftPack.getColor() + giftName));
        this.inventory = Bukkit.createInventory(this, 54, title);

        // 注册缓存
        ACTIVE_GUIS.put(viewer.getUniqueId(), this);

        // 显示礼包内物品
        List<String> itemList = giftPack.getItemList();
        // Capped at 54 entries; item i goes to slot i, and any further entries are not shown.
        for (int i = 0; i < Math.min(54, itemList.size()); i++) {
            // "null" entries and items that deserialize to empty leave their slot blank, which
            // keeps every later item at its own index.
            if (!itemList.get(i).equals("null")) {
                ItemStack item = ISerializer.deserializeItemStack(itemList.get(i));
                if (!IItem.isEmpty(item)) {
                    inventory.setItem(i, item);
                }
            }
        }
    }

    @Override
    public Inventory getInventory() {
        return inventory;
    }

    /**
     * 创建查看礼包 GUI（从已有 Inventory 包装）
     * @param inventory 物品栏
     */
    public ShowGUI(Inventory inventory) {
        // Only the inventory is set, so plugin, viewer, giftName and serial stay null in this
        // instance.
        this.inventory = inventory;
    }

    /**
     * 获取序列号
     */
    public String getSerial() {
        return serial;
    }

    /**
     * 获取礼包名称
     */
    public String getGiftName() {
        return giftName;
    }

    /**
     * 内部事件监听器
     */
    private static class GUIListener implements Listener {

        @EventHandler
        public void onInventoryClick(InventoryClickEvent event) {
            if (!(event.getWhoClicked() instanceof Player)) return;
            Player player = (Player) event.getWhoClicked();

            ShowGUI gui = ACTIVE_GUIS.get(player.getUniqueId());
            if (gui == null) return;

            // 只处理 ShowGUI 自己的物品栏，确保不影响其他 GUI
            if (!(event.getInventory().getHolder() instanceof ShowGUI)) {
                // Only the top inventory is checked, so clicks in the player's own inventory are
                // cancelled as well while the view is open.
                return;
            }

            // 这是一个只读显示界面，取消所有操作
            gui.handleClick(event);
        }

        @EventHandler
        public void onInventoryClose(InventoryCloseEvent event) {
            if (!(event.getPlayer() instanceof Player)) return;

            // 只处理 ShowGUI 自己的物品栏
            if (!(event.getInventory().getHolder() instanceof ShowGUI)) {
                return;
            }

            Player player = (Player) event.getPlayer();
            ShowGUI gui = ACTIVE_GUIS.get(player.getUniqueId());
            if (gui == null) return;

            // 验证是这个 GUI 的物品栏
            ShowGUI holderGui = (ShowGUI) event.getInventory().getHolder();
            // Only the view that matches the current map entry triggers removal and the return to
            // the list.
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
        // 这是一个只读显示界面，不允许任何操作
        event.setCancelled(true);
    }

    /**
     * 处理关闭
     */
    private void handleClose(InventoryCloseEvent event) {
        // 如果配置开启了返回领取列表，则打开 DrawListGUI 并传递来源页码
        if (plugin.getConfigManager().isShowList()) {
            // The stored source page sends the player back to where they opened the view.
            IInventory.openInventory(new DrawListGUI(plugin, viewer, sourcePage), viewer);
        }
    }
}
