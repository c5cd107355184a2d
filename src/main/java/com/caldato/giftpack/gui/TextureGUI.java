/*
 * Lets a player edit a gift pack's two display icons in a 45-slot chest: slots 22 and 31 take any
 * item, and every other slot is a locked frame pane except a back button. The constructor builds
 * the inventory, stores the instance in a static map keyed by the viewer's UUID, and registers one
 * shared listener. That listener passes clicks to the stored instance, limits drags to the icon
 * slots, and on close checks a random serial so that only the latest editor for that player is
 * saved. Saving serializes each icon slot back into the gift pack, or writes "null" for an empty
 * slot, and persists the pack.
 */
package com.caldato.giftpack.gui;

import com.caldato.giftpack.GiftPack;
import com.caldato.giftpack.entity.GiftPackData;
import com.caldato.giftpack.util.MaterialCompat;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;

import pers.tany.yukinoaapi.interfacepart.builder.IItemBuilder;
import pers.tany.yukinoaapi.interfacepart.inventory.IInventory;
import pers.tany.yukinoaapi.interfacepart.item.IItem;
import pers.tany.yukinoaapi.interfacepart.other.IRandom;
import pers.tany.yukinoaapi.interfacepart.other.IString;
import pers.tany.yukinoaapi.interfacepart.serializer.ISerializer;
import pers.tany.yukinoaapi.realizationpart.builder.ItemBuilder;
import pers.tany.yukinoaapi.realizationpart.item.GlassPaneUtil;

/**
 * GUI界面修改的类
 */
public class TextureGUI implements InventoryHolder {

    // 静态Map存储所有活跃的GUI实例
    private static final Map<UUID, TextureGUI> ACTIVE_GUIS = new ConcurrentHashMap<>();

    // 全局标志，确保监听器只注册一次
    private static boolean LISTENER_REGISTERED = false;

    /**
     * 注册静态监听器，重复调用时只注册一次。
     * @param plugin 插件主类
     */
    public static void registerListener(GiftPack plugin) {
        // A plain static flag keeps one GUIListener registered until cleanup resets it; without
        // it, every new editor would add another listener and each event would be handled several
        // times.
        if (!LISTENER_REGISTERED) {
            Bukkit.getPluginManager().registerEvents(new GUIListener(), plugin);
            LISTENER_REGISTERED = true;
        }
    }

    /**
     * 清理资源
     */
    public static void cleanup() {
        // Once the map is cleared, a later close event finds no entry and returns, so icons in
        // editors still open are not written back; resetting the flag lets registerListener
        // register again afterwards.
        ACTIVE_GUIS.clear();
        LISTENER_REGISTERED = false;
    }

    private GiftPack plugin;
    private Inventory inventory;
    private Player viewer;
    private String giftName;
    /**
     * Random 8-character code for this instance, compared on close against the instance stored for
     * the same player.
     */
    private String serial;

    /**
     * Slots count row by row, 9 per row: 22 = 2*9+4 is the middle of the third row, 31 is directly
     * below it and 40 is below that.
     */
    private static final int AVAILABLE_ICON_SLOT = 22;

    private static final int UNAVAILABLE_ICON_SLOT = 31;

    private static final int BACK_SLOT = 40;

    /**
     * 创建一个GUI
     * @param plugin 插件主类
     * @param viewer 观察者
     * @param giftName 礼包名称
     */
    public TextureGUI(GiftPack plugin, Player viewer, String giftName) {
        this.plugin = plugin;
        this.viewer = viewer;
        this.giftName = giftName;
        this.serial = IRandom.createRandomString(8);
        registerListener(plugin);

        GiftPackData giftPack = plugin.getDataManager().getGiftPack(giftName);
        // With no such gift pack, the constructor returns before the inventory is created or the
        // map entry added, so getInventory then returns null.
        if (giftPack == null) return;

        String title = IString.color(plugin.getLanguageManager().getMessage("gui.texture.title"
                , "name" , giftPack.getColor() + giftName));
        // Passing this as holder is how the listener recognizes the inventory through getHolder().
        this.inventory = Bukkit.createInventory(this, 45, title);

        // put replaces any earlier editor for the same viewer, whose close then fails the serial
        // check and is neither saved nor removed.
        ACTIVE_GUIS.put(viewer.getUniqueId() , this);

        setupGUI(giftPack);
    }

    /**
     * 初始化GUI
     */
    private void setupGUI(GiftPackData giftPack) {
        IItemBuilder frame = GlassPaneUtil.getStainedGlass(10);
        IItemBuilder back = new ItemBuilder(MaterialCompat.ENDER_EYE);

        frame.setDisplayName(plugin.getLanguageManager().getMessage("gui.texture.frame-name"));
        frame.addLoreAll(plugin.getLanguageManager().getMessageList("gui.texture.frame-lore"));
        back.setDisplayName(plugin.getLanguageManager().getMessage("gui.texture.back-name"));

        // 填充背景
        for (int i = 0; i < 45; i++) {
            if (i == AVAILABLE_ICON_SLOT) continue;
            if (i == UNAVAILABLE_ICON_SLOT) continue;
            inventory.setItem(i, frame.getItemStack());
        }

        inventory.setItem(BACK_SLOT, back.getItemStack());

        // The literal "null" is the stored marker for no icon, the same value handleClose writes
        // for an empty slot.
        if (giftPack.getIcon() != null && !giftPack.getIcon().equalsIgnoreCase("null")) {
            ItemStack icon = ISerializer.deserializeItemStack(giftPack.getIcon());
            // An icon that deserializes to nothing leaves its slot empty for the player to fill.
            if (!IItem.isEmpty(icon)) {
                inventory.setItem(AVAILABLE_ICON_SLOT, icon);
            }
        }

        if (giftPack.getOtherIcon() != null && !giftPack.getOtherIcon().equalsIgnoreCase("null")) {
            ItemStack otherItem = ISerializer.deserializeItemStack(giftPack.getOtherIcon());
            if (!IItem.isEmpty(otherItem)) {
                inventory.setItem(UNAVAILABLE_ICON_SLOT, otherItem);
            }
        }
    }

    /**
     * 获取序列码
     */
    public String getSerial() {
        return serial;
    }

    /**
     * 获取修改的礼包名
     */
    public String getGiftName() {
        return giftName;
    }

    /**
     * 获取GUI的inventory
     */
    @Override
    public Inventory getInventory() {
        return inventory;
    }

    /**
     * 处理容器点击事件的逻辑
     */
    private void handleClick(InventoryClickEvent e) {
        // Raw slots 0 to 44 are this GUI and 45 and up are the player's own inventory, so raw slot
        // 50 counts as the bottom inventory; clicks outside the window give a negative slot.
        int slot = e.getRawSlot();
        int topSize = inventory.getSize();

        // 阻止收集到光标的行为（包括双击收集）
        if (e.getAction() == InventoryAction.COLLECT_TO_CURSOR) {
            e.setCancelled(true);
            return;
        }

        // 阻止从玩家库存向上移动物品（允许从GUI向下移动）
        if (e.isShiftClick() && slot >= topSize) {
            e.setCancelled(true);
            return;
        }

        // 图标槽位和玩家背包：允许操作
        if (slot == AVAILABLE_ICON_SLOT || slot == UNAVAILABLE_ICON_SLOT || slot >= topSize) {
            return;
        }

        // 功能槽位：取消默认行为
        e.setCancelled(true);

        // 点击空槽位
        if (slot < 0 || IItem.isEmpty(e.getCurrentItem())) {
            return;
        }

        // 返回按钮：打开修改界面
        if (slot == BACK_SLOT) {
            // Opening another GUI fires a close event for this inventory, and that event saves the
            // icons through handleClose.
            IInventory.openInventory(new ModificationGUI(plugin, viewer, giftName), viewer);
        }
    }

    /**
     * 处理容器关闭事件的逻辑
     */
    private void handleClose(InventoryCloseEvent e) {
        // The pack is fetched again by name on close; if it no longer exists, nothing is saved and
        // no message is sent.
        GiftPackData giftPack = plugin.getDataManager().getGiftPack(giftName);
        if (giftPack != null) {
            // An emptied icon slot writes "null", so taking an item out clears that icon.
            if (!IItem.isEmpty(inventory.getItem(AVAILABLE_ICON_SLOT))) {
                giftPack.setIcon(ISerializer.serializerItemStack(inventory.getItem(AVAILABLE_ICON_SLOT)));
            } else {
                giftPack.setIcon("null");
            }
            if (!IItem.isEmpty(inventory.getItem(UNAVAILABLE_ICON_SLOT))) {
                giftPack.setOtherIcon(ISerializer.serializerItemStack(inventory.getItem(UNAVAILABLE_ICON_SLOT)));
            } else {
                giftPack.setOtherIcon("null");
            }
            plugin.getDataManager().updateGiftPack(giftPack);
            viewer.sendMessage(IString.color(plugin.getLanguageManager().getMessage("command.texture-success")));
        }
    }

    /**
     * GUI监听器
     */
    private static class GUIListener implements Listener {

        @EventHandler
        public void onInventoryClick(InventoryClickEvent e) {
            if (!(e.getWhoClicked() instanceof Player)) return;
            Player player = (Player) e.getWhoClicked();

            // Players without a stored editor are skipped before the holder check.
            TextureGUI currentGUI = ACTIVE_GUIS.get(player.getUniqueId());
            if (currentGUI == null) return;

            // The player may have an entry but be looking at another inventory; only clicks in a
            // TextureGUI reach the stored instance, and the serial is not compared here.
            if (!(e.getInventory().getHolder() instanceof TextureGUI)) return;

            currentGUI.handleClick(e);
        }

        @EventHandler
        public void onInventoryDrag(InventoryDragEvent e) {
            // Drags are checked for any viewer of a TextureGUI, without the map lookup.
            if (!(e.getInventory().getHolder() instanceof TextureGUI)) return;

            int topSize = e.getInventory().getSize();
            for (int slot : e.getRawSlots()) {
                // A drag over raw slots 22 and 23 is cancelled because 23 is a frame slot, while a
                // drag over 22 and 50 is allowed.
                if (slot < topSize) {
                    if (slot != AVAILABLE_ICON_SLOT && slot != UNAVAILABLE_ICON_SLOT) {
                        e.setCancelled(true);
                        return;
                    }
                }
            }
        }

        @EventHandler
        public void onInventoryClose(InventoryCloseEvent e) {
            if (!(e.getPlayer() instanceof Player)) return;
            if (!(e.getInventory().getHolder() instanceof TextureGUI)) return;
            Player player = (Player) e.getPlayer();

            TextureGUI currentGUI = ACTIVE_GUIS.get(player.getUniqueId());
            if (currentGUI == null) return;

            TextureGUI holderGUI = (TextureGUI) e.getInventory().getHolder();
            // A matching serial means this is the latest editor for the player, so the entry is
            // removed before saving; a stale inventory's close is ignored.
            if (holderGUI.getSerial().equals(currentGUI.getSerial())) {
                ACTIVE_GUIS.remove(player.getUniqueId());
                currentGUI.handleClose(e);
            }
        }
    }
}
