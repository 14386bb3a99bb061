/*
 * Empty final class with no fields or methods, so only its type carries meaning.
 */
package com.lannelor.activity.exercise;

public final class CloseFilterBottomSheetEvent {
}
