/*
 * Plain JUnit checks of the phone helpers. isMobile accepts exactly eleven digits, a 1 followed by
 * a 3 to 9, and formatPhone keeps the first three and last four digits and masks the middle four.
 */
package com.renvafen.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StringUtilsTest {

    @Test
    public void mobileIsElevenDigitsFrom13To19() {
        assertTrue(StringUtils.isMobile("13812345678"));
        assertTrue(StringUtils.isMobile("19912345678"));
        // A second digit of 2 fails, as does a leading space, empty input or null.
        assertFalse(StringUtils.isMobile("12812345678"));
        assertFalse(StringUtils.isMobile("23812345678"));
        assertFalse(StringUtils.isMobile("1381234567"));
        assertFalse(StringUtils.isMobile("138123456789"));
        assertFalse(StringUtils.isMobile("1381234567a"));
        assertFalse(StringUtils.isMobile(" 13812345678"));
        assertFalse(StringUtils.isMobile(""));
        assertFalse(StringUtils.isMobile(null));
    }

    @Test
    public void phoneShownWithTheMiddleFourDigitsHidden() {
        assertEquals("138****5678", StringUtils.formatPhone("13812345678"));
    }
}
