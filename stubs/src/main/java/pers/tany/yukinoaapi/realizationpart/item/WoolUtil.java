/*
 * Replacement for YukiNoaAPI's WoolUtil: a wool block by the classic colour number 0-15 (same
 * order as GlassPaneUtil).
 */
package pers.tany.yukinoaapi.realizationpart.item;

import pers.tany.yukinoaapi.interfacepart.builder.IItemBuilder;
import pers.tany.yukinoaapi.realizationpart.builder.ItemBuilder;

/**
 * Wool helpers.
 */
public final class WoolUtil {

    private WoolUtil() {
    }

    /** @return a builder for one {@code <COLOR>_WOOL} */
    public static IItemBuilder getWool(int color) {
        return new ItemBuilder(GlassPaneUtil.COLORS[color] + "_WOOL");
    }
}
