/*
 * Replacement for YukiNoaAPI's ISerializer: turns an item into text and back. The text is a small
 * JSON object {"type","amount","name","lore"}; name and lore appear only when the item has them.
 * Data whose material this server lacks counts as a missing (removed-mod) item.
 */
package pers.tany.yukinoaapi.interfacepart.serializer;

import java.util.ArrayList;
import java.util.List;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.Plugin;

/**
 * Item text helpers.
 */
public interface ISerializer {

    /** @return the item as JSON text */
    static String serializerItemStack(ItemStack item) {
        JsonObject json = new JsonObject();
        json.addProperty("type", item.getType().name());
        json.addProperty("amount", item.getAmount());
        ItemMeta meta = item.getItemMeta();
        if (meta != null && meta.hasDisplayName()) {
            json.addProperty("name", meta.getDisplayName());
        }
        if (meta != null && meta.hasLore()) {
            JsonArray lore = new JsonArray();
            meta.getLore().forEach(lore::add);
            json.add("lore", lore);
        }
        return json.toString();
    }

    /** @return the item the text describes, or null when it is not item text or names no known material */
    static ItemStack deserializeItemStack(String data) {
        JsonObject json = parse(data);
        if (json == null || material(json) == null) {
            return null;
        }
        ItemStack item = new ItemStack(material(json), json.has("amount") ? json.get("amount").getAsInt() : 1);
        if (json.has("name") || json.has("lore")) {
            ItemMeta meta = item.getItemMeta();
            if (json.has("name")) {
                meta.setDisplayName(json.get("name").getAsString());
            }
            if (json.has("lore")) {
                List<String> lore = new ArrayList<>();
                for (JsonElement line : json.getAsJsonArray("lore")) {
                    lore.add(line.getAsString());
                }
                meta.setLore(lore);
            }
            item.setItemMeta(meta);
        }
        return item;
    }

    /** @return true when the text is item text whose material is not a constant of this server */
    static boolean isMissingItem(String data) {
        JsonObject json = parse(data);
        return json != null && json.has("type") && material(json) == null;
    }

    /** Logs, as a warning of the plug-in, that the item stored at {@code where} was removed. */
    static void logRemovedItem(Plugin plugin, String where, String data) {
        plugin.getLogger().warning("Removed an item whose material no longer exists (" + where + "): " + data);
    }

    private static JsonObject parse(String data) {
        try {
            JsonElement element = JsonParser.parseString(data);
            return element.isJsonObject() ? element.getAsJsonObject() : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static Material material(JsonObject json) {
        try {
            return Material.valueOf(json.get("type").getAsString());
        } catch (RuntimeException e) {
            return null;
        }
    }
}
