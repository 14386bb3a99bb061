/*
 * Hands out distinct integer request codes for starting activities for a result. Each constant
 * gets its value by calling reg() while the class initialises, so the values follow declaration
 * order. Inserting or reordering a constant changes the value of every constant after it.
 */
package com.lannelor.shared.util;

import java.util.concurrent.atomic.AtomicInteger;

public abstract class ActivityRequestCodes {
    /**
     * Adds 10 to the shared counter and returns the new total, so the first call returns 10, the
     * second 20, and so on. The atomic add means concurrent callers never receive the same code.
     */
    public static int reg() {
        return s_reqCodeGenerator.addAndGet(10);
    }

    /**
     * Must stay declared above the constants. Static initialisers run in textual order, so if it
     * came later, reg() would find it null and class initialisation would fail with a
     * NullPointerException.
     */
    public static AtomicInteger s_reqCodeGenerator = new AtomicInteger();

    /**
     * As the first reg() call this gets 10, and REDIRECT_TO_TARGET_ACTIVITY gets 20.
     */
    public static final int SEARCH_CONTRACT_REQUEST_CODE = reg();
    public static final int REDIRECT_TO_TARGET_ACTIVITY = reg();
    public static final int OPEN_ORDER_ENTRY_CLOSE_ORIGINAL_ON_ORDER_SUBMIT = reg();
    public static final int REQUEST_EDIT_QUOTE_PAGE = reg();

    public static final int REQUEST_CONTRACT_SEARCH = reg();
    public static final int REQUEST_EDIT_QUOTE_TABS = reg();

    public static final int REQUEST_EDIT_COLUMNS = reg();
    public static final int EDIT_SCANNER_REQUEST = reg();
    public static final int CREATE_NEW_SCANNER_REQUEST = reg();
    public static final int REQUEST_EDIT_SCANNER_PAGE = reg();

    public static final int CONVERTER_REQUEST_CODE = reg();
    public static final int REQUEST_IGNORE_BATTERY_OPTIMIZATIONS_ACTIVITY_RESULT = reg();

    public static final int START_PRESET_EDITOR_ASK = reg();
    public static final int START_PRESET_EDITOR_RESTART = reg();

    public static final int LIBRARY_REQUEST_ID = reg();

    public static final int REQUEST_SCANNER_TYPE = reg();
    public static final int REQUEST_SCANNER_FILTER = reg();
    public static final int ADD_CONDITION_REQUEST = reg();
    public static final int EDIT_CONDITION_REQUEST = reg();
    public static final int PIN_AUTH_REQUEST = reg();
    public static final int REQUEST_SCANNER_PREVIEW = reg();
    public static final int REQUEST_CONTRACT_SELECT = reg();
    public static final int EXIT_STRATEGY_REQUEST = reg();
    public static final int REQUEST_SCANNER_INSTRUMENT = reg();
    public static final int LENS_SETTING = reg();
    public static final int FUNDAMENTALS = reg();
    public static final int REQUEST_CODE = reg();
    public static final int WEB_FILEUPLOAD = reg();
    public static final int ORDERS_TRADES_LEAF = reg();

    public static final int BOTTOM_MENU_EDITOR_REQUEST_CODE = reg();

    public static final int ORDER_CONDITIONS = reg();

    /**
     * There are 32 constants, so this last one gets 320; any later reg() calls continue from
     * there.
     */
    public static final int REQUEST_SIGNUP = reg();
}
