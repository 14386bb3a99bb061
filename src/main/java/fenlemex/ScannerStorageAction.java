/*
 * Maps each scanner storage operation to the one-letter code sent in a message's action tag, and
 * maps a code back to its operation.
 */
package fenlemex;

import com.connection.util.BaseUtils;

public enum ScannerStorageAction {
    
    CLOSE {
        @Override
        public String action() { return "U"; }
    },
    GET {
        @Override
        public String action() { return "G"; }
    },
    SAVE {
        @Override
        public String action() { return "S"; }
    },
    LIST {
        @Override
        public String action() { return "L"; }
    };

    ScannerStorageAction() { }

    public abstract String action();

    /**
     * Scans the constants in declaration order and returns null when no code matches, so callers
     * must check the result.
     */
    public static ScannerStorageAction findActionById(String actionCode) {
        for (ScannerStorageAction action : values()) {
            if (BaseUtils.equals(action.action(), actionCode)) return action;
        }
        return null;
    }

}
