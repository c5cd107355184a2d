/*
 * Shows one player's mail as a 54-slot paged chest: slots 0–44 hold up to 45 mails per page and
 * the bottom row holds page buttons, frame glass and a claim-all button. Each instance serves one
 * viewer and rebuilds the whole inventory through updateDisplay on construction and after every
 * action. While it does this, it records which slot shows which mail id so that a click can be
 * traced back to a mail. One static listener, registered once, sends click and close events to the
 * instance stored under the player's UUID. Claiming deserializes the stored item, gives it to the
 * player, then deletes the mail or rewrites it to hold whatever did not fit.
 */
package com.caldato.giftpack.gui;

import com.caldato.giftpack.GiftPack;
import com.caldato.giftpack.entity.MailData;

import java.time.Duration;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;

import pers.tany.yukinoaapi.interfacepart.builder.IItemBuilder;
import pers.tany.yukinoaapi.interfacepart.item.IItem;
import pers.tany.yukinoaapi.interfacepart.other.IRandom;
import pers.tany.yukinoaapi.interfacepart.other.IString;
import pers.tany.yukinoaapi.interfacepart.serializer.ISerializer;
import pers.tany.yukinoaapi.realizationpart.builder.ItemBuilder;
import pers.tany.yukinoaapi.realizationpart.item.GlassPaneUtil;

/**
 * 邮件邮箱 GUI — 45格内容 + 底部固定按钮行。
 * <p>
 * 内容区：0~44（每页 45 封邮件）
 * <ul><li>slot45：非第一页时为上一页，否则为框体玻璃板</li>
 * <li>slot49：全部领取</li>
 * <li>slot53：非最后一页时为下一页，否则为框体玻璃板</li></ul>
 */
public class MailGUI implements InventoryHolder {

    /**
     * Holds at most one GUI per player UUID; a newly constructed GUI replaces the player's
     * previous entry, and the close handler removes an entry only when the closing window's serial
     * matches it.
     */
    private static final Map<UUID, MailGUI> ACTIVE_GUIS = new ConcurrentHashMap<>();
    /**
     * Stops registerListener from adding a second listener; cleanup resets it so a later call
     * registers again.
     */
    private static boolean registered = false;

    /**
     * 注册事件监听器。
     */
    public static void registerListener(GiftPack plugin) {
        if (!registered) {
            Bukkit.getPluginManager().registerEvents(new GUIListener(), plugin);
            registered = true;
        }
    }

    /**
     * 清理所有活动 GUI 并重置注册状态。
     */
    public static void cleanup() {
        // After this, the listener finds no GUI for any player and ignores events from windows
        // opened earlier.
        ACTIVE_GUIS.clear();
        registered = false;
    }

    private final GiftPack plugin;
    private final Inventory inventory;
    private final Player viewer;
    /**
     * 1-based page number, clamped into range on every render.
     */
    private int currentPage;
    /**
     * Random 8-character tag that tells this window apart from a newer GUI for the same player
     * when close events arrive.
     */
    private final String serial;

    /**
     * Content slots are 0–44 and the bottom row is 45–53, with 49 in its middle.
     */
    private static final int ITEMS_PER_PAGE = 45;
    private static final int LAST_PAGE_SLOT = 45;
    private static final int CLAIM_ALL_SLOT = 49;
    private static final int NEXT_PAGE_SLOT = 53;

    /**
     * Rebuilt on each render; slots are filled one after another, so a mail that cannot be
     * displayed is skipped and later mails move left.
     */
    private final Map<Integer, Long> slotToMailId = new HashMap<>();
    /**
     * Needed because slots 45 and 53 hold frame glass when there is no page in that direction, and
     * that glass is still a non-empty item that passes handleClick's empty check.
     */
    private boolean hasLastPage, hasNextPage;

    public MailGUI(GiftPack plugin, Player player, int page) {
        this.plugin = plugin;
        this.viewer = player;
        // A page of 0 or below starts at 1; the upper bound is applied in updateDisplay once the
        // mail count is known.
        this.currentPage = Math.max(1, page);
        this.serial = IRandom.createRandomString(8);

        registerListener(plugin);

        String title = IString.color(plugin.getLanguageManager().getMessage("gui.mail.title"));
        // Using this as the holder lets the listener recognise the window with instanceof; 54
        // slots means six rows.
        this.inventory = Bukkit.createInventory(this, 54, title);
        // Registered before the first render, so the listener can route clicks as soon as the
        // inventory is opened.
        ACTIVE_GUIS.put(player.getUniqueId(), this);

        updateDisplay();
    }

    public String getSerial() { return serial; }

    public int getPage() { return currentPage; }

    public Inventory getInventory() { return inventory; }

    // ==================== 渲染 ====================

    private void updateDisplay() {
        // Both are cleared so no item or mail id from the previous page survives into the new one.
        inventory.clear();
        slotToMailId.clear();

        // 创建物品
        IItemBuilder frame = GlassPaneUtil.getStainedGlass(15);      // 黑色
        IItemBuilder pageL = GlassPaneUtil.getStainedGlass(11);      // 蓝色
        IItemBuilder pageR = GlassPaneUtil.getStainedGlass(1);       // 橙色
        // New builders are made on every render, so changed language messages show up on the next
        // refresh.
        IItemBuilder claimAll = new ItemBuilder("CHEST");

        frame.setDisplayName(plugin.getLanguageManager().getMessage("gui.mail.frame-name"));
        frame.addLoreAll(plugin.getLanguageManager().getMessageList("gui.mail.frame-lore"));

        pageL.setDisplayName(plugin.getLanguageManager().getMessage("gui.mail.last-page"));
        pageL.addLoreAll(plugin.getLanguageManager().getMessageList("gui.mail.last-page-lore"));

        pageR.setDisplayName(plugin.getLanguageManager().getMessage("gui.mail.next-page"));
        pageR.addLoreAll(plugin.getLanguageManager().getMessageList("gui.mail.next-page-lore"));

        claimAll.setDisplayName(plugin.getLanguageManager().getMessage("gui.mail.claim-all-name"));
        claimAll.addLoreAll(plugin.getLanguageManager().getMessageList("gui.mail.claim-all-lore"));

        // 获取邮件数据
        List<MailData> mails = plugin.getMailManager().getMails(viewer.getName());
        int totalMails = mails.size();
        // For example, 0 mails gives ceil(0) = 0, which is raised to 1; 45 mails gives 1 page, 46
        // gives 2 and 90 gives 2.
        int totalPages = Math.max(1, (int) Math.ceil((double) totalMails / ITEMS_PER_PAGE));

        // 修正页码
        if (currentPage > totalPages) currentPage = totalPages;
        // This matters after claiming: on page 3 with only 50 mails left, the page drops to 2
        // instead of showing an empty page.
        if (currentPage < 1) currentPage = 1;

        // slot45: 上一页玻璃板 或 框体
        if (currentPage > 1) {
            inventory.setItem(LAST_PAGE_SLOT, pageL.getItemStack());
            hasLastPage = true;
        } else {
            inventory.setItem(LAST_PAGE_SLOT, frame.getItemStack());
            hasLastPage = false;
        }

        // slot46-52: 框体
        for (int i = 46; i <= 52; i++) {
            // This loop also puts glass in slot 49, so the claim-all button has to be placed after
            // it or it would be overwritten.
            inventory.setItem(i, frame.getItemStack());
        }

        // slot49: 全部领取
        inventory.setItem(CLAIM_ALL_SLOT, claimAll.getItemStack());

        // slot53: 下一页玻璃板 或 框体
        if (currentPage < totalPages) {
            inventory.setItem(NEXT_PAGE_SLOT, pageR.getItemStack());
            hasNextPage = true;
        } else {
            inventory.setItem(NEXT_PAGE_SLOT, frame.getItemStack());
            hasNextPage = false;
        }

        // 填充邮件
        int startIdx = (currentPage - 1) * ITEMS_PER_PAGE;
        // For example, with 100 mails page 2 covers indexes 45–89 and page 3 covers 90–99.
        int endIdx = Math.min(startIdx + ITEMS_PER_PAGE, totalMails);

        int slot = 0;
        for (int i = startIdx; i < endIdx; i++) {
            MailData mail = mails.get(i);
            ItemStack display = buildDisplayItem(mail);
            // A null result means the stored item could not be deserialized or was empty; that
            // mail gets no slot, so it can only be cleared through claim all.
            if (display != null) {
                inventory.setItem(slot, display);
                slotToMailId.put(slot, mail.getId());
                slot++;
            }
        }
    }

    /**
     * 构建邮件展示物品：原物品 + Lore（来源 / 时间 / 过期）。
     */
    private ItemStack buildDisplayItem(MailData mail) {
        ItemStack original;
        try {
            original = ISerializer.deserializeItemStack(mail.getItemData());
        } catch (Exception e) {
            return null;
        }
        // A failed deserialization and an empty item are treated the same way.
        if (IItem.isEmpty(original)) return null;

        // 用 ItemBuilder 包裹，安全修改 Lore
        ItemBuilder display = new ItemBuilder(original.clone());
        List<String> lore = display.getLore();
        if (lore == null) lore = new ArrayList<>();
        else lore = new ArrayList<>(lore); // 防御不可变列表

        // 空行分隔
        lore.add("");

        // 来源
        String source = mail.getSource();
        // The source line is added only when the mail has a non-empty source.
        if (source != null && !source.isEmpty()) {
            lore.add(IString.color(plugin.getLanguageManager().getMessage("gui.mail.source", "source", source)));
        }

        // 时间
        String time = formatTime(mail.getCreateTime());
        lore.add(IString.color(plugin.getLanguageManager().getMessage("gui.mail.time", "time", time)));

        // 过期
        String expire = buildExpireLine(mail);
        // buildExpireLine returns an uncoloured message, so it is coloured here.
        lore.add(IString.color(expire));

        // 点击领取提示
        lore.add("");
        lore.add(IString.color(plugin.getLanguageManager().getMessage("gui.mail.click-to-claim")));

        display.setLore(lore);
        return display.getItemStack();
    }

    /**
     * Turns the stored ISO-style timestamp into "date hours:minutes" by replacing the T and
     * cutting to 16 characters; shorter strings are returned as they are, and null or empty gives
     * "-".
     */
    private String formatTime(String raw) {
        if (raw == null || raw.isEmpty()) return "-";
        // LocalDateTime.toString() 格式: yyyy-MM-ddTHH:mm:ss.SSS
        // 只取日期和时分，去掉秒和毫秒
        String s = raw.replace("T", " ");
        if (s.length() > 16) s = s.substring(0, 16);
        return s;
    }

    private String buildExpireLine(MailData mail) {
        // A configured value of zero or less means mails never expire.
        int days = plugin.getConfigManager().getMailboxExpireDays();
        if (days <= 0) {
            return plugin.getLanguageManager().getMessage("gui.mail.expire-never");
        }
        // A missing or unparseable creation time also falls back to the never-expires message.
        LocalDateTime createTime = parseCreateTime(mail.getCreateTime());
        if (createTime == null) {
            return plugin.getLanguageManager().getMessage("gui.mail.expire-never");
        }
        LocalDateTime expireTime = createTime.plusDays(days);
        // The duration is negative once the expiry has passed, and negative values are also below
        // 60 minutes, so expired mails show the expire-soon text.
        Duration remaining = Duration.between(LocalDateTime.now(), expireTime);
        if (remaining.toMinutes() < 60) {
            return plugin.getLanguageManager().getMessage("gui.mail.expire-soon");
        }
        Map<String, String> ph = new HashMap<>();
        ph.put("days", String.valueOf(remaining.toDays()));
        // For example, 3 days 5 hours 20 minutes remaining gives toDays 3 and toHours 77, and 77 %
        // 24 = 5, which shows as 3 days 5 hours.
        ph.put("hours", String.valueOf(remaining.toHours() % 24));
        return plugin.getLanguageManager().getMessage("gui.mail.expire", ph);
    }

    private LocalDateTime parseCreateTime(String raw) {
        if (raw == null || raw.isEmpty()) return null;
        try {
            // Expects the ISO local date-time form; anything else is caught and becomes null.
            return LocalDateTime.parse(raw);
        } catch (Exception e) {
            return null;
        }
    }

    // ==================== 领取动作 ====================

    private void claimSingle(long mailId) {
        // The mail is looked up again by id, so the claim uses the stored data rather than what
        // was displayed.
        MailData mail = plugin.getMailManager().getMail(viewer.getName(), mailId);
        // If the mail is no longer stored, the page is only redrawn.
        if (mail == null) {
            updateDisplay();
            viewer.updateInventory();
            return;
        }

        ItemStack reward;
        try {
            reward = ISerializer.deserializeItemStack(mail.getItemData());
        } catch (Exception e) {
            reward = null;
        }
        // A reward that is empty or cannot be deserialized is deleted without any message.
        if (IItem.isEmpty(reward)) {
            plugin.getMailManager().removeMail(viewer.getName(), mailId);
            updateDisplay();
            viewer.updateInventory();
            return;
        }

        // addItem returns the stacks that did not fit, keyed by argument index; with one argument
        // there is at most one entry.
        Map<Integer, ItemStack> remaining = viewer.getInventory().addItem(reward.clone());
        if (remaining != null && !remaining.isEmpty()) {
            ItemStack left = remaining.values().iterator().next();
            if (left != null && left.getType() != Material.AIR && left.getAmount() > 0) {
                String leftData = ISerializer.serializerItemStack(left);
                if (leftData != null && !leftData.isEmpty()) {
                    // The mail is rewritten to hold only the amount that did not fit, so the part
                    // already given is not delivered again.
                    mail.setItemData(leftData);
                    plugin.getMailManager().updateMail(mail);
                }
                viewer.sendMessage(IString.color(plugin.getLanguageManager().getMessage("mail.inventory-full")));
            } else {
                // A leftover entry that is air or has zero amount counts as a full claim.
                plugin.getMailManager().removeMail(viewer.getName(), mailId);
                viewer.sendMessage(IString.color(plugin.getLanguageManager().getMessage("mail.claim-success")));
            }
        } else {
            plugin.getMailManager().removeMail(viewer.getName(), mailId);
            viewer.sendMessage(IString.color(plugin.getLanguageManager().getMessage("mail.claim-success")));
        }

        updateDisplay();
        // updateInventory pushes the changed slots and the player's new items to the client.
        viewer.updateInventory();
    }

    /**
     * Goes through every mail in the player's list, across all pages, in list order, and stops at
     * the first one that does not fully fit.
     */
    private void claimAll() {
        List<MailData> mails = plugin.getMailManager().getMails(viewer.getName());
        // An empty mailbox only sends a message and does not redraw.
        if (mails.isEmpty()) {
            viewer.sendMessage(IString.color(plugin.getLanguageManager().getMessage("mail.empty")));
            return;
        }
        int claimed = 0;
        boolean inventoryFull = false;
        for (MailData mail : mails) {
            ItemStack reward;
            try {
                reward = ISerializer.deserializeItemStack(mail.getItemData());
            } catch (Exception e) {
                reward = null;
            }
            if (IItem.isEmpty(reward)) {
                // Broken entries are removed but not counted as claimed.
                plugin.getMailManager().removeMail(viewer.getName(), mail.getId());
                continue;
            }
            Map<Integer, ItemStack> remaining = viewer.getInventory().addItem(reward.clone());
            if (remaining == null || remaining.isEmpty()) {
                plugin.getMailManager().removeMail(viewer.getName(), mail.getId());
                claimed++;
            } else {
                ItemStack left = remaining.values().iterator().next();
                if (left == null || left.getType() == Material.AIR || left.getAmount() <= 0) {
                    plugin.getMailManager().removeMail(viewer.getName(), mail.getId());
                    claimed++;
                } else {
                    String leftData = ISerializer.serializerItemStack(left);
                    if (leftData != null && !leftData.isEmpty()) {
                        mail.setItemData(leftData);
                        plugin.getMailManager().updateMail(mail);
                    }
                    inventoryFull = true;
                    // Stopping here leaves every later mail untouched for a later claim.
                    break;
                }
            }
        }
        // Only fully delivered mails are counted; for example, with 5 mails where the third only
        // partly fits, claimed is 2 and both messages are sent.
        if (claimed > 0) {
            viewer.sendMessage(IString.color(plugin.getLanguageManager()
                    .getMessage("mail.claim-all-success", "count", String.valueOf(claimed))));
        }
        if (inventoryFull) {
            viewer.sendMessage(IString.color(plugin.getLanguageManager().getMessage("mail.inventory-full")));
        }
        updateDisplay();
        viewer.updateInventory();
    }

    // ==================== 事件处理 ====================

    private void handleClick(InventoryClickEvent event) {
        // The event is cancelled before any check, so no click while this window is open can move
        // items, including clicks in the player's own inventory.
        event.setCancelled(true);
        // After that, only clicks inside the mail window itself are acted on.
        if (event.getClickedInventory() == null || !(event.getClickedInventory().getHolder() instanceof MailGUI)) return;
        if (IItem.isEmpty(event.getCurrentItem())) return;

        // Raw slots 0–53 refer to the top inventory, which matches the slot constants.
        int slot = event.getRawSlot();

        if (slot == LAST_PAGE_SLOT && hasLastPage) {
            currentPage--;
            updateDisplay(); viewer.updateInventory(); return;
        }
        if (slot == NEXT_PAGE_SLOT && hasNextPage) {
            currentPage++;
            updateDisplay(); viewer.updateInventory(); return;
        }
        if (slot == CLAIM_ALL_SLOT) {
            claimAll(); return;
        }
        // Bottom-row slots other than 45, 49 and 53 fall through here and do nothing.
        if (slot < ITEMS_PER_PAGE) {
            Long mailId = slotToMailId.get(slot);
            if (mailId != null) claimSingle(mailId);
        }
    }

    private void handleClose(InventoryCloseEvent event) { /* no-op */ }

    // ==================== 监听器 ====================

    private static class GUIListener implements Listener {
        @EventHandler
        public void onInventoryClick(InventoryClickEvent event) {
            if (!(event.getWhoClicked() instanceof Player)) return;
            Player player = (Player) event.getWhoClicked();
            // The map lookup and the holder check are both required: the player must have a
            // registered mail GUI and the event must come from a mail window, and the instance
            // from the map is the one that handles the event.
            MailGUI gui = ACTIVE_GUIS.get(player.getUniqueId());
            if (gui == null) return;
            if (!(event.getInventory().getHolder() instanceof MailGUI)) return;
            gui.handleClick(event);
        }

        @EventHandler
        public void onInventoryClose(InventoryCloseEvent event) {
            if (!(event.getPlayer() instanceof Player)) return;
            if (!(event.getInventory().getHolder() instanceof MailGUI)) return;
            Player player = (Player) event.getPlayer();
            MailGUI gui = ACTIVE_GUIS.get(player.getUniqueId());
            if (gui == null) return;
            MailGUI holderGui = (MailGUI) event.getInventory().getHolder();
            // When a newer GUI has replaced this player's entry, closing the older window leaves
            // the newer entry in place.
            if (holderGui.getSerial().equals(gui.getSerial())) {
                ACTIVE_GUIS.remove(player.getUniqueId());
                gui.handleClose(event);
            }
        }
    }
}
