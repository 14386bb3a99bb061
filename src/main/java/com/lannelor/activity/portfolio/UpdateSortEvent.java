/*
 * Empty final class with no fields or methods beyond those of Object.
 */
package com.lannelor.activity.portfolio;

public final class UpdateSortEvent {
}
