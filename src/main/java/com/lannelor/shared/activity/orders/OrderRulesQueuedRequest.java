/*
 * Empty IOrderRulesRequestState marker representing a queued order rules request.
 */
package com.lannelor.shared.activity.orders;

public final class OrderRulesQueuedRequest implements IOrderRulesRequestState
{
}
