/*
 * Checks that L, once initialized, returns the app's string, formatted string, integer and
 * dimension resources with the values the app defines.
 */
package com.lannelor.shared.i18n;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lannelor.handydsa.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** L reads the app's resources through the application that the app's start hands to the shared factory. */
@RunWith(RobolectricTestRunner.class)
public class LTest {
    @Test
    public void readsStringsNumbersAndDimensionsOfTheApp() {
        assertTrue(L.isInitialized());
        assertEquals("Trade alert", L.getString(R.string.TRADE_ALERT));
        // The second argument fills the string's format placeholder, which gives the whole
        // sentence.
        assertEquals("Sorted by Price, ascending", L.getString(R.string.ACCESSIBILITY_SORTED_BY_ASCENDING, "Price"));
        assertEquals(40, L.getInteger(R.integer.alert_name_max_char));
        float density = RuntimeEnvironment.getApplication().getResources().getDisplayMetrics().density;
        // The dimension is expected as 8 dp turned into pixels and rounded, so a density of 1.5
        // would expect 12.
        assertEquals(Math.round(8 * density), L.getDimensionPixels(R.dimen.general_gap));
    }
}
