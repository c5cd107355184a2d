/*
 * Replacement for YukiNoaAPI's IItem: tells whether a slot holds nothing.
 */
package pers.tany.yukinoaapi.interfacepart.item;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;

/**
 * Item helpers.
 */
public interface IItem {

    /** @return true for null, AIR, or an amount of 0 or less */
    static boolean isEmpty(ItemStack item) {
        return item == null || item.getType() == Material.AIR || item.getAmount() <= 0;
    }
}
