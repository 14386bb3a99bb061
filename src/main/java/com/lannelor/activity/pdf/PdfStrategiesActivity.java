/*
 * Shows the strategies returned by the shared PDF manager in a list where the user can open one
 * row at a time to see its details and chart, and offers a reset that goes back to
 * PdfContractActivity. The activity keeps a subscription, reusing one located for it when present,
 * and builds the adapter that reads the strategies data and binds it to the list. The subscription
 * calls back into the activity when strategies load (onStrategiesLoaded), fail (onError) or a
 * reset is confirmed (resetConfirmed). The expanded row is stored in the subscription on resume
 * and on instance save so the same strategy can be expanded again. Options menu handling goes to
 * PdfConfigLogic.
 */
package com.lannelor.activity.pdf;

import android.app.Dialog;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.lannelor.activity.base.ActivityStackCollapser;
import com.lannelor.activity.base.BaseActivity;
import com.lannelor.handydsa.Client;
import com.lannelor.handydsa.R;
import com.lannelor.shared.activity.base.IExpandedRowBaseDataReceiver;
import com.lannelor.shared.i18n.L;
import com.lannelor.shared.msg.SuppressibleDialog;
import com.lannelor.shared.msg.SuppressibleInfoDialog;
import com.lannelor.shared.ui.table.PdfExpanderDataProvider;
import com.lannelor.shared.util.BaseUIUtil;

import control.Control;

import utils.S;
import ui.table.IExpanderDataProvider;

public class PdfStrategiesActivity extends BaseActivity<PdfStrategiesSubscription>
    implements IExpandedRowBaseDataReceiver
{
// attributes
    private final AdapterView.OnItemClickListener m_listItemClick = new AdapterView.OnItemClickListener()
    {
        // Clicking an expanded row collapses every row, so it closes; clicking a collapsed row
        // expands it through the adapter. The list is invalidated after collapsing so the hidden
        // detail views are redrawn.
        @Override
        public void onItemClick(
            final AdapterView<?> _parent,
            final View _view,
            final int _position,
            final long _id)
        {
            final PdfStrategiesTableRow row = (PdfStrategiesTableRow) m_adapter.getRowItem(_position);
            if (row.expanded())
            {
                m_adapter.collapseAll();
                final ListView strategiesList = (ListView) findViewById(R.id.pdf_strategies_list);
                strategiesList.postInvalidate();
            }
            else
            {
                m_adapter.expandRow(_position);
            }
        }
    };
    private PdfStrategiesAdapter m_adapter;
    private PdfConfigLogic m_configLogic;
    private PdfStrategiesSubscription m_subscription;

// operations
    @Override
    public void onCreateGuarded(final Bundle _savedInstanceState)
    {
        // getSubscription runs before any view exists so m_subscription is set by the time
        // onResumeGuarded builds the adapter with it.
        setFullscreen();
        setDarkTheme();
        getSubscription();

        setContentView(BaseUIUtil.createLayeredLayout(this,
            R.layout.pdf_strategies, Control.standaloneProbLab()));
        final Button to_left = (Button) findViewById(R.id.header_to_left_of_label);
        to_left.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(final View _v)
            {
                finish();
            }
        });

        final Button to_right = (Button) findViewById(R.id.header_to_right_of_label);
        to_right.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(final View _v)
            {
                reset();
            }
        });

        final ListView strategiesList = (ListView) findViewById(R.id.pdf_strategies_list);
        strategiesList.setOnItemClickListener(m_listItemClick);
        strategiesList.setDivider(null);

        // While the adapter has no rows the loading view stands in for the list; hideLoading makes
        // it invisible when strategies fail.
        strategiesList.setEmptyView(findViewById(R.id.loading));
        m_configLogic = new PdfConfigLogic(this, R.id.options);
    }

    @Override
    public boolean allowedToShow()
    {
        // The screen may show only when the base class allows it and the subscription has not been
        // marked by resubscribe.
        return super.allowedToShow() && getSubscription().allowedToShow();
    }

    @Override
    public PdfStrategiesSubscription getSubscription()
    {
        // Resolved once: a located subscription is reused, otherwise a new one is created, which
        // registers itself with SubscriptionMgr in its constructor. Later calls return the same
        // instance.
        if (m_subscription == null)
        {
            final PdfStrategiesSubscription subscription = locateSubscription();
            if (subscription != null)
            {
                m_subscription = subscription;
            }
            else
            {
                m_subscription = new PdfStrategiesSubscription(this);
            }
        }
        return m_subscription;
    }

    @Override
    public void onResumeGuarded()
    {
        // The adapter is made once; its constructor looks up the strategies list and attaches
        // itself, so this must follow setContentView.
        if (m_adapter == null)
        {
            m_adapter = new PdfStrategiesAdapter(this, m_subscription);
        }

        super.onResumeGuarded();

        // The saved row lets init expand the same strategy by name when the list is built from
        // scratch; the row that ends up expanded is then saved back.
        final PdfStrategiesTableRow row = m_subscription.expandedRow();
        m_adapter.init(row);
        saveExpandedRow();
        // After a strategies error no rows arrive, so the loading view is hidden here or it would
        // stay up.
        if (m_subscription.strategiesError())
        {
            hideLoading();
        }
    }

    @Override
    public void onSaveInstanceStateGuarded(final Bundle _outState)
    {
        super.onSaveInstanceStateGuarded(_outState);
        saveExpandedRow();
    }

    public void saveExpandedRow()
    {
        // Stores null when the list is empty, so no row from an earlier list is kept.
        final PdfStrategiesTableRow row = m_adapter.rows().isEmpty()
            ? null
            : (PdfStrategiesTableRow) m_adapter.getExpandedRow();
        m_subscription.expandedRow(row);
    }

    @Override
    public void onPause()
    {
        super.onPause();
        m_subscription.onPause();
    }

    public void onPdfDetailsClick(final View _v)
    {
        // Only unpaid users on builds that are not white-labeled get the info dialog; in every
        // other case the click does nothing here.
        if (!Client.instance().isPaidUser())
        {
            if (!Control.whiteLabeled())
            {
                showDialog(81);
            }
        }
    }

    @Override
    public Dialog onCreateDialog(final int _id)
    {
        if (_id == 81)
        {
            final SuppressibleDialog dlg = new SuppressibleInfoDialog(this,
                81, true, false);
            dlg.setMessage(L.getString(R.string.PDF_AVAILABLE_FOR_IB_CLIENTS));
            return dlg;
        }
        return super.onCreateDialog(_id);
    }

    @Override
    public boolean allowShowNavMenu()
    {
        return false;
    }

    public void onStrategiesLoaded()
    {
        m_adapter.init(null);
    }

    @Override
    public void onExpandedRowDataUpdate(final IExpanderDataProvider _pdfExpanderDataProvider)
    {
        m_adapter.onExpandedRowDataUpdate((PdfExpanderDataProvider) _pdfExpanderDataProvider);
    }

    private void reset()
    {
        S.debug("PdfStrategiesActivity.reset");
        m_subscription.showConfirmResetDlg();
    }

    public void resetConfirmed()
    {
        S.debug("PdfStrategiesActivity.resetConfirmed");
        // Resets the chart in the shared PDF manager, then collapses the activity stack down to
        // PdfContractActivity.
        APdfManager.instance().resetChart();
        ActivityStackCollapser.instance().collapseTo(this, PdfContractActivity.class);
    }

    public void onError()
    {
        hideLoading();
    }

    public void hideLoading()
    {
        final View loading = findViewById(R.id.loading);
        loading.setVisibility(View.INVISIBLE);
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu _menu)
    {
        return m_configLogic.onCreateOptionsMenu(_menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu _menu)
    {
        return m_configLogic.onPrepareOptionsMenu(_menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem _item)
    {
        if (m_configLogic.onOptionsItemSelected(_item))
        {
            return true;
        }

        return super.onOptionsItemSelected(_item);
    }

// operations
    public void collapseAllRows()
    {
        m_adapter.collapseAll();
    }
}
