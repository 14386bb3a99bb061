/*
 * Configures the base fixed-column table adapter for related positions. It sets both row paddings
 * to the general gap, shrinks the display sizes by the inset passed from the section, shows no
 * header row and creates a RelatedPositionsTableModel when it needs one. After every change or
 * invalidate notification it asks the section to recompute the list height.
 */
package com.lannelor.activity.contractdetails2;

import com.lannelor.handydsa.R;
import com.lannelor.shared.i18n.L;
import com.lannelor.shared.ui.table.BaseFixedColumnTableModelAdapter;
import com.lannelor.shared.ui.table.BaseTableModel;
import com.lannelor.shared.ui.table.IBaseTableAdapterContext;
import com.lannelor.shared.ui.table.Layout;

public class RelatedPositionsTableModelAdapter extends BaseFixedColumnTableModelAdapter {
	public final int m_inset;
	public final RelatedPositionsSectionWrapper m_section;
	
	@Override
    public int getRowStartPadding() {
        return L.getDimensionPixels(R.dimen.general_gap);
    }
    
    @Override
    public int getRowEndPadding() {
        return L.getDimensionPixels(R.dimen.general_gap);
    }

    @Override
    public int minDisplaySize() {
        // The inset is taken off the base width. For example, a base size of 400 with an inset of
        // 16 leaves 384.
        return super.minDisplaySize() - m_inset;
    } 
    
    @Override
    public int fullDisplaySize() {
        return super.fullDisplaySize() - m_inset;
    }

	public RelatedPositionsTableModelAdapter(IBaseTableAdapterContext adapterContext, RelatedPositionsSectionWrapper section,
			BaseTableModel relatedPositionsTableModel, int rowLayoutId, int inset, Layout layout) {
		super(adapterContext, relatedPositionsTableModel, rowLayoutId, -1, R.layout.table_header_row, layout);
		m_section = section;
		m_inset = inset;
	}

	@Override
	public BaseTableModel createTableModel(BaseFixedColumnTableModelAdapter owner) {
		return new RelatedPositionsTableModel(this);
	}

	@Override
	public boolean firstRowAsHeader() {
		// Every row is data; no row is treated as a header.
		return false;
	}

	@Override
	public int getScrollableCellContainerId() {
		return R.id.row_scrollable;
	}

	public RelatedPositionsTableModel getRelatedPositionsTableModel() {
		return (RelatedPositionsTableModel)tableModel();
	}

	@Override
	public void notifyChange() {
		super.notifyChange();
		updateTableHeightIfNeeded();
	}

    @Override
    public void notifyInvalidate() {
        super.notifyInvalidate();
        updateTableHeightIfNeeded();
    }

    /**
     * The section only measures again when the row count has changed, so calling this on every
     * notification is cheap.
     */
    public final void updateTableHeightIfNeeded() {
        if (m_section != null) {
			m_section.updateTableHeight();
		}
	}
}
