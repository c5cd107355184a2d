/*
 * Stand-in for Bukkit's Inventory: numbered slots holding item stacks; addItem stacks onto
 * similar items up to the stack size, then fills empty slots, and returns what did not fit.
 */
package org.bukkit.inventory;

import java.util.HashMap;
import java.util.Map;
import org.bukkit.Material;

/**
 * A concrete class in this stub, where Bukkit's Inventory is an interface; it has no
 * getMaxStackSize or setMaxStackSize.
 */
public class Inventory {
    private final InventoryHolder holder;
    private final ItemStack[] slots;
    private final String title;

    public Inventory(InventoryHolder holder, int size, String title) {
        this.holder = holder;
        this.slots = new ItemStack[size];
        this.title = title;
    }

    public InventoryHolder getHolder() {
        return holder;
    }

    /** Stand-in only: the title the inventory was created with. */
    public String getTitle() {
        return title;
    }

    public int getSize() {
        return slots.length;
    }

    public ItemStack getItem(int index) {
        return slots[index];
    }

    public void setItem(int index, ItemStack item) {
        slots[index] = item == null || item.getType() == Material.AIR ? null : item;
    }

    public ItemStack[] getContents() {
        return slots.clone();
    }

    public void clear() {
        java.util.Arrays.fill(slots, null);
    }

    public int firstEmpty() {
        for (int i = 0; i < storageSize(); i++) {
            if (slots[i] == null) return i;
        }
        return -1;
    }

    /** The slots addItem may fill. */
    protected int storageSize() {
        return slots.length;
    }

    public HashMap<Integer, ItemStack> addItem(ItemStack... items) {
        HashMap<Integer, ItemStack> left = new HashMap<>();
        for (int n = 0; n < items.length; n++) {
            // A null item fails here with NullPointerException; Bukkit rejects null items with
            // IllegalArgumentException.
            ItemStack item = items[n].clone();
            // Stacks are capped only by the material's max stack size; Bukkit also caps them by
            // the inventory's own max stack size.
            int max = item.getMaxStackSize();
            for (int i = 0; i < storageSize() && item.getAmount() > 0; i++) {
                ItemStack slot = slots[i];
                if (slot != null && slot.isSimilar(item) && slot.getAmount() < max) {
                    int moved = Math.min(max - slot.getAmount(), item.getAmount());
                    slot.setAmount(slot.getAmount() + moved);
                    item.setAmount(item.getAmount() - moved);
                }
            }
            for (int i = 0; i < storageSize() && item.getAmount() > 0; i++) {
                if (slots[i] == null) {
                    ItemStack placed = item.clone();
                    placed.setAmount(Math.min(max, item.getAmount()));
                    slots[i] = placed;
                    item.setAmount(item.getAmount() - placed.getAmount());
                }
            }
            if (item.getAmount() > 0) left.put(n, item);
        }
        return left;
    }

    /** Stand-in only: the non-empty slots, for the server's view and inv actions. */
    public Map<Integer, ItemStack> nonEmpty() {
        Map<Integer, ItemStack> map = new java.util.TreeMap<>();
        for (int i = 0; i < slots.length; i++) {
            if (slots[i] != null) map.put(i, slots[i]);
        }
        return map;
    }
}
