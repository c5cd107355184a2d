/*
 * Stand-in for Bukkit's Player: an online player of the stand-in server, with an inventory, an
 * open menu, experience, permissions and the messages it is sent (printed as "[to NAME] ...").
 */
package org.bukkit.entity;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Sound;
import org.bukkit.command.CommandSender;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.permissions.PermissionAttachmentInfo;

public class Player implements HumanEntity, OfflinePlayer, CommandSender, InventoryHolder {
    private final String name;
    private final UUID uuid;
    private final PlayerInventory inventory = new PlayerInventory(this);
    private final Map<String, Boolean> permissions = new HashMap<>();
    private final Location location;
    private boolean op;
    private boolean online = true;
    private InventoryView openView;
    private int totalExp;
    private int level;
    private float exp;

    public Player(String name, boolean op, Location location) {
        this.name = name;
        this.uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(java.nio.charset.StandardCharsets.UTF_8));
        this.op = op;
        this.location = location;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public UUID getUniqueId() {
        return uuid;
    }

    @Override
    public boolean hasPlayedBefore() {
        return Bukkit.getOfflinePlayer(name).hasPlayedBefore();
    }

    @Override
    public boolean isOnline() {
        return online;
    }

    /** Stand-in only: set when the player quits. */
    public void setOnline(boolean online) {
        this.online = online;
    }

    @Override
    public void sendMessage(String message) {
        Bukkit.getServer().print("[to " + name + "] " + message);
    }

    @Override
    public boolean isOp() {
        return op;
    }

    @Override
    public void setOp(boolean op) {
        this.op = op;
    }

    /** Bukkit's rule: an explicit value, else the plugin.yml default, else ops have it. */
    @Override
    public boolean hasPermission(String node) {
        Boolean value = permissions.get(node.toLowerCase());
        if (value != null) return value;
        String def = Bukkit.getPluginManager().getPermissionDefault(node);
        if (def == null) return op;
        return switch (def) {
            case "true" -> true;
            case "false" -> false;
            case "not op", "notop", "!op" -> !op;
            default -> op;
        };
    }

    /** Stand-in only: what a permission plug-in would grant or deny. */
    public void setPermission(String node, boolean value) {
        permissions.put(node.toLowerCase(), value);
    }

    public Set<PermissionAttachmentInfo> getEffectivePermissions() {
        // Only the nodes set through setPermission appear, lower-cased; Bukkit's effective
        // permissions also include defaults and operator permissions.
        Set<PermissionAttachmentInfo> set = new HashSet<>();
        permissions.forEach((node, value) -> set.add(new PermissionAttachmentInfo(node, value)));
        return set;
    }

    public boolean performCommand(String command) {
        return Bukkit.dispatchCommand(this, command);
    }

    @Override
    public PlayerInventory getInventory() {
        return inventory;
    }

    /** The open menu; with none open, Bukkit hands out the player's crafting view. */
    public InventoryView getOpenInventory() {
        return openView != null ? openView : new InventoryView(this, new Inventory(null, 5, "Crafting"));
    }

    /** Stand-in only: the open menu, or null. */
    public InventoryView getOpenView() {
        return openView;
    }

    public InventoryView openInventory(Inventory inventory) {
        closeInventory();
        openView = new InventoryView(this, inventory);
        return openView;
    }

    public void closeInventory() {
        InventoryView old = openView;
        if (old == null) return;
        openView = null;
        Bukkit.getPluginManager().callEvent(new InventoryCloseEvent(old));
    }

    /**
     * Does nothing in this stub; Bukkit resends the inventory contents to the client.
     */
    public void updateInventory() {
    }

    public Location getLocation() {
        return location;
    }

    public org.bukkit.World getWorld() {
        return location.getWorld();
    }

    /**
     * The location argument is ignored and the sound is only printed; Bukkit plays it to the
     * client at that location.
     */
    public void playSound(Location location, Sound sound, float volume, float pitch) {
        Bukkit.getServer().print("[sound to " + name + "] " + sound + " " + volume + " " + pitch);
    }

    /** Adds experience points; levels go up by the game's formula. */
    public void giveExp(int amount) {
        totalExp += amount;
        float points = exp * toNextLevel() + amount;
        while (points >= toNextLevel()) {
            points -= toNextLevel();
            level++;
        }
        exp = points / toNextLevel();
    }

    private int toNextLevel() {
        return level >= 30 ? 9 * level - 158 : level >= 15 ? 5 * level - 38 : 2 * level + 7;
    }

    public int getTotalExperience() {
        return totalExp;
    }

    public float getExp() {
        return exp;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }
}
