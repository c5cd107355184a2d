/*
 * Shows a one-row menu for a single gift pack, chosen by name, with five buttons on the even
 * slots: colour, material, contents, delete and back. Clicks are identified by comparing the
 * clicked item's display name with the language messages, and each button opens another GUI or
 * deletes the pack and returns to the settings list at page 1. Like the mail window, it uses one
 * static listener registered once, a per-player map of open instances, and a random serial so that
 * a close event removes only the matching entry. If no gift pack with that name exists, the
 * constructor returns early, leaving inventory null and nothing registered.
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
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

import pers.tany.yukinoaapi.interfacepart.builder.IItemBuilder;
import pers.tany.yukinoaapi.interfacepart.inventory.IInventory;
import pers.tany.yukinoaapi.interfacepart.item.IItem;
import pers.tany.yukinoaapi.interfacepart.other.IRandom;
import pers.tany.yukinoaapi.interfacepart.other.IString;
import pers.tany.yukinoaapi.realizationpart.builder.ItemBuilder;
import pers.tany.yukinoaapi.realizationpart.item.WoolUtil;

/**
 * 单个礼包修改GUI
 * <p>
 * 功能：
 * <ul>
 *   <li>修改礼包颜色</li>
 *   <li>修改礼包材质</li>
 *   <li>修改礼包内容</li>
 *   <li>删除礼包</li>
 *   <li>返回礼包列表</li>
 * </ul>
 */
public class ModificationGUI implements InventoryHolder {

    /**
     * Holds one menu per player UUID; constructing a menu replaces the player's previous entry.
     */
    private static final Map<UUID, ModificationGUI> ACTIVE_GUIS = new ConcurrentHashMap<>();
    private static boolean registered = false;

    public static void registerListener(GiftPack plugin) {
        if (!registered) {
            Bukkit.getPluginManager().registerEvents(new GUIListener(), plugin);
            registered = true;
        }
    }

    /**
     * Afterwards the listener ignores events from menus opened earlier, because the UUID lookups
     * return null.
     */
    public static void cleanup() {
        ACTIVE_GUIS.clear();
        registered = false;
    }

    private GiftPack plugin;
    private Inventory inventory;
    private Player viewer;
    private String giftName;
    private String serial;

    public ModificationGUI(GiftPack plugin, Player viewer, String giftName) {
        this.plugin = plugin;
        this.viewer = viewer;
        this.giftName = giftName;
        this.serial = IRandom.createRandomString(8);
        registerListener(plugin);

        GiftPackData giftPack = plugin.getDataManager().getGiftPack(giftName);
        // On this path the instance is never put into ACTIVE_GUIS and getInventory returns null.
        if (giftPack == null) return;

        String title = IString.color(plugin.getLanguageManager().getMessage("gui.modification.title",
                "name", giftPack.getColor() + giftName));
        // Nine slots make a single row; the title shows the pack's colour prefix in front of its
        // name.
        inventory = Bukkit.createInventory(this, 9, title);

        ACTIVE_GUIS.put(viewer.getUniqueId(), this);

        // 创建操作按钮
        IItemBuilder colorItem = WoolUtil.getWool(1);
        IItemBuilder materialItem = new ItemBuilder("LEATHER");
        IItemBuilder contentItem = new ItemBuilder(MaterialCompat.CHEST_MINECART);
        IItemBuilder removeItem = new ItemBuilder("LAVA_BUCKET");
        IItemBuilder backItem = new ItemBuilder(MaterialCompat.ENDER_EYE);

        // handleClick identifies buttons by these exact names, so a key changed here must also be
        // changed in the comparison there.
        colorItem.setDisplayName(plugin.getLanguageManager().getMessage("gui.modify.color-name"));
        materialItem.setDisplayName(plugin.getLanguageManager().getMessage("gui.modify.material-name"));
        contentItem.setDisplayName(plugin.getLanguageManager().getMessage("gui.modify.content-name"));
        removeItem.setDisplayName(plugin.getLanguageManager().getMessage("gui.modify.remove-name"));
        backItem.setDisplayName(plugin.getLanguageManager().getMessage("gui.modify.back-name"));

        colorItem.addLoreAll(plugin.getLanguageManager().getMessageList("gui.modify.color-lore"));
        materialItem.addLoreAll(plugin.getLanguageManager().getMessageList("gui.modify.material-lore"));
        contentItem.addLoreAll(plugin.getLanguageManager().getMessageList("gui.modify.content-lore"));
        removeItem.addLoreAll(plugin.getLanguageManager().getMessageList("gui.modify.remove-lore"));
        backItem.addLoreAll(plugin.getLanguageManager().getMessageList("gui.modify.back-lore"));

        // Only even slots hold buttons, and clicks on the empty odd slots are dropped by the
        // empty-item check.
        inventory.setItem(0, colorItem.getItemStack());
        inventory.setItem(2, materialItem.getItemStack());
        inventory.setItem(4, contentItem.getItemStack());
        inventory.setItem(6, removeItem.getItemStack());
        inventory.setItem(8, backItem.getItemStack());
    }

    public String getSerial() {
        return serial;
    }

    public String getGiftName() {
        return giftName;
    }

    public Inventory getInventory() {
        return inventory;
    }

    private void handleClick(InventoryClickEvent event) {
        // The event is cancelled first, so no click can move items while this menu is open.
        event.setCancelled(true);
        if (event.getClickedInventory() == null || !(event.getClickedInventory().getHolder() instanceof ModificationGUI)) return;
        if (IItem.isEmpty(event.getCurrentItem())) return;

        // Buttons are matched by display name rather than slot, checked in order: colour,
        // material, content, remove, back.
        String display = event.getCurrentItem().getItemMeta().getDisplayName();
        if (display.equals(plugin.getLanguageManager().getMessage("gui.modify.color-name"))) {
            // The new GUI is constructed before it is opened, so it registers itself for this
            // player before its window appears.
            IInventory.openInventory(new ColorGUI(plugin, viewer, giftName), viewer);
        } else if (display.equals(plugin.getLanguageManager().getMessage("gui.modify.material-name"))) {
            IInventory.openInventory(new TextureGUI(plugin, viewer, giftName), viewer);
        } else if (display.equals(plugin.getLanguageManager().getMessage("gui.modify.content-name"))) {
            IInventory.openInventory(new ModifyContentGUI(plugin, viewer, giftName), viewer);
        } else if (display.equals(plugin.getLanguageManager().getMessage("gui.modify.remove-name"))) {
            // The pack is deleted immediately with no confirmation step, then the player is told
            // and returned to the list at page 1.
            plugin.getDataManager().deleteGiftPack(giftName);
            viewer.sendMessage(IString.color(plugin.getLanguageManager().getMessage("command.delete-success",
                    "name", giftName)));
            IInventory.openInventory(new SettingListGUI(plugin, viewer, 1), viewer);
        } else if (display.equals(plugin.getLanguageManager().getMessage("gui.modify.back-name"))) {
            IInventory.openInventory(new SettingListGUI(plugin, viewer, 1), viewer);
        }
    }

    private void handleClose(InventoryCloseEvent event) {
        // No-op
    }

    private static class GUIListener implements Listener {
        @EventHandler
        public void onInventoryClick(InventoryClickEvent event) {
            if (!(event.getWhoClicked() instanceof Player)) return;
            Player player = (Player) event.getWhoClicked();
            ModificationGUI gui = ACTIVE_GUIS.get(player.getUniqueId());
            if (gui == null) return;
            // The holder check keeps clicks in other windows from reaching this menu even when the
            // player still has an entry in the map.
            if (!(event.getInventory().getHolder() instanceof ModificationGUI)) return;
            gui.handleClick(event);
        }

        @EventHandler
        public void onInventoryClose(InventoryCloseEvent event) {
            if (!(event.getPlayer() instanceof Player)) return;
            if (!(event.getInventory().getHolder() instanceof ModificationGUI)) return;
            Player player = (Player) event.getPlayer();
            ModificationGUI gui = ACTIVE_GUIS.get(player.getUniqueId());
            if (gui == null) return;
            ModificationGUI holderGui = (ModificationGUI) event.getInventory().getHolder();
            // Opening the next GUI replaces this player's map entry first, so when this menu
            // closes the serials differ and the newer entry is kept.
            if (holderGui.getSerial().equals(gui.getSerial())) {
                ACTIVE_GUIS.remove(player.getUniqueId());
                gui.handleClose(event);
            }
        }
    }
}
