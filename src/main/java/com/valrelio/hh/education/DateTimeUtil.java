/*
 * Converts between epoch milliseconds and display strings in the default locale's time zone, and
 * formats numbers without grouping. Each pattern has its own static formatter, created on first
 * use and reused afterwards. The date-time formatter is shared by parsing and formatting, so
 * either call creates it for the other. The two relative-time methods pick a unit from elapsed
 * seconds and fall back to the minute-precision date formatter.
 */
package com.valrelio.hh.education;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class DateTimeUtil {
    /**
     * Each field stays null until its formatter method first runs, and is then kept for the life
     * of the class.
     */
    private static SimpleDateFormat dateFormat = null;
    private static SimpleDateFormat dateMinuteFormat = null;
    private static SimpleDateFormat dateTimeFormat = null;
    private static SimpleDateFormat timeFormat = null;
    private static SimpleDateFormat dottedDateFormat = null;
    private static SimpleDateFormat chineseDateFormat = null;
    private static DecimalFormat decimalFormat = null;

    /**
     * Parses a "yyyy-MM-dd HH:mm:ss" string to milliseconds, returning 0 when parsing throws, so 0
     * cannot be told apart from the epoch itself.
     */
    public final static long parseDateTime(String source) {
        long millis = 0;
        Date date = null;
        try {
            if (dateTimeFormat == null) {
                dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            }
            date = (dateTimeFormat != null ? dateTimeFormat.parse(source) : null);
            if (date != null) {
                millis = date.getTime();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return millis;
    }

    public final static String formatDate(long millis) {
        if (dateFormat == null) {
            dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        }
        return dateFormat != null ? dateFormat.format(new Date(millis)) : null;
    }

    /**
     * Null gives "0". The all-# pattern drops grouping and trailing zeros and keeps up to eleven
     * fraction digits, so 2.50 gives "2.5" and 3.0 gives "3".
     */
    public static final String formatNumber(Double value) {
        if (value == null) {
            return "0";
        }
        if (decimalFormat == null) {
            decimalFormat = new DecimalFormat("###################.###########");
        }
        return decimalFormat != null ? decimalFormat.format(value.doubleValue()) : null;
    }

    public final static String formatDateMinute(long millis) {
        if (dateMinuteFormat == null) {
            dateMinuteFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
        }
        return dateMinuteFormat != null ? dateMinuteFormat.format(new Date(millis)) : null;
    }

    public final static String formatDateTime(long millis) {
        if (dateTimeFormat == null) {
            dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        }
        return dateTimeFormat != null ? dateTimeFormat.format(new Date(millis)) : null;
    }

    public final static String formatTime(long millis) {
        if (timeFormat == null) {
            timeFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
        }
        return timeFormat != null ? timeFormat.format(new Date(millis)) : null;

    }

    public final static String formatDottedDate(long millis) {
        if (dottedDateFormat == null) {
            dottedDateFormat = new SimpleDateFormat("yyyy.MM.dd", Locale.getDefault());
        }
        return dottedDateFormat != null ? dottedDateFormat.format(new Date(millis)) : null;
    }

    public final static String formatChineseDate(long millis) {
        if (chineseDateFormat == null) {
            chineseDateFormat = new SimpleDateFormat("MM月dd日", Locale.getDefault());
        }
        return chineseDateFormat != null ? chineseDateFormat.format(new Date(millis)) : null;
    }

    // Older than about a month falls back to the full date and minute
    public final static String formatRelativeTime(long millis) {

        // A future timestamp gives a negative difference and so takes the "just now" branch.
        long differSeconds = ((System.currentTimeMillis() - millis) / 1000);
        if (differSeconds < 60)
            return "刚刚";
        if (differSeconds < 60 * 60) {
            // The cast binds before the division, so truncation happens on whole seconds: 150
            // seconds gives 150 / 60 = 2 minutes.
            return String.valueOf((int) differSeconds / 60) + "分钟前";
        }
        if (differSeconds < 60 * 60 * 24) {
            return String.valueOf((int) differSeconds / (60 * 60)) + "小时前";
        }
        // Exactly 86400 seconds matches neither the hour branch nor this range and falls through
        // to the full date; 259200 seconds gives 3 days.
        if (60 * 60 * 24 + 1 <= differSeconds && differSeconds <= 60 * 60 * 24 * 30 - 1) {
            return String.valueOf((int) differSeconds / (60 * 60 * 24)) + "天前";
        }
        return formatDateMinute(millis);
    }

    /**
     * Same thresholds and fallback as formatRelativeTime, with an "updated" suffix appended to
     * each relative label.
     */
    public final static String formatRelativeTimeWithUpdate(long millis) {
        long differSeconds = ((System.currentTimeMillis() - millis) / 1000);
        if (differSeconds < 60)
            return "刚刚更新";
        if (differSeconds < 60 * 60) {
            return String.valueOf((int) differSeconds / 60) + "分钟前更新";
        }
        if (differSeconds < 60 * 60 * 24) {
            return String.valueOf((int) differSeconds / (60 * 60)) + "小时前更新";
        }
        if (60 * 60 * 24 + 1 <= differSeconds && differSeconds <= 60 * 60 * 24 * 30 - 1) {
            return String.valueOf((int) differSeconds / (60 * 60 * 24)) + "天前更新";
        }
        return formatDateMinute(millis);
    }
}
