/*
 * Stop kinds for an attached stop order, each tied to an order type token. INVALID maps to the
 * NULL token and shows localized "invalid" text. get() looks up a value by token key or display
 * string, and possibleValues() lists every value except INVALID.
 */
package orders;

import com.connection.util.BaseUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import lang.CL;

public enum AttachStopType {
    STOP(OrderTypeToken.STOP),
    STOP_LIMIT(OrderTypeToken.STOP_LIMIT),
    INVALID(OrderTypeToken.NULL) {
        public String string() {
            return CL.get(CL.INVALID);
        }
    };

    private final OrderTypeToken m_orderTypeToken;

    public String string() {
        return m_orderTypeToken.displayName();
    }

    AttachStopType(OrderTypeToken orderTypeToken) {
        m_orderTypeToken = orderTypeToken;
    }

    /**
     * Checks each value's token key first and then its display string, and returns null for a null
     * key or no match.
     */
    public static AttachStopType get(String key) {
        if (BaseUtils.isNull(key)) {
            return null;
        }
        for (AttachStopType stopType : values()) {
            if (stopType.orderTypeToken().key().equals(key) || stopType.string().equals(key)) {
                return stopType;
            }
        }
        return null;
    }

    public static List<AttachStopType> possibleValues() {
        List<AttachStopType> possibleValues = new ArrayList<AttachStopType>(Arrays.asList(AttachStopType.values()));
        // Left out so that INVALID is never offered as a choice.
        possibleValues.remove(AttachStopType.INVALID);
        return possibleValues;
    }

    public OrderTypeToken orderTypeToken() {
        return m_orderTypeToken;
    }
}
