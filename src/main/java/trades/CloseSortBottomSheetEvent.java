/*
 * Empty final marker type whose instances carry no data, only their type.
 */
package trades;

public final class CloseSortBottomSheetEvent {}
