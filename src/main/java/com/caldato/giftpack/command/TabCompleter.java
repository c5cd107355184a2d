/*
 * Supplies tab completions for the GiftPack command according to how many arguments have been
 * typed. For the first argument it offers subcommands, chosen by whether the sender is a player
 * and, for players, whether they are op. For the second it offers pack names from the data manager
 * or online player names. For the third it offers player names, pack types, pack names or fixed
 * placeholder hints, depending on the subcommand. Candidates are narrowed by a case-insensitive
 * prefix match, and zero or more than three arguments yield an empty list.
 */
package com.caldato.giftpack.command;

import com.caldato.giftpack.GiftPack;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class TabCompleter implements org.bukkit.command.TabCompleter {

    private GiftPack plugin;

    public TabCompleter(GiftPack plugin) {
        this.plugin = plugin;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command cmd, String label, String[] args) {
        // Returned unchanged for argument counts that no branch below handles, so zero arguments,
        // or four or more, give no suggestions.
        List<String> completions = new ArrayList<>();

        if (args.length == 1) {
            // 第一个参数：子命令（根据玩家身份过滤）
            List<String> commands = new ArrayList<>();
            // Players get the player-facing subcommands, plus the admin ones if they are op. Any
            // non-player sender, such as the console, gets a separate fixed list without draw,
            // show, convert, silent, mail, setting, enable, addlore, dellore and message.
            if (sender instanceof Player) {
                commands.add("draw");
                commands.add("show");
                commands.add("give");
                commands.add("convert");
                commands.add("silent");
                commands.add("mail");
                if (sender.isOp()) {
                    commands.add("setting");
                    commands.add("admingive");
                    commands.add("reload");
                    commands.add("list");
                    commands.add("set");
                    commands.add("code");
                    commands.add("create");
                    commands.add("remove");
                    commands.add("enable");
                    commands.add("type");
                    commands.add("number");
                    commands.add("cooling");
                    commands.add("space");
                    commands.add("money");
                    commands.add("exp");
                    commands.add("level");
                    commands.add("addlore");
                    commands.add("dellore");
                    commands.add("message");
                    commands.add("clearnumber");
                    commands.add("clearcooling");
                    commands.add("rename");
                    commands.add("expire");
                }
            } else {
                commands.add("give");
                commands.add("admingive");
                commands.add("reload");
                commands.add("list");
                commands.add("create");
                commands.add("remove");
                commands.add("set");
                commands.add("code");
                commands.add("type");
                commands.add("number");
                commands.add("cooling");
                commands.add("space");
                commands.add("money");
                commands.add("exp");
                commands.add("level");
                commands.add("clearnumber");
                commands.add("clearcooling");
                commands.add("rename");
                commands.add("expire");
            }
            // Example: a player typing "cl" is offered clearnumber and clearcooling only if op,
            // since both sit in the op block. "GI" still matches give, because both sides are
            // lowercased.
            completions = filterStartingWith(commands, args[0]);

        } else if (args.length == 2) {
            // Lowercased so the subcommand is recognized whatever case it was typed in.
            String subCmd = args[0].toLowerCase();

            // 需要礼包名称的子命令
            if (Arrays.asList("show", "give", "admingive", "enable", "type", "number", "cooling",
                    "space", "money", "exp", "level", "addlore", "dellore", "message",
                    "create", "remove", "rename", "expire").contains(subCmd)) {
                // filterStartingWith builds a new list, so appending "*" below leaves the data
                // manager's list untouched.
                completions = filterStartingWith(plugin.getDataManager().getAllGiftPackNames(), args[1]);

                // give/admingive/create/remove 支持 * 代表所有
                if (Arrays.asList("give", "admingive", "create", "remove").contains(subCmd)) {
                    // The startsWith is reversed here: "*" is suggested only when the typed text
                    // is empty or exactly "*", so typing "a" does not offer it.
                    if ("*".startsWith(args[1])) {
                        completions.add("*");
                    }
                }
            }
            // 需要玩家名的命令
            else if (Arrays.asList("clearnumber", "clearcooling").contains(subCmd)) {
                List<String> playerNames = Bukkit.getOnlinePlayers().stream()
                        .map(OfflinePlayer::getName)
                        .collect(Collectors.toList());
                // Added before filtering, so "*" survives only when the typed prefix is empty or
                // "*".
                playerNames.add("*");
                completions = filterStartingWith(playerNames, args[1]);
            }

        } else if (args.length == 3) {
            String subCmd = args[0].toLowerCase();

            // give/admingive 命令的第三个参数
            if (Arrays.asList("give", "admingive").contains(subCmd)) {
                // Target player names are offered only to op senders; anyone else gets no
                // suggestions at this position.
                if (sender.isOp()) {
                    List<String> playerNames = Bukkit.getOnlinePlayers().stream()
                            .map(OfflinePlayer::getName)
                            .collect(Collectors.toList());
                    playerNames.add("*");
                    completions = filterStartingWith(playerNames, args[2]);
                }
            }
            // type 命令提示类型
            else if ("type".equals(subCmd)) {
                List<String> types = Arrays.asList("normal", "daily", "weekly", "monthly");
                completions = filterStartingWith(types, args[2]);
            }
            // number/cooling/space/money/exp/level 命令提示数字
            else if (Arrays.asList("number", "cooling", "space", "money", "exp", "level").contains(subCmd)) {
                // Fixed hints such as this one are added without prefix filtering, so they appear
                // whatever has been typed so far.
                completions.add("<数字>");
            }
            // addlore/message 命令提示文本
            else if ("addlore".equals(subCmd) || "message".equals(subCmd)) {
                completions.add("<text>");
            }
            // rename 命令提示新名称
            else if ("rename".equals(subCmd)) {
                completions.add("<新名称>");
            }
            // expire 命令提示
            else if ("expire".equals(subCmd)) {
                // Offers the remove keyword or one of two date-format placeholders.
                completions.add("remove");
                completions.add("<yyyy-MM-dd>");
                completions.add("<yyyy-MM-dd_HH:mm>");
            }
            // clearnumber/clearcooling 命令提示礼包名
            else if (Arrays.asList("clearnumber", "clearcooling").contains(subCmd)) {
                completions = filterStartingWith(plugin.getDataManager().getAllGiftPackNames(), args[2]);
                // Appended after the filter, so "*" is offered even when the typed prefix does not
                // match it. This differs from the second-argument branch, where "*" is filtered.
                completions.add("*");
            }
        }

        return completions;
    }

    /**
     * 过滤列表，只保留以指定前缀开头的元素（忽略大小写）
     */
    private List<String> filterStartingWith(List<String> list, String prefix) {
        // Lowercasing both the prefix and each element makes the match case-insensitive, and an
        // empty prefix keeps every element.
        String lowerPrefix = prefix.toLowerCase();
        return list.stream()
                .filter(s -> s.toLowerCase().startsWith(lowerPrefix))
                .collect(Collectors.toList());
    }
}
