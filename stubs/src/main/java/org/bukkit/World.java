/*
 * Stand-in for Bukkit's World: the one world of the stand-in server; dropped items are printed.
 */
package org.bukkit;

import org.bukkit.inventory.ItemStack;

public class World {
    private final String name;

    public World(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /** Prints the drop; the stand-in keeps no item entities. */
    public void dropItemNaturally(Location location, ItemStack item) {
        Bukkit.getServer().print("[drop] " + item + " at " + location);
    }
}
