/*
 * Shows a 9-slot chooser with an edit button in slot 2 and a create button in slot 6. Each
 * instance registers itself in a per-player static map, and one shared listener sends clicks and
 * closes to it. Clicking edit opens SettingListGUI at page 1. Clicking create closes the menu and
 * starts an async loop that asks the player in chat for a new gift pack name, rejecting invalid or
 * taken names. Once a name is accepted, it opens CreateGUI on the player's scheduler.
 */
package com.caldato.giftpack.gui;

import com.caldato.giftpack.GiftPack;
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
import pers.tany.yukinoaapi.interfacepart.scheduler.IScheduler;
import pers.tany.yukinoaapi.realizationpart.builder.ItemBuilder;
import pers.tany.yukinoaapi.realizationpart.player.Ask;

public class SelectGUI implements InventoryHolder {
    /**
     * Keyed by player UUID, so a newer SelectGUI for the same player replaces the older entry.
     */
    private static final Map<UUID, SelectGUI> ACTIVE_GUIS = new ConcurrentHashMap<>();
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
        ACTIVE_GUIS.clear();
        registered = false;
    }

    private final GiftPack plugin;
    private final Inventory inventory;
    private final Player viewer;
    private final String serial;

    public SelectGUI(GiftPack plugin, Player viewer) {
        this.plugin = plugin;
        this.viewer = viewer;
        this.serial = IRandom.createRandomString(8);

        registerListener(plugin);

        String title = IString.color(plugin.getLanguageManager().getMessage("gui.select.title"));
        // The holder is this instance, which lets the listeners recognise the menu through
        // getHolder.
        this.inventory = Bukkit.createInventory(this, 9, title);
        ACTIVE_GUIS.put(viewer.getUniqueId(), this);

        // 修改礼包
        IItemBuilder anvil = new ItemBuilder("ANVIL");
        // 创建礼包
        IItemBuilder workBench = new ItemBuilder(MaterialCompat.CRAFTING_TABLE);

        anvil.setDisplayName(plugin.getLanguageManager().getMessage("gui.select.edit-name"));
        anvil.addLoreAll(plugin.getLanguageManager().getMessageList("gui.select.edit-lore"));

        workBench.setDisplayName(plugin.getLanguageManager().getMessage("gui.select.create-name"));
        workBench.addLoreAll(plugin.getLanguageManager().getMessageList("gui.select.create-lore"));

        // These two slot numbers must match the slot tests in handleClick, or a click on a button
        // does nothing.
        inventory.setItem(2, anvil.getItemStack());
        inventory.setItem(6, workBench.getItemStack());
    }

    public String getSerial() {
        return serial;
    }

    @Override
    public Inventory getInventory() {
        return inventory;
    }

    private void handleClick(InventoryClickEvent event) {
        // Every click reaching here is cancelled first, including clicks in the player's own
        // inventory below the menu, so no item can be moved while it is open.
        event.setCancelled(true);
        // After cancelling, only clicks inside the menu itself on a non-empty slot go on to the
        // button checks.
        if (event.getClickedInventory() == null || !(event.getClickedInventory().getHolder() instanceof SelectGUI)) return;
        if (IItem.isEmpty(event.getCurrentItem())) return;

        // The clicked inventory is the 9-slot menu, so the raw slot here equals the menu slot
        // index set in the constructor.
        int slot = event.getRawSlot();

        // 修改礼包
        if (slot == 2) {
            IInventory.openInventory(new SettingListGUI(plugin, viewer, 1), viewer);
        } else if (slot == 6) {
            // The menu is closed before chat input is requested, which also lets the close
            // listener drop this instance from ACTIVE_GUIS.
            viewer.closeInventory();

            // The prompt loop runs in an async task; anything touching the player's inventory is
            // handed back through runAtEntity further down.
            IScheduler.runAsync(plugin, () -> {
                viewer.sendMessage(IString.color(plugin.getLanguageManager().getMessage("gui.create.input-name")));

                // Each pass creates a new Ask; an empty name, a name containing a dot or an
                // existing name sends an error message and asks again.
                while (true) {
                    Ask ask = new Ask(viewer);
                    ask.setQuitClose(true);

                    if (ask.getReason().isAnswer()) {
                        String giftName = ask.getAnswer();

                        // 检测礼包名是否合法
                        if (giftName.isEmpty() || giftName.contains(".")) {
                            viewer.sendMessage(IString.color(plugin.getLanguageManager().getMessage("gui.create.invalid-name")));
                            continue;
                        }

                        // 检测礼包名是否存在
                        if (plugin.getDataManager().hasGiftPack(giftName)) {
                            viewer.sendMessage(IString.color(plugin.getLanguageManager().getMessage("gui.create.already-exists")));
                            continue;
                        }

                        // 创建礼包
                        // The accepted name opens CreateGUI through the player's scheduler, and
                        // the return then ends the async task.
                        IScheduler.runAtEntity(plugin, viewer, () -> {
                            viewer.closeInventory();
                            IInventory.openInventory(new CreateGUI(plugin, viewer, giftName), viewer);
                        });

                        return;
                    }

                    // Reached when the Ask reason is not an answer, which ends the prompt without
                    // creating anything.
                    break;
                }
            });
        }
    }

    private void handleClose(InventoryCloseEvent event) {
        // Closing the chooser needs no save step, so only the map removal in the listener has an
        // effect.
        return;
    }

    /**
     * 独立的监听器类，只注册一次
     */
    private static class GUIListener implements Listener {
        @EventHandler
        public void onInventoryClick(InventoryClickEvent event) {
            if (!(event.getWhoClicked() instanceof Player)) {
                return;
            }
            Player player = (Player) event.getWhoClicked();

            // 获取对应的GUI实例
            SelectGUI gui = ACTIVE_GUIS.get(player.getUniqueId());
            if (gui == null) {
                return;
            }

            // 检查是否是自己的GUI
            if (!(event.getInventory().getHolder() instanceof SelectGUI)) {
                return;
            }

            // Unlike the close handler, no serial is compared here; any SelectGUI holder together
            // with a map entry for the player sends the click to that entry.
            gui.handleClick(event);
        }

        @EventHandler
        public void onInventoryClose(InventoryCloseEvent event) {
            if (!(event.getPlayer() instanceof Player)) {
                return;
            }
            if (!(event.getInventory().getHolder() instanceof SelectGUI)) {
                return;
            }
            Player player = (Player) event.getPlayer();

            SelectGUI gui = ACTIVE_GUIS.get(player.getUniqueId());
            if (gui == null) {
                return;
            }

            SelectGUI holderGui = (SelectGUI) event.getInventory().getHolder();
            // Only a close of the instance currently stored for the player removes the entry, so
            // closing an older menu leaves the newer one registered.
            if (holderGui.getSerial().equals(gui.getSerial())) {
                ACTIVE_GUIS.remove(player.getUniqueId());
                gui.handleClose(event);
            }
        }
    }
}
