/*
 * Empty IOrderRulesRequestState marker representing a failed order rules request.
 */
package com.lannelor.shared.activity.orders;

public final class OrderRulesFailedRequest implements IOrderRulesRequestState
{
}
