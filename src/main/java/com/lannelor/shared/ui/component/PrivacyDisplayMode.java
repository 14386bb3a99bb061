/*
 * Ways of displaying a private value. Each constant pairs a text formatter with two flags:
 * allowSwitchOffPrivacy, and passThrowClickEvent, which is true only for the two PASSTHROW
 * constants. HIDE variants replace any input with the fixed three-asterisk MASK_STRING. MASK
 * variants keep the first character, and the last when there is more than one, around asterisks.
 * NORMAL returns the text unchanged as a String.
 */
package com.lannelor.shared.ui.component;

import android.text.TextUtils;

import java.util.Arrays;

import utils.S;

public enum PrivacyDisplayMode
{
    MASK {
        @Override
        public boolean allowSwitchOffPrivacy() {
            return true;
        }

        @Override
        public CharSequence getFormattedText(CharSequence text) {
            return formatMaskedValue(text);
        }
    },
    HIDE {
        @Override
        public boolean allowSwitchOffPrivacy() {
            return true;
        }

        @Override
        public CharSequence getFormattedText(CharSequence text) {
            return MASK_STRING;
        }
    },
    NORMAL {
        @Override
        public boolean allowSwitchOffPrivacy() {
            return false;
        }

        @Override
        public CharSequence getFormattedText(CharSequence text) {
            return S.notNull(text).toString();
        }
    },
    MASK_NONE_CLICK {
        @Override
        public boolean allowSwitchOffPrivacy() {
            return false;
        }

        @Override
        public CharSequence getFormattedText(CharSequence text) {
            return formatMaskedValue(text);
        }
    },
    HIDE_PASSTHROW_CLICK() {
        @Override
        public boolean allowSwitchOffPrivacy() {
            return true;
        }

        @Override
        public boolean passThrowClickEvent() {
            return true;
        }

        @Override
        public CharSequence getFormattedText(CharSequence text) {
            return MASK_STRING;
        }
    },
    MASK_PASSTHROW_CLICK() {
        @Override
        public boolean allowSwitchOffPrivacy() {
            return true;
        }

        @Override
        public boolean passThrowClickEvent() {
            return true;
        }

        @Override
        public CharSequence getFormattedText(CharSequence text) {
            return formatMaskedValue(text);
        }
    };

    protected static final char MASK_CHARACTER = '*';
    private final static int MIN_CHARS_WHEN_MASK = 5;
    /**
     * Holds MIN_CHARS_WHEN_MASK - 2 = 3 mask characters, so a masked value of five or more
     * characters always shrinks to five characters.
     */
    private static final String MASK_STRING = fillByMaskCharacter(MIN_CHARS_WHEN_MASK - 2);

    public boolean passThrowClickEvent() {
        return false;
    }

    public abstract boolean allowSwitchOffPrivacy();
    public abstract CharSequence getFormattedText(CharSequence text);

    /**
     * Returns null or empty input as is. Otherwise: "123456" gives "1***6", "abc" gives "a***c" (3
     * fill), "ab" gives "a***b", and "x" gives "x****" (4 fill, no last character). Every
     * non-empty result is five characters long.
     */
    private static CharSequence formatMaskedValue(CharSequence text) {
        CharSequence result = text;
        if(!TextUtils.isEmpty(text)) {
            final String value = text.toString();
            if(value.length() >= MIN_CHARS_WHEN_MASK) {
                result = value.charAt(0) + MASK_STRING + value.charAt(value.length() - 1);
            } else {
                final boolean isTriple = value.length() > 1;
                final String last = isTriple ? String.valueOf(value.charAt(value.length() - 1)) : "";
                result = text.charAt(0) + fillByMaskCharacter(MIN_CHARS_WHEN_MASK - (isTriple ? 2 : 1)) + last;
            }
        }
        return result;
    }

    /**
     * Builds a String of size asterisks; a negative size would throw.
     */
    private static String fillByMaskCharacter(int size) {
        final char data[] = new char[size];
        Arrays.fill(data, MASK_CHARACTER);
        return new String(data);
    }

}
