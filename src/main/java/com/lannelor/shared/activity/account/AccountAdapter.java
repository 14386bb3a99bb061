/*
 * Binds an account table model to a list with one switchable value column and keeps external
 * header views and a ViewSwitcher in step with the data. setViews attaches the switcher and the
 * single and multiple header views, and clearViews drops them. Change and invalidate notifications
 * are posted to the UI thread, and both run columnChanged(-1) before notifying. That way the
 * column titles, header visibility and the empty-or-content switch follow the model's current
 * column names. The adapter also owns a PendingAccountAdapter, which destroy releases.
 */
package com.lannelor.shared.activity.account;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ViewSwitcher;

import com.lannelor.activity.base.IBaseFragment;
import com.lannelor.shared.R;
import com.lannelor.shared.ui.component.AccountChoicerView;
import com.lannelor.shared.ui.table.BaseTableModel;
import com.lannelor.shared.ui.table.BaseTableModelAdapter;

public class AccountAdapter extends BaseTableModelAdapter
{
	public final AccountColumn m_column;
    public ViewSwitcher  m_viewSwitcher;
    public View          m_multipleHeader;
    public View          m_singleHeader;
    public View          m_multipleHeaderText;
    public final View    m_contentView;
    public final PendingAccountAdapter m_pendingAccountAdapter;

    @Override
	public BaseTableModel createTableModel(BaseTableModelAdapter adapter)
	{
		return new AccountTableModel(adapter);
	}

    /**
     * The cast holds as long as the model is an AccountTableModel, which both the constructor
     * argument and createTableModel supply.
     */
    public AccountTableModel accountModel()
    {
        return (AccountTableModel)tableModel();
    }

	public AccountAdapter(IBaseFragment baseFragment, View contentView, AccountTableModel model, AccountColumn column, int rowResourceId)
	{
        super(baseFragment, model, rowResourceId, column);
		m_column = column;
		m_contentView = contentView;
		// The spinner is passed only when the acc_spinner view exists and is an
		// AccountChoicerView; otherwise the pending adapter receives null.
		AccountChoicerView accountSpinner = m_contentView.findViewById(R.id.acc_spinner) instanceof AccountChoicerView ? (AccountChoicerView) m_contentView.findViewById(R.id.acc_spinner) : null;
		m_pendingAccountAdapter = new PendingAccountAdapter(contentView, accountSpinner);
	}

	@Override
	public void notifyChange()
	{
		runOnUiThread(CHANGE_NOTIFIER);
	}

    public final Runnable CHANGE_NOTIFIER = new Runnable()
    {
        @Override
        public void run()
        {
            // -1 tells columnChanged to take the active column from the model rather than from a
            // caller.
            columnChanged(-1);
            notifyDataSetChanged();
        }
    };

    @Override
    public void notifyInvalidate()
    {
        runOnUiThread(INVALIDATE_NOTIFIER);
    }

    public Runnable INVALIDATE_NOTIFIER = new Runnable()
    {
        @Override
        public void run()
        {
            columnChanged(-1);
            notifyDataSetInvalidated();
        }
    };

    @Override
    public void bindModel()
    {
        // Header views carry the column ids only while the model is bound; unbindModel resets them
        // to NO_ID.
        if (m_multipleHeaderText != null)
        {
        	m_multipleHeaderText.setId(R.id.text_column_1);
        }
        
        if (m_singleHeader != null)
        {
        	m_singleHeader.setId(R.id.column_1);
        }
        
        super.bindModel();
    }

    @Override
    public void unbindModel()
    {
        if (m_multipleHeaderText != null)
        {
        	m_multipleHeaderText.setId(View.NO_ID);
        }
        
        if (m_singleHeader != null)
        {
        	m_singleHeader.setId(View.NO_ID);
        }
        
        super.unbindModel();
    }
    
	/**
	 * multipleHeader must be non-null because it is searched for the header text, while
	 * singleHeader may be null. Child 1 of the switcher shows content and child 0 shows the empty
	 * state.
	 */
	public void setViews(ViewSwitcher viewSwitcher, View multipleHeader, View singleHeader)
	{
		m_viewSwitcher = viewSwitcher;
		m_multipleHeader = multipleHeader;
		m_multipleHeaderText = multipleHeader.findViewById(R.id.text_column_1);
		m_singleHeader = singleHeader;

		// Change to content or no content
		if (getCount() > 0)
		{
			m_viewSwitcher.setDisplayedChild(1);
		}
		else
		{
			m_viewSwitcher.setDisplayedChild(0);
		}

		// The header text found by id already carries text_column_1, so it is stripped while
		// unbound. When bound, the column is refreshed immediately instead.
		if (!bound())
		{
		    if (m_multipleHeaderText != null)
	        {
	        	m_multipleHeaderText.setId(View.NO_ID);
	        }
	        
	        if (m_singleHeader != null)
	        {
	        	m_singleHeader.setId(View.NO_ID);
	        }
		}
		else
		{
		    columnChanged(-1);
		}
	}

	public void updateSelectedColumn()
	{
		// Pushes the column's current mode into the model so the model tracks the visible column.
		accountModel().currentColumn(m_column.currentMode()); // Update model with new active view
	}

	public final void columnChanged(int mode)
	{
		if (m_viewSwitcher != null)
		{
	        // Change to content or no content
	        if (getCount() > 0)
	        {
	            m_viewSwitcher.setDisplayedChild(1);
	        }
	        else
	        {
	            m_viewSwitcher.setDisplayedChild(0);
	        }
		}
		
        // Update view with new column names
        String[] newColumnNames = accountModel().columnNames().toStrArray();
        m_column.setTitles(newColumnNames);

        // Clamps a stale mode. If there were 3 titles with mode 2 and now there are 2 titles, the
        // mode resets to 0.
        if (m_column.currentMode() >= newColumnNames.length)
        {
        	m_column.currentMode(0);
        }
        
        // Multiple / single header views
        if (m_multipleHeader != null && m_singleHeader != null)
        {
            // More than one column name shows the multiple header at wrap-content width; otherwise
            // only the single header is shown.
            if (accountModel().columnNames().size() > 1)
            {
                m_multipleHeader.setVisibility(View.VISIBLE);
                m_multipleHeader.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
                m_singleHeader.setVisibility(View.GONE);
            }
            else
            {
                m_multipleHeader.setVisibility(View.GONE);
                m_singleHeader.setVisibility(View.VISIBLE);
            }
        }
        
        // A non-negative mode is applied as given and overrides the clamp above. A negative mode
        // takes the model's current column.
        if (mode >= 0)
        {
        	m_column.currentMode(mode);
        }
        else
        {
        	m_column.currentMode(accountModel().currentColumn());
        }

        adjustHeaders();
    }

    public void setColumnMode(int mode)
    {
        m_column.currentMode(mode);
    }

	public void destroy()
	{
        m_pendingAccountAdapter.destroy();
	}

	/**
	 * After this, columnChanged skips the switcher and header steps until setViews is called
	 * again.
	 */
	public void clearViews()
    {
		m_viewSwitcher = null;
		m_singleHeader = null;
		m_multipleHeaderText = null;
		m_multipleHeader = null;
    }

    public PendingAccountAdapter pendingAccountAdapter() {
        return m_pendingAccountAdapter;
    }
}
