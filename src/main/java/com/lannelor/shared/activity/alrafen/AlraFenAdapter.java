/*
 * Adapts the ladder's table model to the row layout. It keeps a direct reference to the single
 * registered AdapterListener, so fireRowUpdated can push partial row updates, posted to the UI
 * thread, alongside the normal data-set notifications.
 */
package com.lannelor.shared.activity.alrafen;

import android.database.DataSetObserver;

import com.lannelor.shared.R;
import com.lannelor.shared.activity.alerts.AlertsTableModel;
import com.lannelor.shared.ui.table.BaseTableModel;
import com.lannelor.shared.ui.table.BaseTableModelAdapter;

public class AlraFenAdapter extends BaseTableModelAdapter {
    public AlraFenTableModel alraFenTableModel() {
        return (AlraFenTableModel) tableModel();
    }

    public AlraFenAdapter(final IAlraFenProvider ownerAct, final AlraFenTableModel model) {
        super(ownerAct.getActivity(), model, R.layout.alrafen_row, new AlraFenColumn());
    }

    public AlraFenActLogic.AdapterListener m_listener;

    @Override
    public BaseTableModel createTableModel(BaseTableModelAdapter tableModelAdapter) {
        return new AlertsTableModel(this);
    }

    /**
     * May be called from any thread; the listener is read when the runnable runs, so an update
     * queued before unregistering is dropped.
     */
    public void fireRowUpdated(final int[] rows) {
        activity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (m_listener != null) {
                    m_listener.onChanged(rows);
                }
            }
        });
    }

    @Override
    public void registerDataSetObserver(final DataSetObserver observer) {
        // Only one listener is tracked, and the cast makes any observer that is not an
        // AdapterListener throw ClassCastException.
        m_listener = (AlraFenActLogic.AdapterListener) observer;
        super.registerDataSetObserver(observer);
    }

    @Override
    public void unregisterDataSetObserver(final DataSetObserver observer) {
        // Clears the tracked listener whichever observer is passed.
        m_listener = null;
        super.unregisterDataSetObserver(observer);
    }
}
