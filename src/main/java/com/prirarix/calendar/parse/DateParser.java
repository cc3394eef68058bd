/*
 * Pulls calendar-event fields out of free Chinese text using static regular expressions: date and
 * time ranges, single dates, clock times, activity kinds, places, and text after labels such as
 * 时间, 内容 or 地点. parseRange splits the text into two halves and runs parseDate and parseTime on
 * each. parseDate tries its patterns from most to least specific and returns the first hit as a
 * 年月日 string. Numbers written in Chinese characters are converted by chineseToInt. Relative words
 * such as 明天 or 下周三 are resolved against the current Calendar at call time, and parseDate formats
 * those results through one shared SimpleDateFormat.
 */
package com.prirarix.calendar.parse;

import android.text.TextUtils;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class DateParser {

    /**
     * The pattern pads month and day to two digits. The parseDate branches that build their string
     * by hand append unpadded numbers, so single-digit months or days look different depending on
     * which branch matched.
     */
    private static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy年MM月dd日");

    private static String[] relativeDayWords = new String[] { "今天", "明天", "后天", "大后天", "昨天",
            "前天", "大前天", "今日", "明日", "昨日", "上个月", "这个月", "下个月", "本月", "上周", "下周",
            "这周", "本周" };

    private static String[] weekdayShortNames = new String[] { "周一", "周二", "周三", "周四", "周五",
            "周六", "周日" };

    private static String[] weekdayLongNames = new String[] { "星期一", "星期二", "星期三", "星期四",
            "星期五", "星期六", "星期日" };

    private static String[] weekdayLibaiNames = new String[] { "礼拜一", "礼拜二", "礼拜三", "礼拜四",
            "礼拜五", "礼拜六", "礼拜天" };

    /**
     * Parallel to chineseDigitValues: the index of a character in this list gives its value there,
     * so 两 maps to 2 just like 二. 十 is absent because chineseToInt handles it by position.
     */
    private static List<String> chineseDigits = Arrays.asList("零", "一", "二", "两", "三", "四", "五",
            "六", "七", "八", "九");

    private static int[] chineseDigitValues = new int[] { 0, 1, 2, 2, 3, 4, 5, 6, 7, 8, 9 };

    /**
     * Parallel to dayOffsets: the index of a matched word selects how many days to add to today.
     * 后天 and 大后天 therefore give 2 and 3.
     */
    private static String[] dayWords = new String[] { "今天", "今日", "明日", "明天", "后天", "大后天" };

    private static int[] dayOffsets = new int[] { 0, 0, 1, 1, 2, 3 };

    /**
     * Parallel to weekPrefixOffsets, so 下 moves the result one week forward while 本 and 这 keep the
     * current week.
     */
    private static List<String> weekPrefixes = Arrays.asList("本", "这", "下");

    private static int[] weekPrefixOffsets = new int[] { 0, 0, 1 };

    /**
     * Each index equals the matching Calendar.DAY_OF_WEEK constant: 日 at 1 is SUNDAY, 一 at 2 is
     * MONDAY, through 六 at 7. The empty string fills slot 0 so the indexes line up.
     */
    private static List<String> weekdayIndexes = Arrays.asList("", "日", "一", "二", "三", "四", "五",
            "六");

    /**
     * The commas inside the brackets are literal members of the class, so a comma is matched
     * wherever a digit is expected. The same holds for the negated class below.
     */
    private static String digitCharClass = "[零,一,二,两,三,四,五,六,七,八,九,十,1,2,3,4,5,6,7,8,9,0]";

    private static String nonDigitCharClass = "[^零,一,二,两,三,四,五,六,七,八,九,十,1,2,3,4,5,6,7,8,9,0]";

    /** 编译`时间`正则 */
    private static Pattern timeLabelPattern = Pattern.compile(".*时间:?\\s*(.*)");

    /** 编译`时间范围`正则 */
    private static Pattern rangePattern = Pattern
            .compile("(.*)(?:(?<!\\d{4})(?<!\\d{4}[-.]\\d{1,2})-|[,至])(.*)");

    /** 编译`xxxx年XX月XX日`正则 */
    private static Pattern fullDatePattern = Pattern.compile(".*(\\d{4}年\\d{1,2}月\\d{1,2}(日|号)?)(.*)");

    /** 编译`xxxx年XX月XX日`(以"-"或"."分割)正则 */
    private static Pattern numericDatePattern = Pattern.compile(".*(" + digitCharClass + "{4})[-,年,.]("
            + digitCharClass + "{1,3})[-,月,.](" + digitCharClass + "{1,3})(日|号)?.*");

    /** 编译`XX月XX日`正则 */
    private static Pattern monthDayPattern = Pattern.compile("(|.*" + nonDigitCharClass + ")("
            + digitCharClass + "{1,3})月(" + digitCharClass + "{1,3})[日,号]?.*");

    /** 编译`下个月XX号`正则 */
    private static Pattern monthDayRelativePattern = Pattern.compile(".*((本|下个|下)月("
            + digitCharClass + "{1,2})(日|号)?).*");

    /** 编译`下周XX`正则 */
    private static Pattern weekdayPattern = Pattern
            .compile(".*([下,本,这]|.)(周|星期|礼拜)([一,二,三,四,五,六,日]).*");

    /** 编译`今天/明天/后天`正则 */
    private static Pattern relativeDayPattern = Pattern
            .compile("(.*(今天|今日|明日|明天|大后天).*)|(.*(后天).*)");

    /** 编译`上午/下午/晚上`正则 */
    private static Pattern periodPattern = Pattern.compile(".*(上午|下午|中午|晚上).*");

    /** 编译`XX:XX`或`XX点XX分`正则 */
    private static Pattern clockTimePattern = Pattern.compile("(.*(" + nonDigitCharClass + "|)("
            + digitCharClass + "{3})[点,:]((" + digitCharClass + "{1,3})|半|)分?.*)" +
            "|(.*(" + nonDigitCharClass + "|)(" + digitCharClass + "{2})[点,:]((" + digitCharClass
            + "{1,3})|半|)分?.*)" +
            "|(.*(" + nonDigitCharClass + "|)(" + digitCharClass + ")[点,:]((" + digitCharClass
            + "{1,3})|半|)分?.*)");

    /** 编译`活动`正则 */
    private static Pattern activityPattern = Pattern
            .compile(".*(会议|开会|例会|团建|上课|自习|考试|实验|讲座|报告|社团|活动|比赛|集合|聚餐|吃饭|运动|跑步|打篮球|踢足球|打羽毛球|游泳|约会|生日|体检|回家|取票).*");

    /** 编译`场所`正则 */
    private static Pattern placePattern = Pattern
            .compile(".*(逸夫楼|主楼|图书馆|宿舍楼|会议室|教室|澡堂|学生活动中心|学生发展中心|食堂|体育场|体育馆|篮球场|足球场|医务室|校医院|西门|东门|南门|北门|实验室|机房|科研楼|主干道|菜鸟驿站|快递点|大厅|礼堂|报告厅|银行|小卖部|超市|火车站|公交车站|机场).*");

    /** 编译`教学楼`正则 */
    private static Pattern buildingPattern = Pattern.compile(".*((第"
            + digitCharClass + "{1,3}教学楼)|(教" + digitCharClass + "{1,3})|" + nonDigitCharClass
            + "(" + digitCharClass + "{1,3}[层|楼])).*");

    /** 编译`内容`正则 */
    private static Pattern contentLabelPattern = Pattern.compile(".*(内容|主题):?\\s*(.*)");

    /** 编译`地点`正则 */
    private static Pattern locationLabelPattern = Pattern.compile(".*(地点|位置):?\\s*(.*)");

    /**
     * 从res字符串中解析出时间范围<br/>
     * 时间表述格式大致为X至Y的格式，其中XY可以是xxxx年xx月xx日，XX月XX日，XX:XX，也可以是
     * 今天，明天，下周一，本月X号等相对的表达
     * 
     * @return 如果字符不符合X至Y的格式或未解析出任何内容，则返回null。否则，返回的字符串数组长度为4，
     *         分别为起始日期，起始时间，截止日期，截止时间
     */
    public static String[] parseRange(String res) {
        String[] result = null;
        // find() on a greedy pattern splits at the last -, comma or 至 in the string, skipping a dash
        // inside a dash-separated date that starts with a four-digit year. A comma also counts as a
        // separator.
        Matcher match = rangePattern.matcher(res);
        // When no separator is found, parseRange returns null without parsing either side.
        if (match.find()) {
            String startRes = match.group(1);
            String endRes = match.group(2);
            String startDate = parseDate(startRes);
            String startTime = parseTime(startRes);
            String endDate = parseDate(endRes);
            String endTime = parseTime(endRes);
            String[] tmp = new String[] { startDate, startTime, endDate, endTime };
            // An empty or null slot stays in the result, and the end date is not copied from the
            // start. For example, 明天9点至10点 gives tomorrow's formatted date, 09:00, an empty string
            // and 10:00.
            boolean allNull = true;
            for (int i = 0; i < 4; i++) {
                if (!TextUtils.isEmpty(tmp[i])) {
                    allNull = false;
                    break;
                }
            }
            if (!allNull) {
                result = tmp;
            }
        }
        return result;
    }

    /**
     * 提取res中的意图中的`时间`<br />
     * 可以提取出`时间: XXXX`或`时间XXX-XXXXX`中的时间
     * 
     * @return 没有提取到就返回""字符串
     */
    public static String extractTimeLabel(String res) {
        String result = "";
        // The leading .* is greedy, so the last 时间 in the string wins. Only an ASCII colon is
        // optional, and the captured text runs to the end of that line because . does not match
        // line terminators.
        Matcher match = timeLabelPattern.matcher(res);
        if (match.find()) {
            result = match.group(1);
        }
        return result;
    }

    /**
     * 从res中提取`XX年XX月XX日`，`今天`、`明天`、`XX月`、`下周`等可表达日期的字符串
     */
    public static String parseDate(String res) {
        // The patterns are tried in a fixed order and the first one that matches decides the
        // result. If none match, the empty string is returned.
        String result = "";
        // Only Arabic digits match here. A trailing 号 becomes 日, and 日 is appended when the day
        // has no suffix at all.
        Matcher match = fullDatePattern.matcher(res);
        if (match.find() && match.group(1) != null) {
            result = match.group(1).replace("号", "日");
            if (!result.endsWith("日")) {
                result += "日";
            }
        } else {
            // The year, month and day may be Chinese or Arabic digits, separated by -, ., 年, 月 or
            // a comma. Each part is converted to an int, so a part written as 03 comes out as 3 in
            // the result.
            match = numericDatePattern.matcher(res);
            if (match.find()) {
                String yearStr = match.group(1);
                String monthStr = match.group(2);
                String dayStr = match.group(3);
                int year = TextUtils.isDigitsOnly(yearStr) ? Integer.valueOf(yearStr)
                        : chineseToInt(yearStr);
                int month = TextUtils.isDigitsOnly(monthStr) ? Integer.valueOf(monthStr)
                        : chineseToInt(monthStr);
                int day = TextUtils.isDigitsOnly(dayStr) ? Integer.valueOf(dayStr)
                        : chineseToInt(dayStr);
                StringBuffer buf = new StringBuffer();
                buf.append(year).append("年").append(month).append("月").append(day).append("日");
                result = buf.toString();
            } else {
                // The month digits must start the string or follow a non-digit, so the greedy
                // prefix cannot cut a longer number in half. The year is always filled in from the
                // current date.
                match = monthDayPattern.matcher(res);
                if (match.find()) {
                    String monthStr = match.group(2);
                    String dayStr = match.group(3);
                    int month = TextUtils.isDigitsOnly(monthStr) ? Integer.valueOf(monthStr)
                            : chineseToInt(monthStr);
                    int day = TextUtils.isDigitsOnly(dayStr) ? Integer.valueOf(dayStr)
                            : chineseToInt(dayStr);
                    StringBuffer buf = new StringBuffer();
                    buf.append(Calendar.getInstance().get(Calendar.YEAR)).append("年").append(month)
                            .append("月").append(day).append("日");
                    result = buf.toString();
                } else {
                    match = weekdayPattern.matcher(res);
                    if (match.find() && match.group(1) != null && match.group(3) != null) {
                        // group(1) is usually one of 本, 这 or 下; any other character before 周, 星期
                        // or 礼拜 is treated as the current week.
                        int prefixIndex = weekPrefixes.indexOf(match.group(1));
                        int weekOffset = prefixIndex < 0 ? 0 : weekPrefixOffsets[prefixIndex];
                        int dayofWeekOffset = weekdayIndexes.indexOf(match.group(3));
                        Calendar c = Calendar.getInstance();
                        // Moving WEEK_OF_MONTH and then setting DAY_OF_WEEK relies on the default
                        // locale's first day of the week to decide which days belong to the same
                        // week. A lenient Calendar rolls the date into the next month when the
                        // week runs past month end.
                        c.set(Calendar.WEEK_OF_MONTH, weekOffset + c.get(Calendar.WEEK_OF_MONTH));
                        c.set(Calendar.DAY_OF_WEEK, dayofWeekOffset);
                        result = dateFormat.format(c.getTime());
                    } else {
                        match = monthDayRelativePattern.matcher(res);
                        if (match.find() && match.group(1) != null) {
                            // The matched prefix is one of 本, 下个 or 下, so anything other than 本
                            // means next month. 上月 is not matched by this pattern.
                            int monthOffset = match.group(1).startsWith("本") ? 0 : 1;
                            Calendar c = Calendar.getInstance();
                            c.add(Calendar.MONTH, monthOffset);
                            // Calendar.MONTH starts at 0, hence the +1. In December, 下月 wraps to
                            // January of the next year.
                            int month = c.get(Calendar.MONTH) + 1;
                            StringBuffer buf = new StringBuffer();
                            buf.append(c.get(Calendar.YEAR)).append("年")
                                    .append(month).append("月");
                            String dayStr = match.group(3);
                            int day = TextUtils.isDigitsOnly(dayStr) ? Integer.valueOf(dayStr)
                                    : chineseToInt(dayStr);
                            result = buf.append(day).append("日").toString();
                        } else {
                            List<String> words = Arrays.asList(dayWords);
                            match = relativeDayPattern.matcher(res);
                            if (match.find()) {
                                // The pattern puts 后天 in a separate alternative tried after 大后天,
                                // so 大后天 is found as group 2 with offset 3 rather than as 后天. A
                                // plain 后天 arrives in group 4.
                                String relativeStr = TextUtils.isEmpty(match.group(2)) ? match
                                        .group(4) : match.group(2);
                                int dayOffset = dayOffsets[words.indexOf(relativeStr)];
                                Calendar c = Calendar.getInstance();
                                // Adding past the month's last day works because a lenient
                                // Calendar rolls over; for example, day 31 plus 1 becomes day 1 of
                                // the next month.
                                c.set(Calendar.DAY_OF_MONTH,
                                        dayOffset + c.get(Calendar.DAY_OF_MONTH));
                                result = dateFormat.format(c.getTime());
                            }
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * 从res中提取形如XX:XX时间
     */
    public static String parseTime(String res) {
        String timeStr = "";
        Matcher match = clockTimePattern.matcher(res);
        // Groups 3, 8 and 13 are the hour groups of the three alternatives, which try three-, two-
        // and one-character hours in that order. For 12:30, the first alternative fails and the
        // second gives hour 12 and minute 30. For 9点, only the third matches, giving hour 9 with
        // an empty minute.
        if (match.find()
                && (match.group(3) != null || match.group(8) != null || match.group(13) != null)) {
            String hourStr = "";
            String minuteStr = "";
            if (match.group(3) != null) {
                hourStr = match.group(3);
                minuteStr = match.group(4);
            } else if (match.group(8) != null) {
                hourStr = match.group(8);
                minuteStr = match.group(9);
            } else {
                hourStr = match.group(13);
                minuteStr = match.group(14);
            }

            int hour = TextUtils.isDigitsOnly(hourStr) ? Integer.valueOf(hourStr)
                    : chineseToInt(hourStr);
            // 除上午外的时段都加12小时
            match = periodPattern.matcher(res);
            // Any period word except 上午 adds 12 hours to an hour below 12, including 中午. So
            // "中午12点" stays 12:00, and "下午14点", already 24-hour time, stays 14:00.
            if (match.find() && !"上午".equals(match.group(1)) && hour < 12) {
                hour += 12;
            }
            // The hour is padded to two digits, so 9 becomes 09 and the result is 09:00 when there
            // is no minute.
            String hourString = hour < 10 ? "0" + hour : String.valueOf(hour);
            String minuteString = "";
            // An empty minute means a whole hour, and 半 means half past, so 3点半 gives 03:30 with
            // no period word.
            if (TextUtils.isEmpty(minuteStr)) {
                minuteString = "00";
            } else if ("半".equals(minuteStr)) {
                minuteString = "30";
            } else {
                int minute = TextUtils.isDigitsOnly(minuteStr) ? Integer.valueOf(minuteStr)
                        : chineseToInt(minuteStr);
                minuteString = minute < 10 ? "0" + minute : String.valueOf(minute);
            }
            timeStr = hourString + ":" + minuteString;
        }
        return timeStr;
    }

    /**
     * 从字符串中提取活动类型
     */
    public static String extractActivity(String res) {
        String activity = "";
        // The greedy prefix makes the keyword occurring last in the string win. For example, 开会后聚餐
        // yields 聚餐.
        Matcher match = activityPattern.matcher(res);
        if (match.find() && match.group(1) != null) {
            activity = match.group(1);
        }
        return activity;
    }

    /**
     * 根据res中`内容: XXX`或`主题: XXX`的表达，提取其中的`XXX`
     */
    public static String extractContent(String res) {
        String content = "";
        Matcher match = contentLabelPattern.matcher(res);
        if (match.find()) {
            content = match.group(2);
        }
        return content;
    }

    /**
     * 从res字符串中解析出地点
     */
    public static String extractPlace(String res) {
        String address = "";
        // As in extractActivity, the place named last in the string is returned. The building
        // pattern is consulted only when no fixed place name matches.
        Matcher match = placePattern.matcher(res);
        if (match.find() && match.group(1) != null) {
            address = match.group(1);
        } else {
            match = buildingPattern.matcher(res);
            if (match.find() && match.group(1) != null) {
                // Group 2 is 第N教学楼, group 3 is 教N, and group 4 is a number followed by 层 or 楼, so
                // the first of these that is non-null is returned. For example, 第三教学楼 yields group
                // 2, and 在5楼 yields 5楼 from group 4.
                if (match.group(2) == null) {
                    address = match.group(3);
                } else {
                    address = match.group(2);
                }
                if (address == null) {
                    address = match.group(4);
                }
            }
        }
        return address;
    }

    /**
     * 根据res中`地点: XXX`或`位置: XXX`的表达，提取其中的`XXX`
     */
    public static String extractLocation(String res) {
        String content = "";
        // Like extractContent, this takes the text after the last 地点 or 位置 label up to the end of
        // the line, skipping an optional colon and any spaces.
        Matcher match = locationLabelPattern.matcher(res);
        if (match.find()) {
            content = match.group(2);
        }
        return content;
    }

    /**
     * 将中文数字转换成阿拉伯数字
     * 
     * @return 没有可识别的数字时返回-1
     */
    private static int chineseToInt(String src) {
        // Arabic digits and unknown characters are skipped. When nothing is recognized, for
        // example with a lone comma, the result stays -1.
        int result = -1;
        char[] cArr = src.toCharArray();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < cArr.length; i++) {
            String srcPart = String.valueOf(cArr[i]);
            // 十 is handled by position: a lone 十 is 10. A leading 十 contributes 1, so 十二 gives 12.
            // A trailing 十 contributes 0, so 二十 gives 20. A middle 十 contributes nothing, so 二十五
            // gives 25.
            if ("十".equals(srcPart)) {
                if (i == 0 && cArr.length == 1) {
                    sb.append(10);
                    break;
                } else if (i == 0) {
                    sb.append(1);
                } else if (i == cArr.length - 1) {
                    sb.append(0);
                }
            } else if (chineseDigits.contains(srcPart)) {
                sb.append(chineseDigitValues[chineseDigits.indexOf(srcPart)]);
            }
        }
        String resultStr = sb.toString();
        if (resultStr.length() > 0) {
            result = Integer.valueOf(resultStr);
        }
        return result;
    }

}
