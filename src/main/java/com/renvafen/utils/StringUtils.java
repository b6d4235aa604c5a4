package com.renvafen.utils;

import java.util.regex.Pattern;

/**
 * Text comparison and phone numbers.
 */
public final class StringUtils {

    /** A mainland China mobile number: 11 digits, starting 13x to 19x. */
    private static final Pattern MOBILE = Pattern.compile("^1[3-9]\\d{9}$");

    private StringUtils() {
    }

    /** Two nulls are the same text. */
    public static boolean isSameText(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    public static boolean isNotEmpty(String text) {
        return text != null && text.length() > 0;
    }

    public static boolean isMobile(String phone) {
        return phone != null && MOBILE.matcher(phone).matches();
    }

    /** Hides the middle four digits of an 11-digit number: 13812345678 gives 138****5678. */
    public static String formatPhone(String phone) {
        if (phone == null || phone.length() != 11) return phone;
        return phone.substring(0, 3) + "****" + phone.substring(7);
    }
}
