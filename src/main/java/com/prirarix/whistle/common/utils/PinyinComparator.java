/*
 * Orders strings for pinyin sorting: characters are compared position by position, and two
 * differing characters that both have a reading are ordered by their first pinyin spelling instead
 * of by char code. If the shared prefix matches throughout, the shorter string sorts first.
 */
package com.prirarix.whistle.common.utils;

final public class PinyinComparator {
    /**
     * 当符合条件时，两个字符串的拼音还是相同时，比较两个字符串的长度
     *
     * @param str1 第一个字符串
     * @param str2 第二个字符串
     * @return int
     */
    public static int compare(String str1, String str2) {
        char ch1;
        char ch2;
        int size;
        size = str1.length() > str2.length() ? str2.length() : str1.length();


        int i;
        for (i = 0; i < size; i++) {


            ch1 = str1.charAt(i);
            ch2 = str2.charAt(i);

            // 处理四字节unicode字符
            if (Character.isSupplementaryCodePoint(ch1) || Character.isSupplementaryCodePoint(ch2)) {
                i++;
            }

            if (ch1 == ch2){
                continue;
            }

            // 如果其中一个是四字节unicode字符
            if (Character.isSupplementaryCodePoint(ch1) || Character.isSupplementaryCodePoint(ch2)) {
                return ch1 - ch2;
            }

            String strPinYin1 = getPinyin(ch1);
            String strPinYin2 = getPinyin(ch2);

            // Characters without a reading, such as Latin letters or digits, are compared by char
            // code, e.g. 'a' against 'b' gives -1.
            if (strPinYin1 == null || strPinYin2 == null) {
                return ch1 - ch2;
            }

            // Equal readings, as with two homophones, move on to the next position instead of
            // returning.
            if (!strPinYin1.equals(strPinYin2)) {
                return strPinYin1.compareTo(strPinYin2);
            }
        }

        return str1.length() - str2.length();
    }

    /**
     * 获取一个字符的拼音，只取第一个读音
     *
     * @param ch
     * @return 无法转换时返回null
     */
    private static String getPinyin(char ch) {
        String array[];
        array = net.sourceforge.pinyin4j.PinyinHelper.toHanyuPinyinStringArray(ch);
        return array == null ? null : array[0];
    }
}
