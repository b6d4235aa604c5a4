/*
 * Checks the search history of the user preferences singleton. It keeps only the eight newest
 * terms, newest first, ignores empty and null terms, and clearing it leaves an empty list.
 */
package com.valrelio.hh.education;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class UserPrefsTest {

    @Test
    public void searchHistoryKeepsTheEightNewestFirst() {
        UserPrefs prefs = UserPrefs.Companion.getInstance();
        // Cleared first, because the singleton may still hold terms from an earlier test.
        prefs.clearSearchHistory();
        for (String s : "a b c d e f g h i j".split(" ")) {
            prefs.addSearchHistory(s);
        }
        prefs.addSearchHistory("");
        prefs.addSearchHistory(null);
        // Of the ten terms a to j, only the eight newest remain, so a and b fall off the end. The
        // empty and null entries add nothing.
        assertEquals(Arrays.asList("j", "i", "h", "g", "f", "e", "d", "c"), prefs.getSearchHistory());

        prefs.clearSearchHistory();
        assertEquals(0, prefs.getSearchHistory().size());
    }
}
