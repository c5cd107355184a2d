/*
 * Shows a 27-slot chest menu of stained-glass panes; clicking one sets a gift pack's color code,
 * and a center item returns to the modification menu. Each menu is tracked per player in a static
 * map, and one static listener routes click and close events to the tracked menu. A random serial
 * lets the close handler ignore events from an older menu of the same player. Choosing a color
 * saves the pack and reopens a fresh ColorGUI; closing without navigating opens the modification
 * menu.
 */
package com.caldato.giftpack.gui;

import com.caldato.giftpack.GiftPack;
import com.caldato.giftpack.entity.GiftPackData;
import com.caldato.giftpack.util.MaterialCompat;

import java.util.HashMap;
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
import pers.tany.yukinoaapi.realizationpart.item.GlassPaneUtil;

public class ColorGUI implements InventoryHolder {

    /**
     * Maps a player's UUID to the ColorGUI last built for them; building a newer menu replaces the
     * older entry.
     */
    private static final Map<UUID, ColorGUI> ACTIVE_GUIS = new ConcurrentHashMap<>();

    /**
     * Ensures the listener is registered once; cleanup resets this flag so the next constructed
     * menu registers it again.
     */
    private static boolean registered = false;

    private GiftPack plugin;
    private Inventory inventory;
    private Player viewer;
    private String giftName;
    private String serial;

    /**
     * Filled by addColorOption with slot index to color code; only slots present here react to a
     * click as a color choice.
     */
    private Map<Integer, String> colorMap;

    public static void registerListener(GiftPack plugin) {
        if (!registered) {
            Bukkit.getPluginManager().registerEvents(new GUIListener(), plugin);
            registered = true;
        }
    }

    public static void cleanup() {
        ACTIVE_GUIS.clear();
        registered = false;
    }

    public ColorGUI(GiftPack plugin, Player viewer, String giftName) {
        this.plugin = plugin;
        this.viewer = viewer;
        this.giftName = giftName;
        // Eight random characters that identify this instance when its close event arrives.
        this.serial = IRandom.createRandomString(8);
        this.colorMap = new HashMap<>();

        registerListener(plugin);

        GiftPackData giftPack = plugin.getDataManager().getGiftPack(giftName);
        // When no pack has this name, the constructor returns before creating the inventory or
        // tracking the menu.
        if (giftPack == null) {
            return;
        }

        String title = IString.color(plugin.getLanguageManager().getMessage("gui.color.title", "name", giftPack.getColor() + giftName));
        this.inventory = Bukkit.createInventory(this, 27, title);

        // Tracked at construction so the listener can find this menu once the caller opens its
        // inventory.
        ACTIVE_GUIS.put(viewer.getUniqueId(), this);

        setupColors();
    }

    private void setupColors() {
        IItemBuilder back = new ItemBuilder(MaterialCompat.ENDER_EYE);
        back.setDisplayName(plugin.getLanguageManager().getMessage("gui.color.back-name"));
        back.addLoreAll(plugin.getLanguageManager().getMessageList("gui.color.back-lore"));

        addColorOption(1, 9, "§3", "§3蓝色");
        addColorOption(3, 5, "§2", "§2绿色");
        addColorOption(5, 10, "§5", "§5紫色");
        addColorOption(7, 1, "§6", "§6橙色");
        addColorOption(10, 14, "§4", "§4红色");
        addColorOption(11, 15, "§0", "§0黑色");
        addColorOption(12, 4, "§e", "§e黄色");
        addColorOption(14, 13, "§a", "§a浅绿色");
        addColorOption(15, 11, "§1", "§1深蓝色");
        addColorOption(16, 0, "§f", "§f白色");
        addColorOption(19, 2, "§d", "§d亮紫色");
        addColorOption(21, 3, "§b", "§b天蓝色");
        addColorOption(23, 6, "§c", "§c粉红色");
        addColorOption(25, 7, "§7", "§7灰色");
        inventory.setItem(13, back.getItemStack());
    }

    private void addColorOption(int slot, int glassType, String colorCode, String displayName) {
        IItemBuilder item = GlassPaneUtil.getStainedGlass(glassType);
        item.setDisplayName(displayName);
        item.addLore(plugin.getLanguageManager().getMessage("gui.color.set-color"));
        inventory.setItem(slot, item.getItemStack());
        colorMap.put(slot, colorCode);
    }

    @Override
    public Inventory getInventory() {
        return inventory;
    }

    public String getSerial() {
        return serial;
    }

    public String getGiftName() {
        return giftName;
    }

    /**
     * Set just before this menu opens another one, so the close event fired by that opening does
     * not also reopen the modification menu.
     */
    private boolean navigating = false;

    private void handleClick(InventoryClickEvent event) {
        // Cancelled before any check, so no item can be moved while this menu is the top
        // inventory, even by clicks in the player's own inventory.
        event.setCancelled(true);
        if (event.getClickedInventory() == null || !(event.getClickedInventory().getHolder() instanceof ColorGUI)) {
            return;
        }
        if (IItem.isEmpty(event.getCurrentItem())) {
            return;
        }

        // In a 27-slot top inventory the raw slot equals the menu's slot index; for example, a
        // click on the center item gives 13.
        int slot = event.getRawSlot();

        if (slot == 13) {
            navigating = true;
            IInventory.openInventory(new ModificationGUI(plugin, viewer, giftName), viewer);
        } else if (colorMap.containsKey(slot)) {
            String colorCode = colorMap.get(slot);
            GiftPackData giftPack = plugin.getDataManager().getGiftPack(giftName);
            if (giftPack != null) {
                giftPack.setColor(colorCode);
                plugin.getDataManager().updateGiftPack(giftPack);

                viewer.sendMessage(IString.color(plugin.getLanguageManager().getMessage("command.color-success")));
                navigating = true;
                // The new menu replaces this one in ACTIVE_GUIS before it opens, so this menu's
                // close event no longer matches by serial and is ignored.
                IInventory.openInventory(new ColorGUI(plugin, viewer, giftName), viewer);
            }
        }
    }

    private void handleClose(InventoryCloseEvent event) {
        if (navigating) {
            return;
        }
        IInventory.openInventory(new ModificationGUI(plugin, viewer, giftName), viewer);
    }

    private static class GUIListener implements Listener {

        @EventHandler
        public void onInventoryClick(InventoryClickEvent event) {
            if (!(event.getWhoClicked() instanceof Player)) {
                return;
            }
            Player player = (Player) event.getWhoClicked();
            ColorGUI gui = ACTIVE_GUIS.get(player.getUniqueId());
            if (gui == null) {
                return;
            }
            if (!(event.getInventory().getHolder() instanceof ColorGUI)) {
                return;
            }
            gui.handleClick(event);
        }

        @EventHandler
        public void onInventoryClose(InventoryCloseEvent event) {
            if (!(event.getPlayer() instanceof Player)) {
                return;
            }
            if (!(event.getInventory().getHolder() instanceof ColorGUI)) {
                return;
            }
            Player player = (Player) event.getPlayer();
            ColorGUI gui = ACTIVE_GUIS.get(player.getUniqueId());
            if (gui == null) {
                return;
            }
            ColorGUI holderGui = (ColorGUI) event.getInventory().getHolder();
            // Only the currently tracked menu reacts; an older menu that closes after a newer one
            // was built for the same player is ignored.
            if (holderGui.getSerial().equals(gui.getSerial())) {
                ACTIVE_GUIS.remove(player.getUniqueId());
                gui.handleClose(event);
            }
        }
    }
}
