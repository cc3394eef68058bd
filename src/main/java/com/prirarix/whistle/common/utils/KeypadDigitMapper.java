/*
 * Turns dial strings that mix digits, letters and punctuation into plain digit strings using the
 * phone keypad letter groups. normalizeDigits scans the input once; on the first ASCII letter it
 * hands the whole string to mapLettersToDigits and normalizes that result again. The mapped string
 * has no ASCII letters left, so the recursion stops after one level.
 */
package com.prirarix.whistle.common.utils;

import android.text.TextUtils;
import android.util.SparseIntArray;

final public class KeypadDigitMapper {
    /**
     * Keys and values are char codes stored as ints, e.g. key 'a' holds the code of '2'; both
     * cases are listed because lookup is exact.
     */
    private static final SparseIntArray keypadMap = new SparseIntArray();

    static {
        // 小写字母
        keypadMap.put('a', '2');
        keypadMap.put('b', '2');
        keypadMap.put('c', '2');

        keypadMap.put('d', '3');
        keypadMap.put('e', '3');
        keypadMap.put('f', '3');

        keypadMap.put('g', '4');
        keypadMap.put('h', '4');
        keypadMap.put('i', '4');


        keypadMap.put('j', '5');
        keypadMap.put('k', '5');
        keypadMap.put('l', '5');


        keypadMap.put('m', '6');
        keypadMap.put('n', '6');
        keypadMap.put('o', '6');


        keypadMap.put('p', '7');
        keypadMap.put('q', '7');
        keypadMap.put('r', '7');
        keypadMap.put('s', '7');


        keypadMap.put('t', '8');
        keypadMap.put('u', '8');
        keypadMap.put('v', '8');


        keypadMap.put('w', '9');
        keypadMap.put('x', '9');
        keypadMap.put('y', '9');
        keypadMap.put('z', '9');

        // 大写字母
        keypadMap.put('A', '2');
        keypadMap.put('B', '2');
        keypadMap.put('C', '2');

        keypadMap.put('D', '3');
        keypadMap.put('E', '3');
        keypadMap.put('F', '3');

        keypadMap.put('G', '4');
        keypadMap.put('H', '4');
        keypadMap.put('I', '4');


        keypadMap.put('J', '5');
        keypadMap.put('K', '5');
        keypadMap.put('L', '5');


        keypadMap.put('M', '6');
        keypadMap.put('N', '6');
        keypadMap.put('O', '6');


        keypadMap.put('P', '7');
        keypadMap.put('Q', '7');
        keypadMap.put('R', '7');
        keypadMap.put('S', '7');


        keypadMap.put('T', '8');
        keypadMap.put('U', '8');
        keypadMap.put('V', '8');


        keypadMap.put('W', '9');
        keypadMap.put('X', '9');
        keypadMap.put('Y', '9');
        keypadMap.put('Z', '9');
    }

    /**
     * Normalizes a phone number: numeric digit characters become their ASCII
     * counterparts, letters are mapped to their keypad digits, a leading '+'
     * is kept and all other characters are dropped.
     *
     * @param dialString The number to be normalized.
     * @return The normalized number.
     */
    public static String normalizeDigits(String dialString) {
        // Null and empty input both give "" rather than null.
        if (TextUtils.isEmpty(dialString)) {
            return "";
        }
        StringBuilder builder = new StringBuilder();
        int digit;
        int len = dialString.length();
        for (int i = 0; i < len; i++) {
            char c = dialString.charAt(i);
            // Character.digit() supports ASCII and Unicode digits (fullwidth, Arabic-Indic, etc.)
            digit = Character.digit(c, 10);
            if (digit != -1) {
                // Appending the int digit writes its ASCII form, so a fullwidth or Arabic-Indic
                // digit comes out as '0'–'9'.
                builder.append(digit);
            } else if (i == 0 && c == '+') {
                // '+' survives only as the first character; a later '+' falls through and is
                // dropped like any other symbol.
                builder.append(c);
            } else if ((c >= 'a' && c <= 'z') || ((c >= 'A' && c <= 'Z'))) {
                // Restarts on the fully mapped string and discards what was built so far:
                // "1-800-FLOWERS" maps to "1-800-3569377", which then normalizes to "18003569377".
                return normalizeDigits(mapLettersToDigits(dialString));
            }
        }
        return builder.toString();
    }


    private static String mapLettersToDigits(String dialString) {
        if (dialString == null) {
            return dialString;
        }
        int N = dialString.length();
        if (N == 0)
            return dialString;

        char[] chars = dialString.toCharArray();
        for (int i = 0; i < N; i++) {
            char c = chars[i];
            // Characters without an entry, such as digits or '-', keep their own code through the
            // default argument.
            chars[i] = (char) keypadMap.get(c, c);
        }
        return new String(chars);
    }
}
