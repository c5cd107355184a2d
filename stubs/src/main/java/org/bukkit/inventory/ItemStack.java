/*
 * Stand-in for Bukkit's ItemStack: a material, an amount and the item meta.
 */
package org.bukkit.inventory;

import java.util.Objects;
import org.bukkit.Material;
import org.bukkit.inventory.meta.ItemMeta;

public class ItemStack implements Cloneable {
    private Material type;
    private int amount;
    private ItemMeta meta;

    public ItemStack(Material type) {
        this(type, 1);
    }

    public ItemStack(Material type, int amount) {
        this.type = type;
        this.amount = amount;
    }

    public Material getType() {
        return type;
    }

    public void setType(Material type) {
        this.type = type;
    }

    public int getAmount() {
        return amount;
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }

    public int getMaxStackSize() {
        return type.getMaxStackSize();
    }

    public boolean hasItemMeta() {
        return meta != null && !meta.equals(new ItemMeta());
    }

    /** A copy of the meta, as Bukkit hands out; setItemMeta stores it back. */
    public ItemMeta getItemMeta() {
        return type == Material.AIR ? null : (meta == null ? new ItemMeta() : meta.clone());
    }

    /**
     * Always reports true here; Bukkit returns false when the meta cannot be applied to the item's
     * material.
     */
    public boolean setItemMeta(ItemMeta itemMeta) {
        meta = itemMeta == null ? null : itemMeta.clone();
        return true;
    }

    /** Same material and meta, amount aside. */
    public boolean isSimilar(ItemStack other) {
        return other != null && type == other.type
                && Objects.equals(hasItemMeta() ? meta : null, other.hasItemMeta() ? other.meta : null);
    }

    @Override
    public ItemStack clone() {
        ItemStack copy = new ItemStack(type, amount);
        copy.meta = meta == null ? null : meta.clone();
        return copy;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ItemStack s && amount == s.amount && isSimilar(s);
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, amount, hasItemMeta() ? meta : null);
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder(type + " x" + amount);
        if (meta != null && meta.hasDisplayName()) text.append(" \"").append(meta.getDisplayName()).append('"');
        if (meta != null && meta.hasLore()) text.append(" ").append(meta.getLore());
        // The text differs from Bukkit's ItemStack format, and colour codes are stripped.
        return text.toString().replaceAll("§.", "");
    }
}
