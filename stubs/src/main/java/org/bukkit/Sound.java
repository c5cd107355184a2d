/*
 * Stand-in for Bukkit's Sound: the sound names this stand-in server knows.
 */
package org.bukkit;

public enum Sound {
    ENTITY_PLAYER_LEVELUP, ENTITY_EXPERIENCE_ORB_PICKUP, ENTITY_ITEM_PICKUP, BLOCK_NOTE_BLOCK_PLING,
    BLOCK_CHEST_OPEN, UI_BUTTON_CLICK
}
