/*
 * Adds hooks for expanded row deletion and restore, viewport checks and clearing the loading
 * state.
 */
package amc.datamodel.portfolio;

public interface IZalbevioTableModel extends IPortfolioTableModel {

    void fireExpandedKeyDeleted();

    void fireRestoreExpandedRow(String string, int rowIndex);

    void forceViewportCheck(boolean alsoScrolDown);
    void clearLoadingState();

}
