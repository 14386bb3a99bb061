/*
 * Callbacks of a portfolio table model: portfolio notification, UI thread dispatch and access to
 * the table model.
 */
package amc.datamodel.portfolio;

import com.lannelor.shared.ui.table.BaseTableModel;

public interface IBasePortfolioTableModel {
    
    void onPortfolio();

    void runInUIThread(Runnable r);
    void runInUIThreadQueued(Runnable r);

    BaseTableModel tableModel();

}
