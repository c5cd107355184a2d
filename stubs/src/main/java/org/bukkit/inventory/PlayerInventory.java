/*
 * Stand-in for Bukkit's PlayerInventory: 36 storage slots (0-8 hotbar) then armour and off-hand.
 */
package org.bukkit.inventory;

public class PlayerInventory extends Inventory {
    public PlayerInventory(InventoryHolder holder) {
        super(holder, 41, "Inventory");
    }

    @Override
    protected int storageSize() {
        return 36;
    }
}
