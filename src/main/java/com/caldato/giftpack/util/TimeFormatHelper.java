/*
 * Turns a colon-separated day:hour:minute string into display text with a unit after each of the
 * three parts.
 */
package com.caldato.giftpack.util;

/**
 * 时间格式化辅助类
 * 统一处理冷却时间文本展示格式。
 */
public final class TimeFormatHelper {

    private static final String UNIT_DAY = "\u65E5";
    private static final String UNIT_HOUR = "\u65F6";
    private static final String UNIT_MINUTE = "\u5206";

    private TimeFormatHelper() {
    }

    /**
     * 冷却时间格式化（dd:hh:mm -> 00日00时00分）
     */
    public static String formatCooldown(String raw) {
        // Missing or blank parts become "0": "2:5" gives day 2, hour 5, minute 0, and null gives
        // all zeros. Parts beyond the third are ignored, and values are neither padded nor
        // checked.
        String[] parts = raw == null ? new String[0] : raw.split(":");
        String day = safeGet(parts, 0);
        String hour = safeGet(parts, 1);
        String minute = safeGet(parts, 2);
        return day + UNIT_DAY + hour + UNIT_HOUR + minute + UNIT_MINUTE;
    }

    private static String safeGet(String[] parts, int index) {
        if (parts == null || index < 0 || index >= parts.length) {
            return "0";
        }
        String value = parts[index];
        return value == null || value.trim().isEmpty() ? "0" : value.trim();
    }
}
