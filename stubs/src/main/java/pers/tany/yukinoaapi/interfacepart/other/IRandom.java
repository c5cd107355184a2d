/*
 * Replacement for YukiNoaAPI's IRandom: makes random strings of letters and digits.
 */
package pers.tany.yukinoaapi.interfacepart.other;

import java.util.concurrent.ThreadLocalRandom;

/**
 * Random helpers.
 */
public interface IRandom {

    /** @return a random string of the given length from A-Z, a-z and 0-9 */
    static String createRandomString(int length) {
        String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
        StringBuilder sb = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            sb.append(chars.charAt(ThreadLocalRandom.current().nextInt(chars.length())));
        }
        return sb.toString();
    }
}
