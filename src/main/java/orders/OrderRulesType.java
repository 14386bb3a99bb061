package orders;

/**
 * Kind of an order rules request. The initial types fetch the full rules; the secondary types
 * (attached orders, order type change, price cap change) fetch presets that are merged into them.
 */
public enum OrderRulesType
{
    INITIAL,
    INITIAL_LIMIT,
    ON_RESUME,
    SIDE_CHANGE,
    ORDER_TYPE_CHANGE,
    ATTACH_PROFIT_TAKER,
    ATTACH_STOP_LOSS,
    ATTACH_BRACKET,
    PRICE_CAP_CHANGE,
    PRICE_CAP_CHANGE_AND_SAVE;

    public static boolean initial(OrderRulesType type)
    {
        return type == INITIAL || type == INITIAL_LIMIT;
    }

    public static boolean attached(OrderRulesType type)
    {
        return type == ATTACH_PROFIT_TAKER || type == ATTACH_STOP_LOSS || type == ATTACH_BRACKET;
    }

    public static boolean priceCapChange(OrderRulesType type)
    {
        return type == PRICE_CAP_CHANGE || type == PRICE_CAP_CHANGE_AND_SAVE;
    }

    public static boolean secondary(OrderRulesType type)
    {
        return attached(type) || type == ORDER_TYPE_CHANGE || priceCapChange(type);
    }
}
