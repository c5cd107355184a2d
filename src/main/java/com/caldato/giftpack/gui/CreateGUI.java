/*
 * Opens an empty 54-slot chest where a player places a new gift pack's items, and saves the pack
 * when that chest is closed. One static listener matches the close event to the player's tracked
 * menu by its random serial. The menu then serializes every slot, creates the pack with the
 * configured defaults, reports success and opens the modification menu for it.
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

import pers.tany.yukinoaapi.interfacepart.inventory.IInventory;
import pers.tany.yukinoaapi.interfacepart.item.IItem;
import pers.tany.yukinoaapi.interfacepart.other.IRandom;
import pers.tany.yukinoaapi.interfacepart.other.IString;
import pers.tany.yukinoaapi.interfacepart.serializer.ISerializer;

public class CreateGUI implements InventoryHolder {

    /**
     * Maps a player's UUID to the CreateGUI last built for them. The entry is removed on its
     * matching close, so a second close event cannot save the pack twice.
     */
    private static final Map<UUID, CreateGUI> ACTIVE_GUIS = new ConcurrentHashMap<>();

    private static boolean registered = false;

    private GiftPack plugin;
    private Inventory inventory;
    private Player viewer;
    private String giftName;
    private String serial;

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

    public CreateGUI(GiftPack plugin, Player viewer, String giftName) {
        this.plugin = plugin;
        this.viewer = viewer;
        this.giftName = giftName;
        this.serial = IRandom.createRandomString(8);

        registerListener(plugin);

        String title = IString.color(plugin.getLanguageManager().getMessage("gui.create.title", "name", giftName));
        this.inventory = Bukkit.createInventory(this, 54, title);

        // Tracked at construction so the close listener can find it once the caller opens the
        // inventory.
        ACTIVE_GUIS.put(viewer.getUniqueId(), this);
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

    private void handleClose(InventoryCloseEvent event) {
        List<String> itemList = new ArrayList<>();
        // Each of the 54 slots yields one entry, with empty slots stored as the text null, so the
        // list keeps each item's slot position. A chest with items only in slots 0 and 5 still
        // gives 54 entries.
        for (int i = 0; i < 54; i++) {
            if (IItem.isEmpty(inventory.getItem(i))) {
                itemList.add("null");
            } else {
                itemList.add(ISerializer.serializerItemStack(inventory.getItem(i)));
            }
        }

        // Only the name and the items come from this menu. Number, cooling, space and the message
        // flag come from the config defaults, and every other field takes the GiftPackData
        // defaults.
        GiftPackData giftPack = new GiftPackData(
                giftName,
                plugin.getConfigManager().getDefaultNumber(),
                plugin.getConfigManager().getDefaultCooling(),
                plugin.getConfigManager().getDefaultSpace(),
                plugin.getConfigManager().isDefaultEnableMessage(),
                itemList
        );
        plugin.getDataManager().createGiftPack(giftPack);

        viewer.sendMessage(IString.color(plugin.getLanguageManager().getMessage("command.create-success", "name", giftName)));

        IInventory.openInventory(new ModificationGUI(plugin, viewer, giftName), viewer);
    }

    private static class GUIListener implements Listener {

        @EventHandler
        public void onInventoryClose(InventoryCloseEvent event) {
            if (!(event.getPlayer() instanceof Player)) {
                return;
            }
            if (!(event.getInventory().getHolder() instanceof CreateGUI)) {
                return;
            }
            Player player = (Player) event.getPlayer();
            CreateGUI gui = ACTIVE_GUIS.get(player.getUniqueId());
            if (gui == null) {
                return;
            }
            CreateGUI holderGui = (CreateGUI) event.getInventory().getHolder();
            // A close event from an older CreateGUI of the same player does not match the tracked
            // serial and saves nothing.
            if (holderGui.getSerial().equals(gui.getSerial())) {
                ACTIVE_GUIS.remove(player.getUniqueId());
                gui.handleClose(event);
            }
        }
    }
}
