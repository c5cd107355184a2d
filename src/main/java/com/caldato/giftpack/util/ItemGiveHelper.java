/*
 * Delivers an item stack to a player's inventory. Whatever does not fit goes to the mailbox when
 * the mailbox is enabled and the mail manager accepts it; otherwise it is dropped at the player's
 * location. giveItem passes a clone to addItem and then walks the returned overflow map, using
 * dropSafely as the last resort. countFreeStorageSlots separately counts empty entries among the
 * first 36 inventory slots.
 */
package com.caldato.giftpack.util;

import com.caldato.giftpack.GiftPack;

import java.util.Map;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * 物品发放辅助类
 * 统一管理物品发放逻辑。
 */
public final class ItemGiveHelper {
    /**
     * Only this many leading entries of getContents are counted as storage slots.
     */
    private static final int STORAGE_SLOT_COUNT = 36;

    private ItemGiveHelper() {
    }

    /**
     * Returns how many overflow stacks went to the mailbox, not item amounts. Invalid input, a
     * full fit, or dropped leftovers all add nothing. Example: 3 stacks overflow with the mailbox
     * disabled, so all 3 are dropped and the method returns 0.
     */
    public static int giveItem(GiftPack plugin, Player player, ItemStack item, String source) {
        if (plugin == null || player == null || item == null) {
            return 0;
        }
        if (item.getType() == Material.AIR || item.getAmount() <= 0) {
            return 0;
        }

        Map<Integer, ItemStack> overflow = player.getInventory().addItem(item.clone());
        if (overflow == null || overflow.isEmpty()) {
            return 0;
        }

        boolean mailboxEnabled = plugin.getConfigManager().isMailboxEnabled();
        int sentToMail = 0;

        for (ItemStack remaining : overflow.values()) {
            if (remaining == null || remaining.getType() == Material.AIR || remaining.getAmount() <= 0) {
                continue;
            }
            // Mailbox delivery is tried per stack. If addMail returns false, the stack falls
            // through to being dropped instead.
            if (mailboxEnabled && plugin.getMailManager().addMail(player.getName(), remaining, source)) {
                sentToMail++;
                continue;
            }
            dropSafely(player, remaining);
        }

        return sentToMail;
    }

    public static int countFreeStorageSlots(Player player) {
        if (player == null) {
            return 0;
        }
        ItemStack[] contents = player.getInventory().getContents();
        if (contents == null) {
            return 0;
        }

        // Taking the minimum keeps the loop in bounds when contents has fewer than 36 entries.
        int detectedStorageSlots = Math.min(STORAGE_SLOT_COUNT, contents.length);
        int free = 0;
        for (int i = 0; i < detectedStorageSlots; i++) {
            ItemStack slot = contents[i];
            if (slot == null || slot.getType() == Material.AIR || slot.getAmount() <= 0) {
                free++;
            }
        }
        return free;
    }

    private static void dropSafely(Player player, ItemStack item) {
        try {
            player.getWorld().dropItemNaturally(player.getLocation(), item);
        } catch (Exception ignored) {
        }
    }
}
