/*
 * Replacement for YukiNoaAPI's IString: turns '&' colour codes into '§' codes.
 */
package pers.tany.yukinoaapi.interfacepart.other;

/**
 * Text helpers.
 */
public interface IString {

    /** @return the text with every '&' replaced by '§' (null stays null) */
    static String color(String text) {
        return text == null ? null : text.replace('&', '§');
    }
}
