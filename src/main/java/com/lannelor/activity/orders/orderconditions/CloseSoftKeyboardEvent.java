/*
 * Has no fields or methods; only its type carries meaning.
 */
package com.lannelor.activity.orders.orderconditions;

public final class CloseSoftKeyboardEvent {
}
