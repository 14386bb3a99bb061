/*
 * An ArrayList of OrderType with lookup by token. The lookup compares tokens by identity and
 * returns the first match or null; the string overload first turns the key into a token.
 */
package orders;

import java.util.ArrayList;

public class ArOrderType extends ArrayList<OrderType> {
    public OrderType gett(OrderTypeToken token) {
        for (Object o : this) {
            OrderType orderType = (OrderType) o;
            if (orderType.token() == token) {
                return orderType;
            }
        }
        return null;
    }

    public OrderType gett(String orderTypeKey) {
        return gett(OrderTypeToken.getByKey(orderTypeKey));
    }
}
