/*
 * Executes the GiftPack command and all of its sub-commands. onCommand answers an empty or unknown
 * sub-command with the help list for the sender kind (player, op, console), then checks in order
 * that a player-only sub-command comes from a player, that an admin sub-command comes from an op
 * or the console, the gp.draw / gp.mail node, and the argument count, before one switch hands the
 * work to small methods. Claims (give) run the checks expiry, gp.kit, remaining count, cooldown and
 * free space, then share one delivery routine with admingive, convert and deliverPending: items
 * (overflow to the mailbox), money, exp, levels, configured commands and the receive sound. Every
 * text goes through the language manager.
 */
package com.caldato.giftpack.command;

import com.caldato.giftpack.GiftPack;
import com.caldato.giftpack.config.DataManager;
import com.caldato.giftpack.entity.GiftPackData;
import com.caldato.giftpack.entity.PlayerGiftData;
import com.caldato.giftpack.gui.CreateGUI;
import com.caldato.giftpack.gui.DrawListGUI;
import com.caldato.giftpack.gui.MailGUI;
import com.caldato.giftpack.gui.SelectGUI;
import com.caldato.giftpack.gui.ShowGUI;
import com.caldato.giftpack.pending.PendingGiveManager;
import com.caldato.giftpack.util.ItemGiveHelper;
import com.caldato.giftpack.util.PermissionHelper;
import com.caldato.giftpack.util.RegionTasks;
import com.caldato.giftpack.util.TimeFormatHelper;

import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

import pers.tany.yukinoaapi.interfacepart.inventory.IInventory;
import pers.tany.yukinoaapi.interfacepart.item.IItem;
import pers.tany.yukinoaapi.interfacepart.other.IRandom;
import pers.tany.yukinoaapi.interfacepart.other.IString;
import pers.tany.yukinoaapi.interfacepart.other.ITime;
import pers.tany.yukinoaapi.interfacepart.serializer.ISerializer;

/**
 * One instance serves every call and holds no state between calls beyond the plugin reference.
 * Each manager is fetched from the plugin at the moment it is used. Apart from the constructor and
 * onCommand, deliverPending is the only public method.
 */
public class Commands implements CommandExecutor {

    /** Sub-commands that open a menu or act on the sender's own name, so a player must send them. */
    private static final List<String> PLAYER_ONLY = List.of("draw", "show", "convert", "silent", "mail", "setting");
    /** Sub-commands for ops and the console, the op block of TabCompleter. */
    private static final List<String> ADMIN = List.of("setting", "admingive", "reload", "list", "set", "code",
            "create", "remove", "enable", "type", "number", "cooling", "space", "money", "exp", "level",
            "addlore", "dellore", "message", "clearnumber", "clearcooling", "rename", "expire");
    /** Refresh types known to RefreshTask and the GUIs. */
    private static final List<String> TYPES = List.of("normal", "daily", "weekly", "monthly");
    /**
     * The underscore keeps date and time in one command argument, for example 2030-05-01_18:30.
     * parseDate uses this formatter only when the text contains an underscore.
     */
    private static final DateTimeFormatter DATE_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd_HH:mm");

    /**
     * Every manager, the economy and the raw config are reached through this reference.
     */
    private final GiftPack plugin;

    public Commands(GiftPack plugin) {
        this.plugin = plugin;
    }

    /**
     * Every path returns true, so Bukkit never prints the command's registered usage text. Each
     * failure sends its own language message instead.
     */
    @Override
    public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
        // Only the sub-command is lower-cased. Pack names, player names and codes in later
        // arguments keep the case they were typed in.
        String sub = args.length == 0 ? "" : args[0].toLowerCase();
        // No arguments gives an empty sub-command, which is in no list. So a bare command shows
        // help, just as an unknown word does.
        if (!sub.equals("give") && !PLAYER_ONLY.contains(sub) && !ADMIN.contains(sub)) {
            help(sender);
            return true;
        }
        // null stands for the console or any other non-player sender. The permission checks below
        // let such senders through.
        Player player = sender instanceof Player ? (Player) sender : null;
        if (player == null && PLAYER_ONLY.contains(sub)) {
            tell(sender, "command.player-only");
            return true;
        }
        // Giving to another player (a third argument) is an admin action as well.
        boolean admin = ADMIN.contains(sub) || (sub.equals("give") && args.length > 2);
        // Every non-admin sub-command except mail is guarded by gp.draw, including give for
        // oneself. The pack's own kit node is only checked later, in claim.
        String node = sub.equals("mail") ? "gp.mail" : "gp.draw";
        // Both conditions require a player, so a non-player sender skips the op check and the node
        // check entirely.
        if ((admin && player != null && !player.isOp()) || (!admin && player != null && !player.hasPermission(node))) {
            tell(sender, "command.no-permission");
            return true;
        }
        // The count includes the sub-command itself. For example, "gp cooling starter" has 2
        // arguments, fewer than 3, so it gets usage.cooling. The default of 3 covers admingive,
        // set, rename, clearnumber, clearcooling and the field edits apart from enable and
        // dellore.
        int need = switch (sub) {
            case "draw", "silent", "mail", "setting", "list", "reload", "code" -> 1;
            case "show", "convert", "create", "remove", "enable", "dellore" -> 2;
            // The console has no self to give to, so give needs a target from it.
            case "give" -> player == null ? 3 : 2;
            default -> 3;
        };
        if (args.length < need) {
            tell(sender, "usage." + sub);
            return true;
        }

        DataManager data = plugin.getDataManager();
        switch (sub) {
            // player is non-null in every menu branch because PLAYER_ONLY senders were checked
            // above.
            case "draw" -> IInventory.openInventory(new DrawListGUI(plugin, player, 1), player);
            // The existence check runs first, so the contents menu is only opened for a pack that
            // exists.
            case "show" -> {
                if (pack(sender, args[1]) != null) {
                    IInventory.openInventory(new ShowGUI(plugin, player, args[1]), player);
                }
            }
            case "setting" -> IInventory.openInventory(new SelectGUI(plugin, player), player);
            case "mail" -> {
                if (!plugin.getConfigManager().isMailboxEnabled()) {
                    tell(sender, "command.mail-disabled");
                } else {
                    IInventory.openInventory(new MailGUI(plugin, player, 1), player);
                }
            }
            // The boolean returned by toggleSilent picks the message: true sends silent-on.
            case "silent" -> tell(sender, data.toggleSilent(player.getName()) ? "command.silent-on" : "command.silent-off");
            case "convert" -> convert(player, args[1]);
            case "give" -> give(sender, args);
            case "admingive" -> adminGive(sender, args[1], args[2]);
            case "list" -> list(sender);
            case "reload" -> reload(sender);
            case "code" -> code(sender, args);
            case "set" -> {
                if (pack(sender, args[1]) == null) {
                    return true;
                }
                // A code already bound to any pack, including this same one, is refused. This
                // keeps every code unique across packs.
                if (data.findGiftByCode(args[2]) != null) {
                    tell(sender, "command.code-in-use", "code", args[2]);
                } else {
                    data.addRedemptionCode(args[1], args[2]);
                    tell(sender, "command.code-set", "code", args[2], "name", args[1]);
                }
            }
            case "create" -> create(sender, args[1]);
            case "remove" -> {
                // "*" deletes every pack. An unknown name yields an empty list after the not-found
                // message, so the loop does nothing.
                List<String> gifts = gifts(sender, args[1]);
                for (String gift : gifts) {
                    // deleteGiftPack also drops the pack's player records and codes.
                    data.deleteGiftPack(gift);
                    tell(sender, "command.delete-success", "name", gift);
                }
            }
            case "rename" -> rename(sender, args[1], args[2]);
            case "clearnumber", "clearcooling" -> {
                // args[1] is a player name and args[2] a pack name or "*". "*" skips the existence
                // check and reaches DataManager unchanged. The player name is not checked here.
                if (!args[2].equals("*") && pack(sender, args[2]) == null) {
                    return true;
                }
                if (sub.equals("clearnumber")) {
                    data.resetPlayerReceiveCount(args[1], args[2]);
                } else {
                    data.resetPlayerCooling(args[1], args[2]);
                }
                tell(sender, "command." + sub + "-success", "player", args[1], "name", args[2]);
            }
            default -> {
                // The field commands: enable, type, number, cooling, space, money, exp, level,
                // addlore, dellore, message, expire.
                GiftPackData pack = pack(sender, args[1]);
                if (pack != null) {
                    edit(sender, sub, pack, args);
                }
            }
        }
        return true;
    }

    /**
     * 发送帮助（玩家 / OP / 控制台各一份）
     */
    private void help(CommandSender sender) {
        String path = !(sender instanceof Player) ? "help.console" : sender.isOp() ? "help.op" : "help.player";
        // Each configured help line is coloured and sent as a separate message.
        for (String line : plugin.getLanguageManager().getMessageList(path)) {
            sender.sendMessage(IString.color(line));
        }
    }

    /**
     * give &lt;gift|*&gt; [player|*]：为自己或在线玩家领取（走全部领取检查）
     */
    private void give(CommandSender sender, String[] args) {
        // For "*", each pack is claimed in turn and each can be refused on its own, so an expired
        // pack does not stop the others.
        List<String> gifts = gifts(sender, args[1]);
        if (gifts.isEmpty()) {
            return;
        }
        // Two arguments can only come from a player, because the console needs three for give.
        // This makes the cast safe.
        if (args.length == 2) {
            Player player = (Player) sender;
            gifts.forEach(gift -> claim(player, gift, sender));
            return;
        }
        // A self-claim runs directly, while each target's claims run inside the task handed to
        // RegionTasks.atPlayer for that player.
        for (Player target : targets(sender, args[2])) {
            RegionTasks.atPlayer(plugin, target, () -> gifts.forEach(gift -> claim(target, gift, sender)));
        }
    }

    /**
     * 领取礼包：过期、kit 权限、剩余次数、冷却、背包空位依次检查，通过后发放并记录
     */
    private void claim(Player player, String gift, CommandSender sender) {
        // The pack is looked up again here. If it was removed before a scheduled claim runs, the
        // sender gets the not-found message.
        GiftPackData pack = plugin.getDataManager().getGiftPack(gift);
        if (pack == null) {
            tell(sender, "command.gift-not-found", "name", gift);
            return;
        }
        String name = pack.getColor() + gift;
        PermissionHelper.GiftPermResult perm = PermissionHelper.calculate(player, gift);
        // When no record exists, a new one is built. It is only saved if every check passes.
        PlayerGiftData record = plugin.getDataManager().getPlayerGiftData(player.getName(), gift);
        if (record == null) {
            record = new PlayerGiftData(player.getName(), gift);
        }
        // The stored cooling time is the moment the cooldown ends, as the GUIs read it.
        LocalDateTime now = LocalDateTime.now();
        LocalDateTime coolingEnd = record.getCoolingTime();
        // refusal holds the language key of the first failed check, in fixed order. extraKey and
        // extraValue default to the pack's space so the no-space message can fill {space}; the
        // cooling branch swaps them for {time}.
        String refusal = null;
        String extraKey = "space";
        String extraValue = String.valueOf(pack.getSpace());
        if (pack.isExpired()) {
            refusal = "command.give-expired";
        } else if (!perm.hasKitPermission) {
            refusal = "command.give-no-kit";
        } else if (perm.getMaxNumber(pack.getNumber()) - record.getReceiveCount() <= 0) {
            refusal = "command.give-limit";
        } else if (coolingEnd != null && coolingEnd.isAfter(now)) {
            refusal = "command.give-cooling";
            // Rounded up, so one second left still shows one minute.
            long minutes = (Duration.between(now, coolingEnd).toMillis() + 59_999) / 60_000;
            extraKey = "time";
            // The minutes are clamped to the int range because ITime.getDay takes an int.
            extraValue = TimeFormatHelper.formatCooldown(ITime.getDay((int) Math.min(Integer.MAX_VALUE, minutes)));
        } else if (ItemGiveHelper.countFreeStorageSlots(player) < pack.getSpace()) {
            refusal = "command.give-no-space";
        }
        if (refusal != null) {
            // When someone else ran the command, both the claimer and the sender see the same
            // refusal.
            tell(player, refusal, "name", name, extraKey, extraValue);
            if (sender != player) {
                tell(sender, refusal, "name", name, extraKey, extraValue);
            }
            return;
        }

        // Delivery runs first, and only afterwards are the claim count and cooldown recorded and
        // saved.
        deliver(player, pack);
        record.incrementReceiveCount();
        // getCooldownReduction is Integer.MAX_VALUE for full immunity, so compare before
        // subtracting.
        int reduce = perm.getCooldownReduction();
        // The cooldown is passed in minutes. For example, cooling 90 with a reduction of 30 stores
        // 60, while a reduction of 90 or more stores 0.
        record.setCooling(reduce >= pack.getCooling() ? 0 : pack.getCooling() - reduce);
        plugin.getDataManager().updatePlayerGiftData(record);
        tell(player, "command.give-success", "name", name);
        if (sender != player) {
            tell(sender, "command.give-other-success", "name", name, "player", player.getName());
        }

        if (pack.isEnableMessage()) {
            String own = pack.getMessage();
            // An empty message, null, or the literal "null" (what "message null" stores) falls
            // back to the shared language text.
            String text = own == null || own.isEmpty() || own.equalsIgnoreCase("null")
                    ? plugin.getLanguageManager().getMessage("command.give-broadcast")
                    : own;
            // {name} receives the colour-prefixed pack name.
            text = IString.color(text.replace("{player}", player.getName()).replace("{name}", name));
            for (Player online : Bukkit.getOnlinePlayers()) {
                // Silent players are skipped, including the claimer when they are silent.
                if (!plugin.getDataManager().isSilent(online.getName())) {
                    online.sendMessage(text);
                }
            }
        }
    }

    /**
     * 发放礼包内容（物品、金钱、经验、等级、指令、音效），不做任何检查，不计次数
     */
    private void deliver(Player player, GiftPackData pack) {
        // This colour-prefixed label is passed to ItemGiveHelper.giveItem with each item.
        String source = pack.getColor() + pack.getName();
        // This sums what giveItem returns; the give-mailed message reports the total as the number
        // of items sent to the mailbox.
        int mailed = 0;
        for (String itemData : pack.getItemList()) {
            // Empty slots and items of removed mods are skipped, as DataManager treats them.
            if (itemData == null || itemData.isEmpty() || "null".equals(itemData) || ISerializer.isMissingItem(itemData)) {
                continue;
            }
            ItemStack item = ISerializer.deserializeItemStack(itemData);
            // An item that deserialises to empty is skipped and adds nothing to the count.
            if (!IItem.isEmpty(item)) {
                mailed += ItemGiveHelper.giveItem(plugin, player, item, source);
            }
        }
        if (mailed > 0) {
            tell(player, "command.give-mailed", "count", String.valueOf(mailed));
        }

        // Money is skipped when no economy is hooked in. It only needs to be non-zero, whereas exp
        // and level must be positive; through commands it is never negative because edit requires
        // at least 0.
        if (plugin.getEconomy() != null && pack.getMoney() != 0) {
            plugin.getEconomy().depositPlayer(player, pack.getMoney());
        }
        if (pack.getExp() > 0) {
            player.giveExp(pack.getExp());
        }
        // Levels are added on top of the player's current level rather than replacing it.
        if (pack.getLevel() > 0) {
            player.setLevel(player.getLevel() + pack.getLevel());
        }

        // Global commands run first, then the list under "GiftPackCommands.<pack name>". Each list
        // is gated by its own config switch and read fresh from the plugin config.
        List<String> commands = new ArrayList<>();
        if (plugin.getConfigManager().isEnableGlobalCommands()) {
            commands.addAll(plugin.getConfig().getStringList("GlobalCommands"));
        }
        if (plugin.getConfigManager().isEnableGiftPackCommands()) {
            commands.addAll(plugin.getConfig().getStringList("GiftPackCommands." + pack.getName()));
        }
        // "player" runs the command as the player and "op" as the player with temporary op. Any
        // other value, in any case, runs it from the console.
        String executor = plugin.getConfigManager().getCommandExecutor();
        for (String command : commands) {
            String line = command.replace("{player}", player.getName());
            if ("player".equalsIgnoreCase(executor)) {
                player.performCommand(line);
            } else if ("op".equalsIgnoreCase(executor)) {
                // The player holds op for this one command only.
                boolean wasOp = player.isOp();
                try {
                    player.setOp(true);
                    player.performCommand(line);
                } finally {
                    player.setOp(wasOp);
                }
            } else {
                RegionTasks.consoleCommand(plugin, line);
            }
        }

        plugin.getSoundHelper().playSound(player, plugin.getConfigManager().getReceiveSoundVolume(),
                plugin.getConfigManager().getReceiveSoundPitch());
    }

    /**
     * 发放离线期间排队的礼包（进服 20 tick 后由 JoinReminderListener 调用）
     */
    public void deliverPending(Player player) {
        // Queued gifts are looked up by name and delivered without any claim checks or claim
        // counting.
        for (String gift : plugin.getPendingGiveManager().take(player.getName())) {
            GiftPackData pack = plugin.getDataManager().getGiftPack(gift);
            // A pack deleted while the gift was queued is dropped.
            if (pack != null) {
                deliver(player, pack);
                tell(player, "command.give-received", "name", pack.getColor() + gift);
            }
        }
    }

    /**
     * admingive &lt;gift|*&gt; &lt;player|*&gt;：无检查发放；离线但来过服务器的玩家排队到进服时
     */
    private void adminGive(CommandSender sender, String giftArg, String target) {
        List<String> gifts = gifts(sender, giftArg);
        if (gifts.isEmpty()) {
            return;
        }
        // A name that is neither "*" nor online takes the queue path. "*" never queues, so offline
        // players are left out of it.
        if (!target.equals("*") && Bukkit.getPlayerExact(target) == null) {
            // A name the server has never seen is refused, and nothing is queued for it.
            if (!PendingGiveManager.isKnownPlayer(target)) {
                tell(sender, "command.unknown-player", "player", target);
                return;
            }
            for (String gift : gifts) {
                // Only gifts that add accepts are reported as queued.
                if (plugin.getPendingGiveManager().add(target, gift)) {
                    tell(sender, "command.admingive-queued", "name", gift, "player", target);
                }
            }
            return;
        }
        for (Player player : targets(sender, target)) {
            for (String gift : gifts) {
                // The pack is read here, outside the task. admingive-success is sent when the task
                // is handed over, not from inside it.
                GiftPackData pack = plugin.getDataManager().getGiftPack(gift);
                RegionTasks.atPlayer(plugin, player, () -> {
                    deliver(player, pack);
                    tell(player, "command.give-received", "name", pack.getColor() + gift);
                });
                tell(sender, "command.admingive-success", "name", gift, "player", player.getName());
            }
        }
    }

    /**
     * convert &lt;code&gt;：兑换码发放其礼包一次，随后作废该码
     */
    private void convert(Player player, String code) {
        // No kit, count, cooldown or space check applies to a redeemed code.
        String gift = plugin.getDataManager().findGiftByCode(code);
        GiftPackData pack = gift == null ? null : plugin.getDataManager().getGiftPack(gift);
        // removeRedemptionCode fails when the code was used up meanwhile.
        if (pack == null || !plugin.getDataManager().removeRedemptionCode(gift, code)) {
            tell(player, "command.convert-invalid", "code", code);
            return;
        }
        deliver(player, pack);
        tell(player, "command.convert-success", "name", pack.getColor() + gift);
    }

    /**
     * code：列出全部兑换码；code &lt;gift&gt;：列出该礼包的码；code &lt;gift&gt; &lt;amount&gt;：生成新码
     */
    private void code(CommandSender sender, String[] args) {
        DataManager data = plugin.getDataManager();
        // Packs whose code list is empty are skipped. code-none is sent only when no pack has any
        // code.
        if (args.length == 1) {
            boolean any = false;
            for (Map.Entry<String, List<String>> entry : data.getAllRedemptionCodes().entrySet()) {
                if (!entry.getValue().isEmpty()) {
                    any = true;
                    listCodes(sender, entry.getKey(), entry.getValue());
                }
            }
            if (!any) {
                tell(sender, "command.code-none");
            }
            return;
        }
        if (pack(sender, args[1]) == null) {
            return;
        }
        if (args.length == 2) {
            List<String> codes = data.getRedemptionCodes(args[1]);
            if (codes.isEmpty()) {
                tell(sender, "command.code-none");
            } else {
                listCodes(sender, args[1], codes);
            }
            return;
        }
        // The minimum of 1 means "gp code starter 0" is refused as an invalid number.
        int amount = number(sender, args[2], 1);
        if (amount < 0) {
            return;
        }
        // ThreadLocalRandom.nextInt(a, b) requires a < b, so MaxLength must be at least MinLength.
        // With both set to 12, every code has 12 characters.
        int min = plugin.getConfigManager().getMinLength();
        int max = plugin.getConfigManager().getMaxLength();
        // The header goes out before the codes, and each new code follows on its own line.
        tell(sender, "command.code-created", "name", args[1], "amount", String.valueOf(amount));
        for (int i = 0; i < amount; i++) {
            String code;
            // The code is drawn again until no pack holds it.
            do {
                code = IRandom.createRandomString(ThreadLocalRandom.current().nextInt(min, max + 1));
            } while (data.findGiftByCode(code) != null);
            data.addRedemptionCode(args[1], code);
            tell(sender, "command.code-line", "code", code);
        }
    }

    private void listCodes(CommandSender sender, String gift, List<String> codes) {
        // One header line with the pack name and code count, then one line per code.
        tell(sender, "command.code-list", "name", gift, "count", String.valueOf(codes.size()));
        for (String code : codes) {
            tell(sender, "command.code-line", "code", code);
        }
    }

    /**
     * create &lt;gift&gt;：玩家打开创建箱子；控制台直接以配置默认值创建空礼包
     */
    private void create(CommandSender sender, String name) {
        // Name rules apply to both senders before any menu opens.
        if (!validName(sender, name)) {
            return;
        }
        // For a player nothing is created here; only the creation menu is opened.
        if (sender instanceof Player) {
            Player player = (Player) sender;
            IInventory.openInventory(new CreateGUI(plugin, player, name), player);
            return;
        }
        // 54 empty slots, as CreateGUI saves a chest left empty.
        plugin.getDataManager().createGiftPack(new GiftPackData(name,
                plugin.getConfigManager().getDefaultNumber(),
                plugin.getConfigManager().getDefaultCooling(),
                plugin.getConfigManager().getDefaultSpace(),
                plugin.getConfigManager().isDefaultEnableMessage(),
                new ArrayList<>(Collections.nCopies(54, "null"))));
        tell(sender, "command.create-success", "name", name);
    }

    /**
     * rename &lt;old&gt; &lt;new&gt;：改名，玩家数据、兑换码与排队赠送一并迁移
     */
    private void rename(CommandSender sender, String oldName, String newName) {
        // The old name must exist, and the new one must have no dot, be non-empty and be unused.
        if (pack(sender, oldName) == null || !validName(sender, newName)) {
            return;
        }
        // renameGiftPack moves the player records and codes itself.
        if (plugin.getDataManager().renameGiftPack(oldName, newName)) {
            // Queued gifts under the old name move with the pack, so deliverPending finds them
            // under the new name. Nothing is moved when renameGiftPack returns false.
            plugin.getPendingGiveManager().renameGift(oldName, newName);
            tell(sender, "command.rename-success", "old", oldName, "name", newName);
        } else {
            tell(sender, "command.name-exists", "name", newName);
        }
    }

    /**
     * 修改礼包的单个字段并保存
     */
    private void edit(CommandSender sender, String sub, GiftPackData pack, String[] args) {
        // Two-argument edits (enable, dellore) start with an empty value. After the switch, key
        // and value fill the success message.
        String value = args.length > 2 ? args[2] : "";
        String key = "command." + sub + "-success";
        switch (sub) {
            case "enable" -> {
                pack.setEnableMessage(!pack.isEnableMessage());
                key = pack.isEnableMessage() ? "command.enable-on" : "command.enable-off";
            }
            case "type" -> {
                value = value.toLowerCase();
                if (!TYPES.contains(value)) {
                    // The error echoes the argument as typed, not lower-cased.
                    tell(sender, "command.invalid-type", "value", args[2]);
                    return;
                }
                pack.setType(value);
            }
            case "addlore" -> {
                // Every argument from the third on is joined with spaces, so lore can contain
                // several words. Colour codes are translated before storing, unlike message.
                value = IString.color(String.join(" ", List.of(args).subList(2, args.length)));
                List<String> lore = pack.getLore();
                lore.add(value);
                pack.setLore(lore);
            }
            case "dellore" -> {
                List<String> lore = pack.getLore();
                if (lore.isEmpty()) {
                    tell(sender, "command.dellore-empty", "name", pack.getName());
                    return;
                }
                // The last lore line is removed, and its text is reported back as the value.
                value = lore.remove(lore.size() - 1);
                pack.setLore(lore);
            }
            case "message" -> {
                // Stored with & codes; the claim broadcast and the settings list colour it.
                value = String.join(" ", List.of(args).subList(2, args.length));
                if (value.equalsIgnoreCase("null")) {
                    key = "command.message-reset";
                    value = "null";
                }
                pack.setMessage(value);
            }
            case "expire" -> {
                if (value.equalsIgnoreCase("remove")) {
                    key = "command.expire-removed";
                    pack.setExpireDateTime(null);
                } else {
                    // "remove" in any case clears the date; any other text must parse as a date.
                    LocalDateTime time = parseDate(value);
                    if (time == null) {
                        tell(sender, "command.invalid-date", "value", value);
                        return;
                    }
                    pack.setExpireDateTime(time);
                    // For example, 2030-05-01_18:30 is reported as "2030-05-01 18:30", because
                    // LocalDateTime.toString joins date and time with T.
                    value = time.toString().replace("T", " ");
                }
            }
            default -> {
                // number, cooling (minutes), space, money, exp, level
                int n = number(sender, value, 0);
                if (n < 0) {
                    return;
                }
                switch (sub) {
                    case "number" -> pack.setNumber(n);
                    case "cooling" -> pack.setCooling(n);
                    case "space" -> pack.setSpace(n);
                    case "money" -> pack.setMoney(n);
                    case "exp" -> pack.setExp(n);
                    // Only six sub-commands reach this switch, so this default is "level".
                    default -> pack.setLevel(n);
                }
            }
        }
        // Every refusal above returns before this line, so nothing is saved and no success message
        // is sent for refused input.
        plugin.getDataManager().updateGiftPack(pack);
        tell(sender, key, "name", pack.getName(), "value", value);
    }

    /** yyyy-MM-dd (00:00) or yyyy-MM-dd_HH:mm; null when neither fits. */
    private static LocalDateTime parseDate(String text) {
        try {
            // "2000-01-01" becomes midnight of that day. Any text that fails to parse, such as
            // month 13, yields null.
            return text.contains("_") ? LocalDateTime.parse(text, DATE_TIME) : LocalDate.parse(text).atStartOfDay();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * list：按顺序列出礼包及类型、次数、冷却、到期时间
     */
    private void list(CommandSender sender) {
        List<String> names = plugin.getDataManager().getAllGiftPackNames();
        if (names.isEmpty()) {
            tell(sender, "command.list-empty");
            return;
        }
        tell(sender, "command.list-header", "count", String.valueOf(names.size()));
        // index advances only for printed packs, so a name without stored data leaves no gap in
        // the numbering.
        int index = 1;
        for (String gift : names) {
            GiftPackData pack = plugin.getDataManager().getGiftPack(gift);
            if (pack == null) {
                continue;
            }
            LocalDateTime expire = pack.getExpireDateTime();
            tell(sender, "command.list-entry", "index", String.valueOf(index++), "name", pack.getColor() + gift,
                    "type", pack.getType(), "number", String.valueOf(pack.getNumber()),
                    "cooling", TimeFormatHelper.formatCooldown(ITime.getDay(pack.getCooling())),
                    "expire", expire == null ? plugin.getLanguageManager().getMessage("command.list-expire-none")
                            : expire.toString().replace("T", " "));
        }
    }

    /**
     * reload：先 reloadConfig，再依次重载语言、配置、音效、数据、邮箱、离线赠送
     */
    private void reload(CommandSender sender) {
        // This is Bukkit's reread of config.yml. deliver reads GlobalCommands and GiftPackCommands
        // from it directly, so those lists take effect right after.
        plugin.reloadConfig();
        plugin.getLanguageManager().loadLanguage();
        plugin.getConfigManager().loadConfig();
        plugin.initSoundHelper();
        plugin.getDataManager().reloadData();
        plugin.getMailManager().reload();
        plugin.getPendingGiveManager().reload();
        tell(sender, "command.reload-success");
    }

    // ==================== 共用检查 ====================

    /** The pack, or null after telling the sender it does not exist. */
    private GiftPackData pack(CommandSender sender, String name) {
        GiftPackData pack = plugin.getDataManager().getGiftPack(name);
        if (pack == null) {
            tell(sender, "command.gift-not-found", "name", name);
        }
        return pack;
    }

    /** Every pack name for "*", else the one named pack; empty after an unknown name. */
    private List<String> gifts(CommandSender sender, String arg) {
        if (arg.equals("*")) {
            // With no packs this list is empty, and give or admingive then return without any
            // message.
            return plugin.getDataManager().getAllGiftPackNames();
        }
        return pack(sender, arg) == null ? List.of() : List.of(arg);
    }

    /** Every online player for "*", else the named online player; empty after an offline name. */
    private List<Player> targets(CommandSender sender, String arg) {
        if (arg.equals("*")) {
            // A copy is made so the caller gets a plain list rather than Bukkit's collection.
            return new ArrayList<>(Bukkit.getOnlinePlayers());
        }
        // Bukkit's getPlayerExact matches the whole name, ignoring case, and only finds online
        // players.
        Player player = Bukkit.getPlayerExact(arg);
        if (player == null) {
            tell(sender, "command.player-not-found", "player", arg);
            return List.of();
        }
        return List.of(player);
    }

    /** The whole number, or -1 after telling the sender it is not a number of at least min. */
    private int number(CommandSender sender, String text, int min) {
        try {
            // -1 can serve as the failure value because min is always 0 or 1. Text too large for
            // an int throws NumberFormatException and is refused too.
            int n = Integer.parseInt(text);
            if (n >= min) {
                return n;
            }
        } catch (NumberFormatException ignored) {
        }
        tell(sender, "command.invalid-number", "value", text);
        return -1;
    }

    /** A new pack name must be non-empty, free of dots (as SelectGUI asks) and not taken. */
    private boolean validName(CommandSender sender, String name) {
        // These checks apply to new names only; existing packs are looked up as stored.
        if (name.isEmpty() || name.contains(".")) {
            tell(sender, "command.invalid-name", "name", name);
            return false;
        }
        if (plugin.getDataManager().hasGiftPack(name)) {
            tell(sender, "command.name-exists", "name", name);
            return false;
        }
        return true;
    }

    /** Sends a language message with {key} value pairs replaced. */
    private void tell(CommandSender sender, String path, String... pairs) {
        Map<String, String> map = new HashMap<>();
        // Pairs are read two at a time, so an odd trailing key is ignored. For example,
        // ("name","starter","count") yields only name.
        for (int i = 0; i + 1 < pairs.length; i += 2) {
            map.put(pairs[i], pairs[i + 1]);
        }
        // getMessage fills the placeholders from the map before the result is coloured.
        sender.sendMessage(IString.color(plugin.getLanguageManager().getMessage(path, map)));
    }
}
