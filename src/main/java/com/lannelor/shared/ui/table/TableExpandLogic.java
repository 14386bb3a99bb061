package com.lannelor.shared.ui.table;

import amc.table.BaseTableRow;

import android.view.View;

import com.lannelor.shared.activity.base.ExpandedRowSubscription;
import com.lannelor.shared.activity.base.IExpandedRowSubscription;
import com.connection.util.BaseUtils;
import com.connection.util.IntCodeText;

import control.Control;

import java.util.List;

import ui.table.IExpanderDataProvider;

import utils.S;

/**
 * Table expandable row logic.
 * <br><br>1) Only single row can be expanded.
 * Its location (index and subscription key) is kept in {@link #m_keyIndexPair}.
 * <br><br>2) Expanding a row collapses the previously expanded one and unsubscribes it.
 * <br><br>3) When the subscription delivers data, it is attached to the expanded row in
 * {@link #onExpandedRowDataUpdate(IExpanderDataProvider, List, IBaseTableAdapterContext)}
 */
public abstract class TableExpandLogic
{ 
        
    public IntCodeText m_keyIndexPair;

	public TableExpandLogic()
	{
		super();
	}

	public abstract IExpandedRowSubscription expandedRowSubscription();
	
	public abstract void notifyChange();
	
	public abstract ViewHolder createExpanderViewHolder(View itemView, BaseTableRow row);
	
    public abstract ViewHolder createExpanderViewHolder(View itemView, int viewType);

	public IntCodeText expandedRowLoc()
    {
    	return(m_keyIndexPair);
    }
	
	public String expandedRowKey()
	{
		return(m_keyIndexPair == null ? null : m_keyIndexPair.text());
	}

	/**
	 * Called when the expanded row was deleted.
	 * Unsubscribes the expanded row, clears expanded flags on all rows and notifies the adapter.
	 */
	public void expandedRowDeleted(List<BaseTableRow> list)
	{
		IExpandedRowSubscription esm = expandedRowSubscription();
		esm.unsubscribe(esm.key(), true);
		for (BaseTableRow row: list)
		{
			if (row.expanded())
			{
				row.expanded(false);
			}
		}
		// The location is cleared after the flags, so later lookups start from an empty state
		// rather than the deleted row.
		m_keyIndexPair = null;
		notifyChange();
	}

	/**
	 * Sets location from the first row marked as <b>row.expanded() == true</b>
	 */
	public void setLocationFromRows(List<BaseTableRow> rows)
	{
		int sz = rows.size();
		for (int i = 0; i < sz; ++i)
		{
			BaseTableRow r = rows.get(i);
			if (r.expanded())
			{
				// Stores the first expanded row even when its key is null, unlike
				// locateAndSetExpandedRow, which skips rows without a key.
				m_keyIndexPair = new IntCodeText(i, r.expanderSubscriptionKeyString());
				break;
			}
		}
	}

	public void forceRowUpdate(String uniqueLine, List<BaseTableRow> rows)
	{
        IExpandedRowSubscription esm = expandedRowSubscription();
       
        if (esm == null)
        {
            S.err("Row force update while subscription not defined!");
            return;
        }
        if (uniqueLine == null)
    	{
    		S.err("Row force update while key not defined!");
            return; 
    	}
        
        Object keyObj = esm.strToKey(uniqueLine);
        
        // With create set this also moves the stored location to the row with this key, or clears
        // it when no row has that key.
        findRowByKey(uniqueLine, rows, true);
        
        
        
        esm.forceUpdate(keyObj);
	}
    

	public void restoreExpandedRow(List<BaseTableRow> rows, String keyStr, int index)
	{
		BaseTableRow movedRow = null;
		if (index >= 0 && index < rows.size())
			movedRow = rows.get(index);
		
		// The fast path needs the row still at the saved index, still flagged expanded, and
		// matching both the subscription key and the key string; then expanding is not forced, so
		// an unchanged row is not resubscribed.
		if (movedRow != null && movedRow.expanded() &&
				BaseUtils.equals(expandedRowSubscription().key(), movedRow.expanderSubscriptionKey()) &&
				BaseUtils.equals(keyStr, movedRow.expanderSubscriptionKeyString())
				)
		{
			//row on same location. No forced update.
			m_keyIndexPair = new IntCodeText(index, keyStr);
			TableExpandLogic.this.expandRow(m_keyIndexPair.code(), rows, false);
		} else
		{
			// Otherwise the row is searched by key and, if found, expanded with force so the
			// subscription restarts at its new index.
			findRowByKey(keyStr, rows, true);
			if (m_keyIndexPair != null)
				TableExpandLogic.this.expandRow(m_keyIndexPair.code(), rows, true);
		}
	}
	
	/**
	 * Expands row at given position unless it is already the expanded one.
	 * @return true if row was newly expanded , false if it was already here and not changed 
	 */
	public boolean expandRow(int pos, List<BaseTableRow> rows)
	{
		return(expandRow(pos, rows, false));
	}
	
	public boolean canExpandRowNow(int position, List<BaseTableRow> rows)
	{
	    locateAndSetExpandedRow(rows);
	    // The key is read at the requested position, so position must be inside the list or get
	    // throws.
	    return(BaseUtils.isNotNull(rows.get(position).expanderSubscriptionKeyString()));
	}
	
	public void collapseAll(List<BaseTableRow> rows)
	{
		locateAndSetExpandedRow(rows);
		// collapseRow ignores a null location, so collapsing with nothing expanded only notifies
		// the adapter.
		collapseRow(rows, m_keyIndexPair);
		notifyChange();
	}
	
	/**
	 * Expands row at given position, collapsing the previously expanded row.
	 * 
	 * @param pos - position of row to expand.
	 * @param rows - rows to search with.
	 * @param force - expand even if the same row is already expanded
	 * @return if expanded happened
	 */
	public final boolean expandRow(int pos, List<BaseTableRow> rows, boolean force)
	{
		locateAndSetExpandedRow(rows);
		BaseTableRow r = rows.get(pos);
		String key = r.expanderSubscriptionKeyString();
		
		// Auxiliary rows are rejected before anything changes, so the old expanded row stays
		// expanded.
		if (r.auxiliary())
		{
			S.err("Attempt to expand aux row!", new Exception());
			return(false);
		}
		
		IntCodeText loc = new IntCodeText(pos, key);
		// The location holds both index and key, so the same key at a new index still counts as a
		// change and triggers collapse and resubscribe.
		if (force || !BaseUtils.equals(m_keyIndexPair, loc))
    	{
			IntCodeText oldLoc = m_keyIndexPair;
			// The old row is collapsed and unsubscribed before the new one is flagged, keeping at
			// most one row expanded.
			collapseRow(rows, oldLoc);
    		
    		//Indicate expanded row and that we must update it.
    		r.expanded(true);
    		
    		m_keyIndexPair = loc;
    		subscribeExpandRow(key, expandedRowSubscription().rowToParam(r), r.expanded());
    		notifyChange();
    		return(true);
    	} else
    	{
    		return(false); //same row already expanded
    	}
	}

	public final void collapseRow(List<BaseTableRow> rows, IntCodeText oldLoc)
	{
		if (oldLoc != null)
    	{
			// The old row is looked up again because rows may have moved since the location was
			// stored.
			BaseTableRow old = locateExpandedRow(oldLoc, rows);
			if (old != null)
			{
				old.expanded(false);
				IExpanderDataProvider prov = old.expanderDataProvider();
				if (prov != null)
					prov.cleanup();
				old.expanderDataProvider(null);
				
				//Cash rows are not unsubscribed.
				if (!old.isCashRow())
					subscribeExpandRow(oldLoc.text(), null, false);
			}
			
			// Cleared even when the old row is gone, so a stale location never survives a
			// collapse.
			m_keyIndexPair = null;
    	}
	}

	/**
	 * If no location is set, takes the first expanded row with a key as the expanded one.
	 * @return that row or null
	 */
	public final BaseTableRow locateAndSetExpandedRow(List<BaseTableRow> rows)
	{
		// An existing location is kept as is; then null is returned even though a row is expanded.
		if (m_keyIndexPair == null)
		{
			int sz = rows.size();
			for (int i = 0; i < sz; ++i)
			{
				BaseTableRow r = rows.get(i);
				if (r.expanded())
				{
					String key = r.expanderSubscriptionKeyString();
					if (key != null)
					{
						m_keyIndexPair = new IntCodeText(i, key);
						return(r);
					}
				}
			}
		}
		return(null);
	}
	
	/**
	 * Given location of expanded row, it scans underline rows and try to locate one.
	 * @param loc - index and key of expanded row.
	 * @param rows - rows to search in. 
	 * @return Row or null. <br>
	 * <br><b>#If</b> row is located at same place and key points exactly to it - that row.
	 * <br><b>#Else</b> Row possibly moved. We do full search and if unsuccessful row == null
	 */
	public final BaseTableRow locateExpandedRow(IntCodeText loc, List<BaseTableRow> rows)
	{
        if (loc == null)
            return(null);
		
            BaseTableRow row = null;
    		// Fast path: the stored index still holds a row with the same key. A negative index
    		// would throw here.
    		if (loc.code() < rows.size())
    		{
    			row = rows.get(loc.code());
    			if (BaseUtils.equals(row.expanderSubscriptionKeyString(), loc.text()))
    				return(row);  
    		}
    		
    		// Falling back to a full search also updates the stored location, or clears it when
    		// the key is gone.
    		row = findRowByKey(loc.text(), rows, true);
    		return(row);
	}
	
	public BaseTableRow getExpandedRow(List<BaseTableRow> rows)
	{
		return(locateExpandedRow(m_keyIndexPair, rows));
	}
	

		
	/**
	 * Locate row with given subscription key; if create is set, store its location
	 * (or clear location when not found). Aux rows are not returned.
	 *   
	 * @param subscriptionKeyStr
	 * @param rows
	 * @param create
	 * @return
	 */
	public final BaseTableRow findRowByKey(String subscriptionKeyStr, List<BaseTableRow> rows, boolean create)
	{
		for (int i = 0; i < rows.size(); ++i)
		{
			if (BaseUtils.equals(rows.get(i).expanderSubscriptionKeyString(), subscriptionKeyStr))
			{
				if (create)
					m_keyIndexPair = new IntCodeText(i, subscriptionKeyStr);
				
				//Do not go for aux rows.
				BaseTableRow row = rows.get(i);
				if (!row.auxiliary())
					return(row);
				else
					return(null);
			}
		}
		
		if (create)
			m_keyIndexPair = null;
		return(null);
	}
	

    
	public final void subscribeExpandRow(String requestKey, Object param, boolean subscribe)
	{
		subscribeExpandRow(requestKey, param, subscribe, false);
	}
	
	public final void subscribeExpandRow(String requestKey, Object param, boolean subscribe, boolean deleted)
	{
	    IExpandedRowSubscription esm = expandedRowSubscription();
	    // A missing subscription or empty key is logged and ignored, so collapse and expand go on
	    // without subscription changes.
	    if (esm == null || BaseUtils.isNull(requestKey))
	    {
	        S.err("Row expand while subscription or key not defined!");
	        return; 
	    }
	    
	    Object key = esm.strToKey(requestKey); 
        
		if (subscribe)
		  esm.subscribe(key, param);
		else
		  esm.unsubscribe(key, deleted);
	}

	/**
	 * Applies expander data to the expanded row on the UI thread.
	 * If the row can no longer be expanded, it is collapsed instead.
	 */
	public void onExpandedRowDataUpdate(final IExpanderDataProvider provider_, final List<BaseTableRow> rows, IBaseTableAdapterContext ctx)
	{  
		final IExpanderDataProvider provider = provider_; 
		ctx.activity().runOnUiThread(new Runnable()
			{
				public void run()
				{
					// The location is read on the UI thread when the runnable runs, not when the
					// data arrived, so a collapse in between makes the update be dropped.
					IntCodeText loc = m_keyIndexPair;
					if (loc == null)
					{
					    if (Control.logAll())
                            S.warning("Expand logic ignore update loc == null!" + provider.keyString());
					    return;
					}
					
					BaseTableRow row = locateExpandedRow(loc, rows);
					// Data is applied only if the row is still expanded and the provider key
					// matches, so late data for a previous row is discarded.
					if (row != null && row.expanded() && provider.keyEquals(row.expanderSubscriptionKey()))
					{
                        if (row.couldBeExpanded())
                        {
                            row.expanderDataProvider(provider);
                        } else
                        {
                            S.warning("couldBeExpanded comes with delay - delayed collapse of expanded row");
                            collapseRow(rows, loc);
                        }
						
						notifyRowChange(row);
						
						if (Control.logAll())
							S.log("Expander updated" + provider.toLongString(), true);
					} else
					{
						if (Control.logAll())
							S.warning("Failed to apply expander data ROW not found! loc" + loc + provider.toLongString());
					}
				}
			});
	}
	
    public void notifyRowChange(BaseTableRow r)
    {
        
    }

    /**
     * Returns <b> true</b> if tel can be treated as valid expandable table logic. 
     */
    public static boolean isNotNull(TableExpandLogic tel)
    {
        // NULL is a shared do-nothing instance; it counts as absent here, like null.
        return(tel != null && tel != NULL);
    }
    
    
    public static final TableExpandLogic NULL = new TableExpandLogic()
    {
        public ExpandedRowSubscription expandedRowSubscription()
        {
            return(null);
        }
        
        public void notifyChange()
        {
            
        }

        public ViewHolder createExpanderViewHolder(View itemView,
                BaseTableRow row)
        {
            return null;
        }

        public ViewHolder createExpanderViewHolder(View itemView, int viewType) 
        {
            return null;
        }

        // This override makes the two-argument expandRow on NULL always return false without
        // touching rows.
        public boolean expandRow(int position, List<BaseTableRow> rows)
        {
            return(false);
        }
        
        public void onExpandedRowDataUpdate(IExpanderDataProvider provider,
                List<BaseTableRow> rows, IBaseTableAdapterContext ctx)
        {
          
        }
        
    };


    
}
