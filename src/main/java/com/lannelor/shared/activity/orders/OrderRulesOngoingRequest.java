/*
 * Empty IOrderRulesRequestState marker representing an ongoing order rules request.
 */
package com.lannelor.shared.activity.orders;

public final class OrderRulesOngoingRequest implements IOrderRulesRequestState
{
}
