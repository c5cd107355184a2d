/*
 * Replacement for YukiNoaAPI's IItemBuilder: the item builder type the menus work with (name,
 * lore, the finished ItemStack). Implemented by realizationpart.builder.ItemBuilder.
 */
package pers.tany.yukinoaapi.interfacepart.builder;

import java.util.List;

import org.bukkit.inventory.ItemStack;

/**
 * Builds one item step by step.
 */
public interface IItemBuilder {

    /** Sets the display name, kept exactly as given. */
    void setDisplayName(String name);

    /** Appends one lore line. */
    void addLore(String line);

    /** Appends every line of the list to the lore. */
    void addLoreAll(List<String> lines);

    /** Replaces the lore. */
    void setLore(List<String> lore);

    /** @return a copy of the current lore (empty when there is none) */
    List<String> getLore();

    /** @return a copy of the built item */
    ItemStack getItemStack();
}
