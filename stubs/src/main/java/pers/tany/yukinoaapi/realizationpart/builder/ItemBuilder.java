/*
 * Replacement for YukiNoaAPI's ItemBuilder: builds an item from a material name or from a copy of
 * an existing item, then sets its display name and lore as given (no colour translation).
 */
package pers.tany.yukinoaapi.realizationpart.builder;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

import pers.tany.yukinoaapi.interfacepart.builder.IItemBuilder;

/**
 * The item builder the menus use.
 */
public class ItemBuilder implements IItemBuilder {

    private final ItemStack item;

    /** Starts one item of the named material (a Material constant name). */
    public ItemBuilder(String material) {
        this(new ItemStack(Material.valueOf(material)));
    }

    /** Starts from a copy of the item. */
    public ItemBuilder(ItemStack item) {
        this.item = item.clone();
    }

    @Override
    public void setDisplayName(String name) {
        ItemMeta meta = item.getItemMeta();
        meta.setDisplayName(name);
        item.setItemMeta(meta);
    }

    @Override
    public void addLore(String line) {
        List<String> lore = getLore();
        lore.add(line);
        setLore(lore);
    }

    @Override
    public void addLoreAll(List<String> lines) {
        List<String> lore = getLore();
        lore.addAll(lines);
        setLore(lore);
    }

    @Override
    public void setLore(List<String> lore) {
        ItemMeta meta = item.getItemMeta();
        meta.setLore(lore);
        item.setItemMeta(meta);
    }

    @Override
    public List<String> getLore() {
        List<String> lore = item.getItemMeta().getLore();
        return lore == null ? new ArrayList<>() : new ArrayList<>(lore);
    }

    @Override
    public ItemStack getItemStack() {
        return item.clone();
    }
}
