/*
 * Stand-in for Bukkit's InventoryAction: what a click does with the items.
 */
package org.bukkit.event.inventory;

public enum InventoryAction {
    NOTHING, PICKUP_ALL, PLACE_ALL, MOVE_TO_OTHER_INVENTORY, DROP_ONE_SLOT, DROP_ALL_SLOT, COLLECT_TO_CURSOR
}
