/*
 * An empty type with no fields; only its class signals anything.
 */
package com.lannelor.activity.orders.orderconditions;

public final class ShowStandaloneLteTimeConditionErrorEvent {
}
