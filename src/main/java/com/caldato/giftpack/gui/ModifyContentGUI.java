/*
 * Lets a player edit a gift pack's items in a 54-slot chest and saves the result when the chest
 * closes. The constructor loads the pack's serialized item list into the slots and records itself
 * in a static map keyed by the player's UUID. A single shared listener handles close events, finds
 * the instance through that map and checks its random serial. On a match it serializes every slot
 * back into the pack, stores it and reopens ModificationGUI.
 */
package com.caldato.giftpack.gui;

import com.caldato.giftpack.GiftPack;
import com.caldato.giftpack.entity.GiftPackData;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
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
 * 修改礼包的内容
 */
public class ModifyContentGUI implements InventoryHolder {
    /**
     * Holds at most one editor per player, so constructing a new editor for a player replaces any
     * older entry for that same player.
     */
    private static final Map<UUID, ModifyContentGUI> ACTIVE_GUIS = new ConcurrentHashMap<>();
    /**
     * Guards registerListener so that the shared listener is registered once, however many editors
     * are constructed.
     */
    private static boolean registered = false;

    /**
     * 注册监听器（只执行一次）
     * 
     * @param plugin 插件实例
     */
    public static void registerListener(GiftPack plugin) {
        if (!registered) {
            Bukkit.getPluginManager().registerEvents(new GUIListener(), plugin);
            registered = true;
        }
    }

    /**
     * 清理所有活动的GUI实例
     */
    public static void cleanup() {
        // Resetting the flag lets a later registerListener call register a fresh listener instead
        // of skipping it.
        ACTIVE_GUIS.clear();
        registered = false;
    }

    private GiftPack plugin;

    private Inventory inventory;
    private Player viewer;
    private String giftName;
    private String serial;

    public ModifyContentGUI(GiftPack plugin, Player player, String name) {
        this.plugin = plugin;
        this.viewer = player;
        this.giftName = name;
        // The serial tells this instance apart from any older editor the same player had, so a
        // stale close event can be ignored.
        this.serial = IRandom.createRandomString(8);

        // 确保监听器已注册
        registerListener(plugin);

        GiftPackData giftPack = plugin.getDataManager().getGiftPack(name);
        // For an unknown pack name the constructor stops here, so inventory stays null and the
        // instance never enters ACTIVE_GUIS.
        if (giftPack == null) return;

        String title = IString.color(plugin.getLanguageManager().getMessage("gui.modify-content.title", "name", giftPack.getColor() + name));
        this.inventory = Bukkit.createInventory(this, 54, title);

        // 将实例存入静态 Map
        ACTIVE_GUIS.put(player.getUniqueId(), this);

        // Stored entries map to slots by index, and the literal "null" marks a slot that should
        // stay empty.
        List<String> itemList = giftPack.getItemList();
        // Entries past slot 53 are not loaded: a 60-entry list fills slots 0 to 53, and a 10-entry
        // list fills slots 0 to 9.
        for (int i = 0; i < Math.min(54, itemList.size()); i++) {
            if (!itemList.get(i).equals("null")) {
                ItemStack stored = ISerializer.deserializeItemStack(itemList.get(i));
                if (IItem.isEmpty(stored)) {
                    continue;
                }
                inventory.setItem(i, stored);
            }
        }
    }

    public String getSerial() {
        return serial;
    }

    public String getGiftName() {
        return giftName;
    }

    @Override
    public Inventory getInventory() {
        return inventory;
    }

    private void handleClose(InventoryCloseEvent event) {
        List<String> itemList = new ArrayList<>();
        // Every one of the 54 slots is written, empty ones as "null", so the saved list is always
        // 54 entries long, whatever its length was when loaded.
        for (int i = 0; i < 54; i++) {
            if (IItem.isEmpty(inventory.getItem(i))) {
                itemList.add("null");
            } else {
                itemList.add(ISerializer.serializerItemStack(inventory.getItem(i)));
            }
        }

        GiftPackData giftPack = plugin.getDataManager().getGiftPack(giftName);
        if (giftPack != null) {
            giftPack.setItemList(itemList);
            plugin.getDataManager().updateGiftPack(giftPack);
            viewer.sendMessage(IString.color(plugin.getLanguageManager().getMessage("command.content-success")));
        }

        // The editor returns the player to ModificationGUI for the same pack, even when the pack
        // no longer exists and nothing was saved.
        IInventory.openInventory(new ModificationGUI(plugin, viewer, giftName), viewer);
    }

    /**
     * 独立的监听器类，只注册一次
     */
    private static class GUIListener implements Listener {
        @EventHandler
        public void onInventoryClose(InventoryCloseEvent event) {
            if (!(event.getPlayer() instanceof Player)) {
                return;
            }
            if (!(event.getInventory().getHolder() instanceof ModifyContentGUI)) {
                return;
            }
            Player player = (Player) event.getPlayer();

            ModifyContentGUI gui = ACTIVE_GUIS.get(player.getUniqueId());
            if (gui == null) {
                return;
            }

            ModifyContentGUI holderGui = (ModifyContentGUI) event.getInventory().getHolder();
            // An older editor whose map entry was replaced by a newer one fails this check, so its
            // contents are not saved.
            if (holderGui.getSerial().equals(gui.getSerial())) {
                // The entry is removed before handleClose runs, so a second close event for this
                // player cannot find this editor and save it again.
                ACTIVE_GUIS.remove(player.getUniqueId());
                gui.handleClose(event);
            }
        }
    }
}
