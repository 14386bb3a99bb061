/*
 * Hosts the partitioned portfolio table and adds to its base fragment a pull-down adapter, header
 * banner wiring, search results, config menu actions and cash position handling.
 * onViewCreatedGuarded builds m_pullDownAdapter from the recycler and swipe-refresh views. The
 * header view holders and the sortingChanged override created in createPartitionedPortfolioAdapter
 * all forward to that field, so they depend on it already being set. Most user actions end in the
 * adapter's PartitionedPortfolioTableModel: a pull-down resorts, a returned search symbol goes to
 * searchSymbol, and config menu choices change the portfolio type or resubscribe.
 */
package com.lannelor.activity.partitions;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.lannelor.activity.base.BaseActivity;
import com.lannelor.activity.beltevia.ConvertOrCloseCurrencyBottomSheetFragment;
import com.lannelor.activity.portfolio.BasePortfolioPullDownAdapter;
import com.lannelor.activity.portfolio.PortfolioPages;
import com.lannelor.handydsa.Client;
import com.lannelor.handydsa.R;
import com.lannelor.shared.activity.configmenu.PageConfigContext;
import com.lannelor.shared.ui.table.BaseFixedColumnTableRowAdapter;
import com.lannelor.shared.ui.table.BaseLayoutManager;
import com.lannelor.shared.ui.table.Layout;
import com.lannelor.shared.ui.table.OneWayScrollPaceableRecyclerView;
import com.lannelor.shared.util.ActivityRequestCodes;

import control.Control;

import java.util.List;

import org.json.JSONException;

import portfolio.Position;

import zalbevio.ZalbeVioType;

public class PartitionedPortfolioFragment extends BasePartitionedPortfolioFragment
{
    @Override
    public View onCreateViewGuarded(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = super.onCreateViewGuarded(inflater, container, savedInstanceState);
        // Runs after the base view is built; when the Client does not allow contract PnL, the PnL
        // columns are removed from the partitioned portfolio layout returned by BaseLayoutManager.
        if (!Client.instance().allowContractPnl())
        {
            BaseLayoutManager.getPartitionedPortfolioLayout().removePnlColumns();
        }
        return view;
    }

    private PartitionedPortfolioPullDownAdapter m_pullDownAdapter;

    @Override
    public void onViewCreatedGuarded(View view, Bundle savedInstanceState) throws JSONException
    {
        super.onViewCreatedGuarded(view, savedInstanceState);
        OneWayScrollPaceableRecyclerView rw = getRecyclerView();
        SwipeRefreshLayout srw = getSwipeRefresh();
        m_pullDownAdapter = new PartitionedPortfolioPullDownAdapter(rw, srw);
    }

    public class PartitionedPortfolioPullDownAdapter extends BasePortfolioPullDownAdapter
    {
        @Override
        public Activity getActivity()
        {
            return PartitionedPortfolioFragment.this.getActivity();
        }

        public PartitionedPortfolioPullDownAdapter(OneWayScrollPaceableRecyclerView tableView, SwipeRefreshLayout swipeRefresh)
        {
            super(tableView, swipeRefresh);
            // Pull-to-refresh stays disabled until the table logic reports a snapshot. If the
            // fragment has no adapter yet, gotSnapshot stays false and m_gotSnapshot is left as it
            // was.
            boolean gotSnapshot = false;
            PartitionedPortfolioAdapter ppAdapter = PartitionedPortfolioFragment.this.adapter();
            if (ppAdapter != null)
            {
                gotSnapshot = ppAdapter.ppTableModel().logic().snapshotReceived();
                m_gotSnapshot = gotSnapshot;
            }
            setEnabled(gotSnapshot);
        }

        @Override
        public void onPulledDown()
        {
            // After the base pull-down handling, the adapter re-sorts its rows; adapter() is used
            // here without a null check.
            super.onPulledDown();
            PartitionedPortfolioAdapter ppAdapter = PartitionedPortfolioFragment.this.adapter();
            ppAdapter.resort();
        }
    }

    @Override
    public void onViewportPositionChanged(boolean animating, int firstVisibleItem, int visibleItemCount)
    {
        // A pending scroll-to-top request is consumed once: the next viewport change is reported
        // as animating and the flag is cleared, so only that one change is affected.
        if (m_scrollToTopRequested)
        {
            animating = true;
            m_scrollToTopRequested = false;
        }
        super.onViewportPositionChanged(animating, firstVisibleItem, visibleItemCount);
    }

    @Override
    public int layoutResId()
    {
        return R.layout.partitioned_portfolio;
    }

    public void resubscribeData()
    {
        // Resubscribes the table model first, then clears market data through Control with a false
        // argument and requests it again, so both the portfolio subscription and the market data
        // request are renewed.
        PartitionedPortfolioAdapter ao = adapter();
        PartitionedPortfolioTableModel pptm = ao.ppTableModel();
        pptm.resubscribeData();
        Control control = Control.instance();
        control.cleanMktData(false);
        control.requestMktData();
    }

    @Override
    public BasePartitionedPortfolioFragment.PartitionedPortfolioFragmentAdapter createPartitionedPortfolioAdapter (PartitionedPortfolioTableModel pptm)
    {
        // Extends the base adapter so that header rows take their banner text, visibility, close
        // action and position reporting from the pull-down adapter.
        BasePartitionedPortfolioFragment.PartitionedPortfolioFragmentAdapter adapter = new BasePartitionedPortfolioFragment.PartitionedPortfolioFragmentAdapter(this, pptm)
        {
            @Override
            public BaseFixedColumnTableRowAdapter.HeaderViewHolder createHeaderViewHolder(Layout layout, View row, int viewType)
            {
                return new BaseFixedColumnTableRowAdapter.HeaderExViewHolder(row, layout, viewType)
                {
                    @Override
                    public boolean showBannerContainer()
                    {
                        return m_pullDownAdapter.showBannerContainer();
                    }

                    @Override
                    public void onCloseHeaderBanner()
                    {
                        m_pullDownAdapter.onCloseHeaderBanner();
                    }

                    @Override
                    public String getBannerText()
                    {
                        return m_pullDownAdapter.getBannerText();
                    }

                    @Override
                    public void headerRowPosition(int position)
                    {
                        m_pullDownAdapter.headerRowPosition(position);
                    }
                };
            }

            @Override
            public void sortingChanged(boolean preserveSelectedRow)
            {
                super.sortingChanged(preserveSelectedRow);
                // A sort change that does not keep the selected row is also reported to the
                // pull-down adapter through onSnapshot.
                if (!preserveSelectedRow)
                {
                    m_pullDownAdapter.onSnapshot();
                }
            }
        };
        return adapter;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Only a successful search-contract result that carries data is handled. Its local search
        // text goes to the table model's searchSymbol, and super runs in every case afterwards.
        if (resultCode == Activity.RESULT_OK && requestCode == ActivityRequestCodes.SEARCH_CONTRACT_REQUEST_CODE && data != null)
        {
            String symbol = data.getStringExtra("com.lannelor.selectcontract.local_search_text");
            if (symbol != null)
            {
                PartitionedPortfolioAdapter adapter = adapter();
                PartitionedPortfolioTableModel ppTableModel = adapter.ppTableModel();
                ppTableModel.searchSymbol(symbol);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean configItemsPresent()
    {
        return true;
    }

    @Override
    public List<PageConfigContext> configItemsList()
    {
        // With a BaseActivity attached, the menu comes from the POSITIONS portfolio page with
        // callbacks into this fragment: a type change goes to the table model, a resubscribe calls
        // resubscribeData, and the layout is the fragment's column layout. Without an activity,
        // the base list is returned.
        BaseActivity activity = (BaseActivity)activity();
        if (activity != null)
        {
            return PortfolioPages.POSITIONS.configItemsList(activity, new PortfolioPages.IPortfolioPositionsActions()
            {
                @Override
                public void changePortfolioType(ZalbeVioType type)
                {
                    PartitionedPortfolioAdapter adapter = adapter();
                    adapter.ppTableModel().portfolioTypeChanged(type);
                }

                @Override
                public void resubscribePortfolio()
                {
                    resubscribeData();
                }

                @Override
                public Layout getLayout()
                {
                    return getColumnLayout();
                }
            });
        }
        return super.configItemsList();
    }

    @Override
    public String fxConvFAQTag()
    {
        return "atws_convert_currency";
    }

    @Override
    public void onPositionClickAction(Position position)
    {
        // Individual cash positions open the currency conversion flow through the child fragment
        // manager; the total cash row and non-cash positions keep the base click handling.
        if( position.isCash() && !position.isTotalCashPosition())
        {
            FragmentManager fragmentManager = getChildFragmentManager();
            FragmentActivity activity = requireActivity();
            ConvertOrCloseCurrencyBottomSheetFragment.convertCurrencyOrShowDialog(fragmentManager, activity, "cls1pch", position);

        }
        else
        {
            super.onPositionClickAction(position);
        }
    }
}
