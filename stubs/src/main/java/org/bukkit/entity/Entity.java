/*
 * Stand-in for Bukkit's Entity: the one kind here is the player.
 */
package org.bukkit.entity;

public interface Entity {
    String getName();
}
