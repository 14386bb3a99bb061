/*
 * Static checks that classify order status strings. cancelationAllowed, orderDone, orderFilled and
 * doneOrCancelled compare case-sensitively; isPreSubmitted, isInactive and isFailed ignore case.
 * Every check calls equals on a literal, so a null status returns false instead of throwing.
 */
package orders;

import com.connection.util.BaseUtils;

public abstract class OrderStatus {

    public static boolean cancelationAllowed( String orderStatus) {
        return "PreSubmitted".equals( orderStatus)
                || "PendingSubmit".equals( orderStatus)
                || "Submitted".equals( orderStatus);
    }

    public static boolean orderDone( String orderStatus) {
        return "Filled".equals( orderStatus)
                || "Cancelled".equals( orderStatus);
    }

    public static boolean orderFilled( String orderStatus) {
        return "Filled".equals( orderStatus);
    }

    public static boolean isPreSubmitted( String orderStatus) {
        return BaseUtils.isNotNull( orderStatus) && "PreSubmitted".equalsIgnoreCase( orderStatus);
    }

    /**
     * Counts a pending cancel as finished along with filled and cancelled.
     */
    public static boolean doneOrCancelled( String orderStatus) {

        return  orderDone( orderStatus) || "PendingCancel".equals(orderStatus);
    }

    public static boolean isInactive(final String orderStatus) {
        return BaseUtils.isNotNull( orderStatus) && "Inactive".equalsIgnoreCase( orderStatus);
    }

    public static boolean isFailed(final String orderStatus) {
        return BaseUtils.isNotNull( orderStatus) && "Failed".equalsIgnoreCase( orderStatus);
    }
}
