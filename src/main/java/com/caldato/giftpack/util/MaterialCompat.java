/*
 * Picks material names that exist on the running server by trying each candidate against the
 * Material enum and keeping the first match. The three constants are resolved once, when the class
 * loads. STONE is returned when nothing matches, so callers always get a name.
 */
package com.caldato.giftpack.util;

import org.bukkit.Material;

/**
 * 材料名称兼容工具类
 * 统一处理新旧版本的材料名称映射
 */
public final class MaterialCompat {

    /** 工作台材料名称 */
    public static final String CRAFTING_TABLE = resolve("CRAFTING_TABLE", "WORKBENCH");

    /** 末影之眼材料名称 */
    public static final String ENDER_EYE = resolve("ENDER_EYE", "EYE_OF_ENDER");

    /** 箱子矿车材料名称 */
    public static final String CHEST_MINECART = resolve("CHEST_MINECART", "STORAGE_MINECART");

    private MaterialCompat() {
    }

    /**
     * 解析材料名称
     * 按优先级尝试使用候选名称
     * @param candidates 候选名称列表（按优先级排序）
     * @return 第一个有效的材料名称，未找到时返回 STONE
     */
    public static String resolve(String... candidates) {
        if (candidates == null) {
            return "STONE";
        }
        for (String name : candidates) {
            if (name == null || name.trim().isEmpty()) {
                continue;
            }
            // Candidates are trimmed and upper-cased before lookup, so " workbench " is tried as
            // WORKBENCH. An IllegalArgumentException from valueOf just moves on to the next
            // candidate.
            String normalized = name.trim().toUpperCase();
            try {
                Material.valueOf(normalized);
                return normalized;
            } catch (IllegalArgumentException ignored) {
            }
        }
        return "STONE";
    }
}
