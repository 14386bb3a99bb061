/*
 * Defines a fixed set of back-press policies. Each answers whether the native back press is
 * processed, whether a back message is sent, whether history drives back navigation and whether
 * the screen is forced to stay open. Only HISTORY_BACK and HISTORY_BACK_PREVENT_CLOSE use history,
 * and only the latter forces the screen open. SEND_ACTION_TO_WEB_APP alone sends the back message,
 * and SUPPRESS_BACK answers false to every question.
 */
package com.lannelor.activity.base;

public abstract class BackPressAction {
    public static final BackPressAction SEND_ACTION_TO_WEB_APP =new BackPressAction(){
        @Override
        public boolean processNativeBackPress() {
            return false;
        }

        @Override
        public boolean sendBackMsg() {
            return true;
        }


    };
    public static final BackPressAction NATIVE_BACK = new BackPressAction() {
        @Override
        public boolean processNativeBackPress() {
            return true;
        }

        @Override
        public boolean sendBackMsg() {
            return false;
        }


    };
    public static final BackPressAction HISTORY_BACK = new BackPressAction() {
        @Override
        public boolean processNativeBackPress() {
            return true;
        }

        @Override
        public boolean useHistoryForBackNavigation() {
            return true;
        }

        @Override
        public boolean sendBackMsg() {
            return false;
        }



    };
    public static final BackPressAction SUPPRESS_BACK = new BackPressAction() {
        @Override
        public boolean processNativeBackPress() {
            return false;
        }

        @Override
        public boolean sendBackMsg() {
            return false;
        }


    };
    public static final BackPressAction HISTORY_BACK_PREVENT_CLOSE = new BackPressAction() {
        @Override
        public boolean processNativeBackPress() {
            return true;
        }
        @Override
        public boolean useHistoryForBackNavigation() {
            return true;
        }

        @Override
        public boolean sendBackMsg() {
            return false;
        }
        @Override
        public boolean forceKeepScreenOpen() {
            return true;
        }
    };
    /**
     * Every policy must decide these two answers; the other two default to false.
     */
    public abstract boolean processNativeBackPress();

    /**
     * False unless a policy overrides it, so only the history-based policies return true.
     */
    public boolean useHistoryForBackNavigation() {
        return false;
    }

    public abstract boolean sendBackMsg();

    /**
     * Only HISTORY_BACK_PREVENT_CLOSE overrides this default.
     */
    public boolean forceKeepScreenOpen() {
        return false;
    }
}
