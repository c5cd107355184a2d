/*
 * Derives per-gift claim limits, bonuses and cooldown reduction from a player's permission nodes.
 * calculate scans the granted effective permissions once. It parses the integer after prefixes
 * such as gp.extra.<gift>. or gp.extra.*., and keeps the largest value per kind, tracked
 * separately for gift-specific and wildcard nodes. GiftPermResult then combines them: getMaxNumber
 * chooses a base and applies extras and multipliers, and getCooldownReduction sums both
 * reductions.
 */
package com.caldato.giftpack.util;

import java.util.Set;

import org.bukkit.entity.Player;
import org.bukkit.permissions.PermissionAttachmentInfo;

/**
 * 权限辅助类
 * 根据玩家权限计算礼包的最终领取数量、额外奖励和冷却减免。
 *
 * 权限优先级：具体 > 通配 > 礼包默认值
 */
public class PermissionHelper {

    /**
     * 权限计算结果数据类
     */
    public static class GiftPermResult {
        /**
         * -1 means no base-number node was seen; 0 is a real granted base.
         */
        private int baseNumberSpecific = -1;
        private int baseNumberWildcard = -1;
        public boolean unlimitedNumber;

        public int extraWildcard = 0;
        public int extraSpecific = 0;

        /**
         * 0 means no multiplier was granted. getMaxNumber treats a non-positive total as 1.
         */
        public int multiplyWildcard = 0;
        public int multiplySpecific = 0;

        public int cdReduceWildcard = 0;
        public int cdReduceSpecific = 0;

        public boolean fullCdImmunity;
        public boolean hasKitPermission;

        /**
         * The base comes from the specific node first, then the wildcard node, then the gift's own
         * value. Extras and multipliers from both kinds are added together. Example: specific base
         * 5, extras 2+1, multipliers 0+2 gives (5+3)*2 = 16.
         */
        public int getMaxNumber(int giftBaseNumber) {
            if (unlimitedNumber) {
                return 99999999;
            }
            int baseNumber;
            if (baseNumberSpecific >= 0) {
                baseNumber = baseNumberSpecific;
            } else if (baseNumberWildcard >= 0) {
                baseNumber = baseNumberWildcard;
            } else {
                baseNumber = giftBaseNumber;
            }
            int totalExtra = extraWildcard + extraSpecific;
            int totalMultiply = multiplyWildcard + multiplySpecific;
            if (totalMultiply <= 0) {
                totalMultiply = 1;
            }
            return (baseNumber + totalExtra) * totalMultiply;
        }

        /**
         * Integer.MAX_VALUE stands for full immunity; otherwise wildcard and specific reductions
         * are summed.
         */
        public int getCooldownReduction() {
            if (fullCdImmunity) {
                return Integer.MAX_VALUE;
            }
            return cdReduceWildcard + cdReduceSpecific;
        }
    }

    public static GiftPermResult calculate(Player player, String giftName) {
        GiftPermResult result = new GiftPermResult();

        // The *.* nodes are checked as plain permissions and are excluded from numeric parsing in
        // the loop below.
        result.unlimitedNumber = player.hasPermission("gp.number.*.*");

        result.fullCdImmunity = player.hasPermission("gp.cdreduce.*.*");

        result.hasKitPermission = player.hasPermission("gp.kit.*")
                || player.hasPermission("gp.kit." + giftName);

        String numSpecPfx = "gp.number." + giftName + ".";
        String numWildPfx = "gp.number.*.";
        String extSpecPfx = "gp.extra." + giftName + ".";
        String extWildPfx = "gp.extra.*.";
        String mulSpecPfx = "gp.multiply." + giftName + ".";
        String mulWildPfx = "gp.multiply.*.";
        String cdrSpecPfx = "gp.cdreduce." + giftName + ".";
        String cdrWildPfx = "gp.cdreduce.*.";

        Set<PermissionAttachmentInfo> effectivePerms = player.getEffectivePermissions();
        for (PermissionAttachmentInfo perm : effectivePerms) {
            // Permissions set to false are skipped, so a negated node never raises a value.
            if (!perm.getValue()) {
                continue;
            }
            String p = perm.getPermission();

            // Each kind uses else-if, so one node counts as either specific or wildcard, never
            // both.
            if (p.startsWith(numSpecPfx)) {
                int val = parseIntSafe(p, numSpecPfx.length());
                // A non-numeric suffix yields 0 from parseIntSafe, which passes this check. So
                // gp.number.<gift>.abc sets the specific base to 0 unless a larger node exists.
                if (val >= 0) {
                    result.baseNumberSpecific = Math.max(result.baseNumberSpecific, val);
                }
            } else if (p.startsWith(numWildPfx) && !p.equals("gp.number.*.*")) {
                int val = parseIntSafe(p, numWildPfx.length());
                if (val >= 0) {
                    result.baseNumberWildcard = Math.max(result.baseNumberWildcard, val);
                }
            }

            if (p.startsWith(extSpecPfx)) {
                int val = parseIntSafe(p, extSpecPfx.length());
                // Starting from 0 and taking the maximum means negative extras never lower the
                // value.
                result.extraSpecific = Math.max(result.extraSpecific, val);
            } else if (p.startsWith(extWildPfx) && !p.equals("gp.extra.*.*")) {
                int val = parseIntSafe(p, extWildPfx.length());
                result.extraWildcard = Math.max(result.extraWildcard, val);
            }

            if (p.startsWith(mulSpecPfx)) {
                int val = parseIntSafe(p, mulSpecPfx.length());
                result.multiplySpecific = Math.max(result.multiplySpecific, val);
            } else if (p.startsWith(mulWildPfx) && !p.equals("gp.multiply.*.*")) {
                int val = parseIntSafe(p, mulWildPfx.length());
                result.multiplyWildcard = Math.max(result.multiplyWildcard, val);
            }

            if (p.startsWith(cdrSpecPfx)) {
                int val = parseIntSafe(p, cdrSpecPfx.length());
                result.cdReduceSpecific = Math.max(result.cdReduceSpecific, val);
            } else if (p.startsWith(cdrWildPfx) && !p.equals("gp.cdreduce.*.*")) {
                int val = parseIntSafe(p, cdrWildPfx.length());
                result.cdReduceWildcard = Math.max(result.cdReduceWildcard, val);
            }
        }

        return result;
    }

    /**
     * Returns the integer after the prefix, or 0 when it is not a number. Example: gp.extra.*.3
     * with prefix length 11 gives 3.
     */
    private static int parseIntSafe(String perm, int prefixLength) {
        try {
            String numStr = perm.substring(prefixLength);
            return Integer.parseInt(numStr);
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
