/*
 * Stand-in for Bukkit's HumanEntity: the side of a player that inventory events name.
 */
package org.bukkit.entity;

public interface HumanEntity extends Entity {
    String getName();
}
