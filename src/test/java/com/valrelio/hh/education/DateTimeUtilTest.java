/*
 * Plain JUnit checks of how DateTimeUtil parses and formats server times, numbers and relative
 * times.
 */
package com.valrelio.hh.education;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class DateTimeUtilTest {

    @Test
    public void serverTimeIsShownInEachListFormat() {
        // Parses "yyyy-MM-dd HH:mm:ss"; a date without a time, or null, gives 0.
        long t = DateTimeUtil.parseDateTime("2019-03-05 14:07:09");
        assertEquals("2019-03-05", DateTimeUtil.formatDate(t));
        assertEquals("2019.03.05", DateTimeUtil.formatDottedDate(t));
        assertEquals("03月05日", DateTimeUtil.formatChineseDate(t));
        assertEquals("14:07", DateTimeUtil.formatTime(t));
        assertEquals("2019-03-05 14:07", DateTimeUtil.formatDateMinute(t));
        assertEquals("2019-03-05 14:07:09", DateTimeUtil.formatDateTime(t));
        assertEquals(0L, DateTimeUtil.parseDateTime("2019-03-05"));
        assertEquals(0L, DateTimeUtil.parseDateTime(null));
    }

    @Test
    public void numbersDropTrailingZerosWithoutGroupingOrExponent() {
        // Prints without trailing zeros, grouping or exponent, so 1.551766029E9 comes out as all
        // ten digits.
        assertEquals("2.5", DateTimeUtil.formatNumber(2.50));
        assertEquals("3", DateTimeUtil.formatNumber(3.0));
        assertEquals("0", DateTimeUtil.formatNumber(null));
        // a pay timestamp that Gson read as a Double
        assertEquals("1551766029", DateTimeUtil.formatNumber(1.551766029E9));
    }

    @Test
    public void relativeTimeSteps() {
        long now = System.currentTimeMillis();
        // The steps: 30 seconds is "just now"; 125 seconds floors to 2 minutes; 3 h 5 s floors to
        // 3 hours; 90,000,000 ms is 25 hours, so 1 day; 40 days falls back to formatDateMinute.
        assertEquals("刚刚", DateTimeUtil.formatRelativeTime(now - 30_000));
        assertEquals("2分钟前", DateTimeUtil.formatRelativeTime(now - 125_000));
        assertEquals("3小时前", DateTimeUtil.formatRelativeTime(now - 3 * 3600_000L - 5_000));
        assertEquals("1天前", DateTimeUtil.formatRelativeTime(now - 90_000_000L));
        long old = now - 40L * 86400_000L;
        assertEquals(DateTimeUtil.formatDateMinute(old), DateTimeUtil.formatRelativeTime(old));
        // The update variant adds 更新 after the same relative text.
        assertEquals("2分钟前更新", DateTimeUtil.formatRelativeTimeWithUpdate(now - 125_000));
    }
}
