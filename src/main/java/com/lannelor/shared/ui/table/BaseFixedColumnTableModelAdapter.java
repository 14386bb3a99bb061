/*
 * Adapts a BaseTableModel to a fixed-column table view, showing either the model's live rows or a
 * cached copy depending on binding. bindModel attaches this adapter to the model and fires a table
 * change. unbindModel copies the displayed rows into m_cachedRows before detaching, so the view
 * keeps them. Index-based change notices resolve against the sorted rows, and scroll, expand
 * animation and expanded-row deletion are posted through runOnUiThread.
 */
package com.lannelor.shared.ui.table;

import amc.table.ArTableRow;
import amc.table.BaseTableRow;

import android.widget.TextView;

import java.util.List;

import utils.S;

public abstract class BaseFixedColumnTableModelAdapter extends BaseFixedColumnTableRowAdapter implements IBaseTableModelAdapter
{
	/**
	 * Never null: IScrollable.NULL is used when the context is not IScrollable, and notifyScrollTo
	 * checks for it to skip scrolling.
	 */
	public final IScrollable m_scrollable;
	public final BaseTableModel m_model;
    public final IBaseTableAdapterContext m_context;
    public TextView m_emptyView;
    public boolean m_binded;
    /**
     * Filled by unbindModel and shown only while bound() is false.
     */
    public ArTableRow m_cachedRows = new ArTableRow();

    public BaseFixedColumnTableModelAdapter(IBaseTableAdapterContext context,BaseTableModel model,int fixed_count,int data_row_count,int row_h,Layout layout)
	{
        super(context, fixed_count, data_row_count, row_h, layout );
        m_scrollable = context instanceof IScrollable ? (IScrollable)context : IScrollable.NULL;
        m_context = context;
        // With no model given, createTableModel runs inside this constructor, before subclass
        // field initializers, so implementations must not rely on subclass fields.
        m_model = model == null ? createTableModel( this ) : model;
    }
    
    public boolean bound()
    {
        // The model may since have been attached to another adapter, in which case this one counts
        // as unbound even though m_binded is still true.
        return m_binded && m_model.adapter() == this;
    }

    @Override
    public List rows()
    {
        return getRowsForDisplay();
    }

    // rows of the bound model, or the rows cached when the model was unbound
    public ArTableRow getRowsForDisplay()
    {
        return bound() ? m_model.rows() : m_cachedRows;
    }

    public void runOnModelUiThread(Runnable r)
    {
        m_model.runInUIThread( r );
    }

    @Override
    public void setEmptyText()
    {
        if (m_emptyView!=null)
            m_emptyView.setText( m_model.emptyString() );
    }

    @Override
    public void setEmptyTextColor()
    {
    }

    @Override
    public BaseTableModel tableModel()
    {
        return m_model;
    }

    @Override
    public void unbindModel()
    {
        if (bound())
        {
            // The copy must be taken before m_binded is cleared, because afterwards
            // getRowsForDisplay would return the cache itself.
            m_cachedRows.clear();

            // copy current rows so they are still shown while the model is unbound
            m_cachedRows.addAll( getRowsForDisplay() );
        }

        m_binded = false;
        // Detaches only if the model still points here, so a different adapter that took the model
        // over stays connected.
        if (m_model.adapter() == this)
            m_model.adapter( null );

        S.log( "Table model unbind done", true );

    }

    @Override
    public void onExpandedRowDataUpdate( CtExpanderDataProvider dataProvider )
    {
        m_expandLogic.onExpandedRowDataUpdate( dataProvider, getSortedRows(), m_context );
    }

    @Override
     public void notifyChange( BaseTableRow bsRow)
    {
        super.notifyChange( bsRow );
    }

    @Override
    public void bindModel()
    {
        m_binded = true;
        m_model.adapter( this );
        m_model.fireTableChanged();

        S.log( "Table model bind done", true );
    }

    public void setEmptyView( TextView empty_view )
    {
        m_emptyView = empty_view;
        // Shows the model's empty text at once; a null view throws here.
        empty_view.setText( m_model.emptyString() );
    }



    @Override
    public void notifyChange( int[] kk )
    {
        for( int i : kk )
            notifyChange( i );
    }

    @Override
    public void notifyChange(int index)
    {
        // The index is in sorted display order, not model order.
        BaseTableRow bsRow = getSortedRows().get(index);
        super.notifyChange( bsRow );
    }
    
    @Override
    public void notifyInvalidate()
    {
        super.notifyChange();
    }
    
    @Override
    public void notifyScrollTo(final int k)
    {
    	if(m_scrollable==IScrollable.NULL)
    		return;
    	
    	runOnUiThread(new Runnable()
		{
			public void run()
			{
    			m_scrollable.scrollTo(k);
			}
		});
    }
    
    @Override
    public void notifyAnimateExpand(final boolean expand, final int origin, final Runnable onComplete)
    {
		runOnUiThread(new Runnable()
		{
			public void run()
			{
				animateExpand(expand, origin, onComplete);
			}
		});
    }

    @Override
    public void fireExpandedKeyDeleted()
    {
        if (TableExpandLogic.isNotNull( m_expandLogic ))
        {
            // If runOnUiThread returns false, the deletion is not applied and only a warning is
            // logged.
            if (!runOnUiThread( new Runnable()
            {
                public void run()
                {
                    m_expandLogic.expandedRowDeleted( getRowsForDisplay() );
                }
            } ))
            {

                S.warning("BaseFixedColumnTableModelAdapter.fireExpandedKeyDeleted() runOnUiThread failed. on " + this);
            }
        }
    }

    @Override
    public void forceRowUpdate( String rk )
    {
        if (TableExpandLogic.isNotNull( m_expandLogic))
            m_expandLogic.forceRowUpdate( rk, getRowsForDisplay() );
    }

    public IBaseTableAdapterContext getContext()
    {
        return m_context;
    }

    public abstract BaseTableModel createTableModel(BaseFixedColumnTableModelAdapter adapter);
    /**
     * No-op by default; notifyAnimateExpand posts it to the UI thread for subclasses to override.
     */
    public void animateExpand(boolean expand, int origin, Runnable onComplete) {}
}
