/*
 * Replacement for YukiNoaAPI's IInventory: opens a menu (an InventoryHolder) for a player.
 */
package pers.tany.yukinoaapi.interfacepart.inventory;

import org.bukkit.entity.Player;
import org.bukkit.inventory.InventoryHolder;

/**
 * Menu helpers.
 */
public interface IInventory {

    /** Opens the holder's inventory for the player. */
    static void openInventory(InventoryHolder holder, Player player) {
        player.openInventory(holder.getInventory());
    }
}
