/*
 * Replacement for YukiNoaAPI's GlassPaneUtil: a stained glass pane by the classic colour number
 * 0-15 (white, orange, magenta, light blue, yellow, lime, pink, gray, light gray, cyan, purple,
 * blue, brown, green, red, black).
 */
package pers.tany.yukinoaapi.realizationpart.item;

import pers.tany.yukinoaapi.interfacepart.builder.IItemBuilder;
import pers.tany.yukinoaapi.realizationpart.builder.ItemBuilder;

/**
 * Glass pane helpers.
 */
public final class GlassPaneUtil {

    /** Colour names by classic colour number. */
    static final String[] COLORS = {"WHITE", "ORANGE", "MAGENTA", "LIGHT_BLUE", "YELLOW", "LIME", "PINK",
            "GRAY", "LIGHT_GRAY", "CYAN", "PURPLE", "BLUE", "BROWN", "GREEN", "RED", "BLACK"};

    private GlassPaneUtil() {
    }

    /** @return a builder for one {@code <COLOR>_STAINED_GLASS_PANE} */
    public static IItemBuilder getStainedGlass(int color) {
        return new ItemBuilder(COLORS[color] + "_STAINED_GLASS_PANE");
    }
}
