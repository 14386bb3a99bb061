/*
 * Abstract and memberless, so it cannot be instantiated and holds nothing.
 */
package com.lannelor.activity.orders.oca;

public abstract class OneCancelsAnotherRules {
}
