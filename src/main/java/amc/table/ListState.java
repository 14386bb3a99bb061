package amc.table;

/**
 * Loading state of a table model, shown instead of the rows until they arrive.
 */
public enum ListState {
    LOADING,
    LOADED,
    EMPTY,
    ERROR
}
