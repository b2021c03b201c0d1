/*
 * Stateless string helpers: underscore names to camelCase, decimal text rounded to a fixed scale,
 * epoch seconds to a formatted date, and seconds to minutes. The rounding overload of s2min builds
 * decimal text and passes it through sprintf.
 */
package cn.calvadex.client.util;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Util {

    public static String camelName(String name) {
        String result = "";
        // Null or empty input falls through and returns "". A name with no underscore only has its
        // first letter lowered, for example "UserName" becomes "userName".
        if (name == null || name.isEmpty()) {
            // 为空的情况
        } else if (!name.contains("_")) {
            // 不含下划线，首字母小写
            result = name.substring(0, 1).toLowerCase() + name.substring(1);
        } else {
            // 用下划线将原始字符串分割
            String[] camels = name.split("_");
            // For example, "_user_ID__name" splits into "", "user", "ID", "", "name", and the
            // empty parts are skipped, giving "userIdName".
            for (String camel : camels) {
                // 跳过原始字符串中开头、结尾的下换线或双重下划线
                if (camel.isEmpty()) {
                    continue;
                }
                if (result.length() == 0) {
                    // 第一个驼峰片段，首字母小写
                    result += camel.toLowerCase();
                } else {
                    // 首字母大写
                    result += camel.substring(0, 1).toUpperCase();
                    result += camel.substring(1).toLowerCase();
                }
            }
        }
        return result;
    }

    public static String sprintf(String d, int len) {
        String result = "";
        if (d != null &&
                !d.trim().isEmpty()
                ) {
            // A non-blank d must be valid BigDecimal text, or a NumberFormatException is thrown.
            // Null or blank input returns "".
            BigDecimal b = new BigDecimal(d);
            // HALF_UP rounds ties away from zero: "2.345" with len 2 gives "2.35", and "2.5" with
            // len 0 gives "3".
            result = b.setScale(len, BigDecimal.ROUND_HALF_UP).toString();
        }
        return result;
    }


    public static String timeFormat(Long timeStamp) {
        if (timeStamp == null) {
            // A null timestamp yields a fixed constant string instead of a formatted date.
            return "2017/01/01 00:00:00";
        }
        // The input is in seconds and is scaled to milliseconds. The pattern is applied in the
        // device's default time zone.
        Date date = new Date(timeStamp * 1000);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        return sdf.format(date);

    }

    public static String s2min(Long s, int len) {
        if (s != null) {
            // The double is turned into text and rounded, so 100 seconds with len 2 gives "1.67".
            // BigDecimal also accepts the E notation that Double's text form can produce.
            return sprintf(s * 1.0D / 60 + "", len);
        }
        return "0";
    }

    public static String s2min(Long s) {
        if (s != null) {
            // No rounding: 100 seconds gives "1.6666666666666667". Null gives "0" in both
            // overloads.
            return s * 1.0D / 60 + "";
        }
        return "0";
    }



}
