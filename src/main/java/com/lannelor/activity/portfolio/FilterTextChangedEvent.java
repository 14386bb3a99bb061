/*
 * Empty event class; an instance carries nothing beyond its type.
 */
package com.lannelor.activity.portfolio;

public final class FilterTextChangedEvent {
}
