package com.lannelor.activity.ibkey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.text.InputFilter;
import android.text.SpannedString;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** What the key's PIN and phone number fields let through as the user types. */
@RunWith(RobolectricTestRunner.class)
public class IbKeyInputFiltersTest {
    /** The text the field would get; the filter answers null when it keeps the input as it is. */
    private static String typed(InputFilter filter, String input) {
        CharSequence kept = filter.filter(input, 0, input.length(), new SpannedString(""), 0, 0);
        return kept == null ? input : kept.toString();
    }

    @Test
    public void pinTakesOnlyLatinLettersAndDigits() {
        AZaz09Filter filter = new AZaz09Filter();
        assertNull(filter.filter("Ab12zZ90", 0, 8, new SpannedString(""), 0, 0));
        assertEquals("Ab12", typed(filter, "A b-1.2!"));
        assertEquals("x9", typed(filter, "xé9ß_"));
    }

    @Test
    public void phoneNumberTakesOnlyDigits() {
        PhoneNumberFilter filter = new PhoneNumberFilter();
        assertEquals("5551234567", typed(filter, "5551234567"));
        assertEquals("5551234", typed(filter, "(555) 123-4"));
        assertEquals("", typed(filter, "+abc"));
    }
}
