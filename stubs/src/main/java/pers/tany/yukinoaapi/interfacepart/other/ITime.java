/*
 * Replacement for YukiNoaAPI's ITime: writes a number of minutes as "days:hours:minutes", the form
 * that GiftPack's TimeFormatHelper reads.
 */
package pers.tany.yukinoaapi.interfacepart.other;

/**
 * Time helpers.
 */
public interface ITime {

    /** @return minutes as {@code d:h:m}, e.g. 1500 gives "1:1:0" */
    static String getDay(int minutes) {
        return minutes / 1440 + ":" + minutes % 1440 / 60 + ":" + minutes % 60;
    }
}
