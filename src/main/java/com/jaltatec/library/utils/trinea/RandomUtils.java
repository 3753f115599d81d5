package com.jaltatec.library.utils.trinea;

import java.util.Random;

/**
 * Random value helpers.
 */
public class RandomUtils {

    private static final String CAPITAL_LETTERS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
    private static final Random RANDOM = new Random();

    private RandomUtils() {
    }

    /**
     * @return length random letters from A to Z, or "" when length is not positive
     */
    public static String getRandomCapitalLetters(int length) {
        StringBuilder sb = new StringBuilder(Math.max(length, 0));
        for (int i = 0; i < length; i++) {
            sb.append(CAPITAL_LETTERS.charAt(RANDOM.nextInt(CAPITAL_LETTERS.length())));
        }
        return sb.toString();
    }
}
