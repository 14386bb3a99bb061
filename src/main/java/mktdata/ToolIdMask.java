package mktdata;

import utils.ArrayList;

public class ToolIdMask extends BaseFlagMask {

    //all available tools mask flags
    public static final ArrayList ALL_FIELDS = new ArrayList();

    static {
        ALL_FIELDS.add(new ToolIdMask(13, "mta_alert_tool"));
    }

    public ToolIdMask(long flag, String name) {
        super(flag, name);
    }

    /**
     * 13 shifted left by 32 bits: 13 * 4294967296 = 55834574848.
     */
    public static Long createMtaAlertTooldId() {
        // tool id 13 placed in the upper 32 bits
        return new Long(55834574848L);
    }
}
