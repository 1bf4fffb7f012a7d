/*
 * Turns names into pinyin-based keys for sorting and first-letter grouping. toSortKey first drops
 * everything from the last dot. It then puts names that start with punctuation, are all digits, or
 * start with a Latin letter or digit into the fixed buckets "0", "1" and "2". Any other name gets
 * the pinyin of the whole string. toPinyin replaces each CJK ideograph with its lowercase,
 * toneless reading from the shared format and copies other characters unchanged.
 */
package com.wellelia.cloud.util;

import android.text.TextUtils;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;

public class PinyinUtil {
    private static HanyuPinyinOutputFormat format = new HanyuPinyinOutputFormat();

    public static String toSortKey(String str) {
        if (str == null) {
            return "";
        }

        // Cuts at the final dot only, so "report.v2.pdf" is ranked as "report.v2", and a name with
        // no dot is kept whole.
        int index = str.lastIndexOf(".");
        if (index != -1) {
            str = str.substring(0, index);
        }

        // The tests run in order. So "!abc" gives "0", "123" gives "1", and "123abc" fails the
        // all-digits test and falls into "2".
        if (str.matches("^[`~!@#$%^&*()\\+=|{}':;',//[//].<>/?~！@#￥%……&*（）——\\+|{}【】‘；：”“’。，、？]+.*")) {
            return "0";
        } else if (str.matches("\\d+")) {
            return "1";
        } else if (str.matches("^[a-zA-Z0-9]+.*")) {
            return "2";
        }
        return toPinyin(str);
    }

    private static HanyuPinyinOutputFormat getFormat() {
        if (format == null) {
            format = new HanyuPinyinOutputFormat();
        }
        format.setCaseType(HanyuPinyinCaseType.LOWERCASE);
        format.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
        return format;
    }

    public static String toPinyin(String str) {
        if (str == null) {
            return "";
        }
        StringBuffer pinyin = new StringBuffer();
        for (int i = 0; i < str.length(); ++i) {
            char c = str.charAt(i);
            if (String.valueOf(c).matches("[\\u4E00-\\u9FA5]+")) {//如果是汉字
                String[] tempPinyin = null;
                try {
                    tempPinyin = PinyinHelper.toHanyuPinyinStringArray(c, getFormat());
                    // A character with no known reading contributes "0". For a character with
                    // several readings, only the first one is used.
                    pinyin.append(tempPinyin == null ? "0" : tempPinyin[0]);
                }catch (Exception e){
                    e.printStackTrace();
                }
            } else {
                pinyin.append(c);
            }
        }
        return pinyin.toString();
    }

    public static String getFirstLetter(String str) {
        String first = PinyinUtil.toPinyin(str);
        if (TextUtils.isEmpty(first)) {
            return "";
        }
        // Only the first character of the converted string is uppercased. For example, a name that
        // starts with an ideograph read as "zhang" yields "Z".
        first = first.substring(0, 1).toUpperCase();
        return first;
    }
}
