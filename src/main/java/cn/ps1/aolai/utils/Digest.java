/*
 * Turns numbers into base-62 text and draws short random codes.
 */
package cn.ps1.aolai.utils;

import java.util.UUID;

/**
 * Codes made from numbers and random ids.
 */
public class Digest {
    private static final String BASE62 = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";

    /** The base-62 form of a number: the same number always gives the same code */
    public static String enBase62(long num) {
        StringBuilder sb = new StringBuilder();
        do {
            // 125 gives digit 125 % 62 = 1, then 125 / 62 = 2, so "21"; the do-while makes 0 give
            // "0".
            sb.insert(0, BASE62.charAt((int) (num % 62)));
            num /= 62;
        } while (num > 0);
        return sb.toString();
    }

    /** A random 8-character code */
    public static String uuid8() {
        // The first 8 characters of a random UUID's text are hex digits.
        return UUID.randomUUID().toString().substring(0, 8);
    }
}
