/*
 * Queues gift packs for players by name, keeping each queued gift both as a row in
 * gift_pending_gives and as an entry in an in-memory map keyed by the lower-cased name. initialize
 * must run first. It creates the table and index, loads every row in id order, then drops entries
 * older than the configured expiry; reload repeats the load on a cleared map. add writes the row
 * before caching the entry, and take deletes a player's rows before removing the cached list, so
 * the database step decides success. take and cleanExpired share one cutoff rule, and
 * isKnownPlayer checks the server's player record and its name cache files.
 */
package com.caldato.giftpack.pending;

import com.caldato.giftpack.GiftPack;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;

/**
 * Holds gift packs granted to a player who was offline at the time, so they can be handed out
 * later.
 * <p>
 * Each pending entry carries a queued-at timestamp; the offline-give expiry setting drops entries
 * once they age past the configured number of days.
 * <p>
 * Persistent storage lives in the gift_pending_gives table and is cached in memory. The same
 * gift name can appear multiple times for one player, so every entry is kept instead of
 * de-duplicating.
 */
public class PendingGiveManager {

    /** One queued gift. Mutable giftName so rename can update it. */
    private static final class Entry {
        /**
         * Not final so renameGift can rewrite it in place on cached entries.
         */
        String giftName;
        /**
         * Written by add from LocalDateTime.toString(); isExpired compares this text directly
         * against the cutoff string.
         */
        final String createTime; // ISO LocalDateTime; may be null
        Entry(String giftName, String createTime) {
            this.giftName = giftName;
            this.createTime = createTime;
        }
    }

    /**
     * Supplies the database connection, the expiry days setting and the message, warning and error
     * output used throughout.
     */
    private final GiftPack plugin;
    // playerName (lowercase) -> queued entries, in insertion order.
    private final Map<String, List<Entry>> pending = new ConcurrentHashMap<>();

    public PendingGiveManager(GiftPack plugin) {
        this.plugin = plugin;
    }

    /** Creates the table if needed and loads all pending entries into memory. */
    public void initialize() {
        // The AUTOINCREMENT id gives each queued gift its own row, so repeats of one gift for a
        // player are separate rows and load can replay them in queue order.
        String createTable =
                "CREATE TABLE IF NOT EXISTS gift_pending_gives (" +
                        "id INTEGER PRIMARY KEY AUTOINCREMENT," +
                        "player_name TEXT NOT NULL," +
                        "gift_name TEXT NOT NULL," +
                        "create_time TEXT NOT NULL" +
                        ")";
        // The index on player_name serves the per-player DELETE in take.
        String createIndex =
                "CREATE INDEX IF NOT EXISTS idx_pending_player ON gift_pending_gives(player_name)";

        // A failure here is only logged; load still runs below and logs its own error if the table
        // is missing.
        try (Connection conn = plugin.getDataManager().getDatabaseManager().getConnection();
             Statement stmt = conn.createStatement()) {
            stmt.execute(createTable);
            stmt.execute(createIndex);
        } catch (SQLException e) {
            plugin.sendError("Failed to create pending give table: " + e.getMessage());
            e.printStackTrace();
        }

        // Loading before cleaning lets cleanExpired see every stored entry, and cleanExpired then
        // removes the aged rows from the table too.
        load();
        cleanExpired();
    }

    /** Re-reads pending records from the database. */
    public void reload() {
        // Clearing first keeps entries from being doubled, since load appends to any list already
        // in the map.
        pending.clear();
        load();
        cleanExpired();
    }

    private void load() {
        // ORDER BY id restores the order in which add inserted rows, so each player's list stays
        // in queue order.
        String sql = "SELECT player_name, gift_name, create_time FROM gift_pending_gives ORDER BY id ASC";
        int total = 0;
        try (Connection conn = plugin.getDataManager().getDatabaseManager().getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql);
             ResultSet rs = stmt.executeQuery()) {
            while (rs.next()) {
                String player = rs.getString("player_name");
                String giftName = rs.getString("gift_name");
                // Rows with a null player or gift name are skipped and not counted.
                if (player == null || giftName == null) {
                    continue;
                }
                // Keys are the player_name values exactly as stored; add always stores them
                // lower-cased, which is the form key() lookups use.
                pending.computeIfAbsent(player, k -> new ArrayList<>())
                        .add(new Entry(giftName, rs.getString("create_time")));
                total++;
            }
        } catch (SQLException e) {
            plugin.sendError("Failed to load pending gives: " + e.getMessage());
            e.printStackTrace();
        }

        // Nothing is printed when the table is empty or the query failed before the first row.
        if (total > 0) {
            plugin.sendMessage("§7[§6GiftPack§7] §7Loaded §e" + total + " §7pending offline gives");
        }
    }

    /** Player names are treated case-insensitively. */
    private static String key(String playerName) {
        // Locale.ROOT keeps the lower-casing independent of the server's default locale.
        return playerName.toLowerCase(Locale.ROOT);
    }

    /** True if the player has at least one queued gift. */
    public boolean hasPending(String playerName) {
        // No empty list stays in the map, because take removes the whole list and cleanExpired
        // removes emptied ones, so a present key means at least one entry.
        return pending.containsKey(key(playerName));
    }

    /** Queues a gift for a player (a same-name pack may be added multiple times). */
    public boolean add(String playerName, String giftName) {
        playerName = key(playerName);
        // The timestamp is taken once and used for both the row and the cached entry, so both
        // compare the same against a cutoff.
        String createTime = LocalDateTime.now().toString();
        String sql = "INSERT INTO gift_pending_gives (player_name, gift_name, create_time) VALUES (?, ?, ?)";
        try (Connection conn = plugin.getDataManager().getDatabaseManager().getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql)) {
            stmt.setString(1, playerName);
            stmt.setString(2, giftName);
            stmt.setString(3, createTime);
            stmt.executeUpdate();
        } catch (SQLException e) {
            plugin.sendError("Failed to save pending give: " + e.getMessage());
            e.printStackTrace();
            // On a failed insert the cache is left untouched and false is returned, so memory
            // never holds a gift the table lacks.
            return false;
        }

        // The entry is cached only after the insert has succeeded.
        pending.computeIfAbsent(playerName, k -> new ArrayList<>()).add(new Entry(giftName, createTime));
        return true;
    }

    /**
     * Claims all of a player's still-valid queued gift names and clears them (memory + database).
     * Expired entries are discarded (with a log) rather than returned.
     */
    public List<String> take(String playerName) {
        playerName = key(playerName);
        // Returns early, with no database work, for players with nothing cached.
        if (!pending.containsKey(playerName)) {
            return Collections.emptyList();
        }

        // All of the player's rows are deleted, expired ones included, because expired entries are
        // dropped rather than returned.
        String sql = "DELETE FROM gift_pending_gives WHERE player_name=?";
        try (Connection conn = plugin.getDataManager().getDatabaseManager().getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql)) {
            stmt.setString(1, playerName);
            stmt.executeUpdate();
        } catch (SQLException e) {
            plugin.sendError("Failed to remove pending gives: " + e.getMessage());
            e.printStackTrace();
            // If the delete fails, the cached entries stay in place so a later take can try again,
            // and nothing is handed out.
            return Collections.emptyList();
        }

        List<Entry> entries = pending.remove(playerName);
        // Covers the list having been removed since the containsKey check, for example by another
        // take or by cleanExpired.
        if (entries == null) {
            return Collections.emptyList();
        }
        // One cutoff is used for the whole list; it is null when expiry is off, in which case
        // isExpired keeps every entry.
        String cutoff = cutoff();

        List<String> gifts = new ArrayList<>();
        for (Entry entry : entries) {
            // With expiry at 7 days, an entry queued 8 days ago sorts before the cutoff and is
            // only logged, while one queued 2 days ago is returned.
            if (isExpired(entry, cutoff)) {
                logExpired(playerName, entry);
                continue;
            }
            gifts.add(entry.giftName);
        }
        // A gift queued several times appears once per queued entry, in queue order.
        return gifts;
    }

    /** Cutoff ISO time before which entries are expired, or null when expiry is disabled (<=0). */
    private String cutoff() {
        int days = plugin.getConfigManager().getOfflineGiveExpireDays();
        // For example, 30 days gives the ISO text of the current time minus 30 days; a value of 0
        // or below turns expiry off.
        return days <= 0 ? null : LocalDateTime.now().minusDays(days).toString();
    }

    /**
     * True if the entry is older than the cutoff, compared lexicographically on the ISO strings.
     * An entry with a missing or empty createTime is never treated as expired.
     */
    private static boolean isExpired(Entry entry, String cutoff) {
        // The null and empty checks come first, so disabled expiry or a missing timestamp
        // short-circuits before compareTo.
        return cutoff != null && entry.createTime != null && !entry.createTime.isEmpty()
                && entry.createTime.compareTo(cutoff) < 0;
    }

    /**
     * take and cleanExpired pass the map key here, so the logged name appears lower-cased.
     */
    private void logExpired(String displayName, Entry entry) {
        plugin.sendWarning("Queued gift pack '" + entry.giftName + "' for " + displayName
                + " expired (queued at " + entry.createTime + "), removed");
    }

    /** Drops queued entries older than the configured limit from memory and the database. */
    public int cleanExpired() {
        // With expiry disabled nothing is scanned and 0 is returned.
        String cutoff = cutoff();
        if (cutoff == null) {
            return 0;
        }
        int removed = 0;
        // Removing through the iterators lets entries and emptied lists be dropped while walking
        // the ConcurrentHashMap.
        Iterator<Map.Entry<String, List<Entry>>> it = pending.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, List<Entry>> mapEntry = it.next();
            Iterator<Entry> e = mapEntry.getValue().iterator();
            while (e.hasNext()) {
                Entry entry = e.next();
                if (isExpired(entry, cutoff)) {
                    logExpired(mapEntry.getKey(), entry);
                    e.remove();
                    removed++;
                }
            }
            // Emptied lists are removed so hasPending and take can keep treating a present key as
            // having a gift.
            if (mapEntry.getValue().isEmpty()) {
                it.remove();
            }
        }
        // Skips the database round trip when no cached entry has expired.
        if (removed == 0) {
            return 0;
        }

        // Symmetric with isExpired: only delete rows with a real createTime older than the cutoff.
        String sql = "DELETE FROM gift_pending_gives WHERE create_time <> '' AND create_time < ?";
        // The delete matches by cutoff alone, across all players, mirroring the in-memory pass
        // above.
        try (Connection conn = plugin.getDataManager().getDatabaseManager().getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql)) {
            stmt.setString(1, cutoff);
            stmt.executeUpdate();
        } catch (SQLException e) {
            plugin.sendError("Failed to clean expired pending gives: " + e.getMessage());
            e.printStackTrace();
        }
        // The count returned is the number of cached entries removed, not the number of rows the
        // delete affected.
        return removed;
    }

    // A player counts as known if hasPlayedBefore() is true or the name is listed in one of the
    // server's name caches at the world-container root:
    //   - <root>/usercache.json
    //   - <root>/usernamecache.json (uuid -> name map)
    private static final Pattern USERCACHE_NAME = Pattern.compile("\"name\"\\s*:\\s*\"([^\"]*)\"");
    // usernamecache.json is a flat { "<uuid>": "<name>", ... } map; capture the value of each entry.
    private static final Pattern FORGE_CACHE_NAME = Pattern.compile("\"[0-9a-fA-F-]{36}\"\\s*:\\s*\"([^\"]*)\"");

    /**
     * A name is known if the server reports the player has played before, or if either cache file
     * lists it case-insensitively; the files are read only when the earlier checks fail.
     */
    public static boolean isKnownPlayer(String playerName) {
        OfflinePlayer offline = Bukkit.getOfflinePlayer(playerName);
        return offline.hasPlayedBefore()
                || cacheContains("usercache.json", USERCACHE_NAME, playerName)
                || cacheContains("usernamecache.json", FORGE_CACHE_NAME, playerName);
    }

    /** True if the named cache file lists {@code playerName} via the given name-capturing pattern. */
    private static boolean cacheContains(String fileName, Pattern namePattern, String playerName) {
        try {
            // The file is looked up under the world container root and read whole on every call.
            File cache = new File(Bukkit.getWorldContainer(), fileName);
            if (!cache.isFile()) {
                return false;
            }
            // The text is scanned with the regex rather than parsed as JSON, so each match's group
            // 1 is one candidate name.
            String json = new String(Files.readAllBytes(cache.toPath()), StandardCharsets.UTF_8);
            Matcher m = namePattern.matcher(json);
            while (m.find()) {
                if (m.group(1).equalsIgnoreCase(playerName)) {
                    return true;
                }
            }
            return false;
        } catch (Exception ex) {
            return false;
        }
    }

    /** Rewrites the gift name on all pending entries when a gift pack is renamed. */
    public void renameGift(String oldName, String newName) {
        // Matching is exact and case-sensitive on gift_name, like the equals check on cached
        // entries below.
        String sql = "UPDATE gift_pending_gives SET gift_name=? WHERE gift_name=?";
        try (Connection conn = plugin.getDataManager().getDatabaseManager().getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql)) {
            stmt.setString(1, newName);
            stmt.setString(2, oldName);
            stmt.executeUpdate();
        } catch (SQLException e) {
            plugin.sendError("Failed to rename pending gives: " + e.getMessage());
            e.printStackTrace();
            // On failure the cache is not touched, so memory and the table keep the old name
            // together.
            return;
        }

        // Every player's list is walked, since any of them may hold the renamed gift, possibly
        // more than once.
        for (List<Entry> entries : pending.values()) {
            for (Entry entry : entries) {
                if (entry.giftName.equals(oldName)) {
                    entry.giftName = newName;
                }
            }
        }
    }

}
