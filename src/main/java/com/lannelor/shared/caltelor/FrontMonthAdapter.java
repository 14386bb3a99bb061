/*
 * Drives one vertical list of front month rows. The contract rows of one chosen back month, plus a
 * trailing expander row, are spliced in right after that front month. Each front month row hosts
 * its own horizontal back month list. Clicks from those lists, from contract rows and from
 * expander rows come back through the three listener interfaces this adapter implements. The
 * adapter and its host share a CalteLorUIState holding the clicked point (x as front month row
 * position, y as back month index) and the count of spliced rows, which binding and restoreState
 * both rely on.
 */
package com.lannelor.shared.caltelor;

import android.graphics.Point;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.lannelor.shared.R;
import com.lannelor.shared.ui.component.Chevron;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.List;

import utils.DateFormatHelper;

public class FrontMonthAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements FrontMonthViewHolder.IFrontMonthClickListener, ContractExpanderViewHolder.IContractExpanderClickListener, ContractViewHolder.IContractClickListener
{
    /**
     * Flat row list: FrontMonthData rows, with ContractData rows and bare CalteLorData expander
     * rows inserted after the expanded front month; mutations outside restoreState are each paired
     * with a notify call.
     */
    public final List m_dataset;
    public final IContractChooseListener m_listener;
    /**
     * Back month whose contract was last chosen, i.e. the one drawn highlighted in its horizontal
     * list.
     */
    public BackMonthData m_lastHighlightedBackMonth;
    public ContractData m_lastSelectedContract;
    /**
     * Back month whose contracts are currently spliced into m_dataset.
     */
    public BackMonthData m_expandedBackMonth;
    /**
     * Every BackMonthAdapter created in onBindViewHolder, kept so a selection change can refresh
     * all back month lists at once.
     */
    public final ArrayList m_adapterList;


    public FrontMonthAdapter(List dataset, IContractChooseListener listener, CalteLorUIState uiState)
    {
        // Copied so that spliced rows never change the caller's list.
        m_dataset = new ArrayList<>(dataset);
        m_listener = listener;
        m_adapterList = new ArrayList<>();

        if (uiState != null)
            restoreState(uiState);
    }

    /**
     * Rebuilds the splice recorded in uiState; at that moment m_dataset must hold only
     * FrontMonthData rows, since the scan below casts every element.
     */
    public final void restoreState(CalteLorUIState uiState)
    {
        Point p = uiState.getLastClickedPoint();
        int expLength = uiState.getExpandLength();
        // Reset because each re-inserted row below increments it again, so the count ends up
        // matching what is actually spliced.
        uiState.setExpandLength(0);

        if ((p.x > -1) && (p.y > -1))
        {
            m_expandedBackMonth = (BackMonthData)((FrontMonthData)m_dataset.get(p.x)).backMonthList().get(p.y);
            m_expandedBackMonth.selected(true);

            for (Object data : m_dataset)
            {
                FrontMonthData fmData = (FrontMonthData)data;

                // A highlighted back month's first highlighted regular contract, or failing that
                // its first highlighted non-regular one, becomes the last selected contract.
                for (BackMonthData backMonth : (List<BackMonthData>)fmData.backMonthList())
                {
                    if (backMonth.highlighted())
                    {
                        m_lastHighlightedBackMonth = backMonth;

                        for (ContractData cData : (ArrayList<ContractData>)backMonth.regularContractList())
                        {
                            if (cData.highlighted())
                            {
                                m_lastSelectedContract = cData;
                                break;
                            }
                        }

                        if (m_lastSelectedContract == null)
                        {
                            for (ContractData cData : (ArrayList<ContractData>)backMonth.nonRegularContractList())
                            {
                                if (cData.highlighted())
                                {
                                    m_lastSelectedContract = cData;
                                    break;
                                }
                            }
                        }
                    }
                }
            }

            ArrayList regContracts = m_expandedBackMonth.regularContractList();

            for (int i = 0; i < regContracts.size(); i++)
            {
                m_dataset.add(p.x + 1 + i, (CalteLorData)regContracts.get(i));
                uiState.incExpandLength();
            }

            ArrayList<CalteLorData> nonRegContracts = m_expandedBackMonth.nonRegularContractList();

            if ((nonRegContracts != null) && (!nonRegContracts.isEmpty()))
            {
                // Regular contracts plus one expander row make size + 1, so a longer saved splice
                // means the non-regular contracts were showing. Example: 3 regular and 2
                // non-regular saved as 6 rows; 6 > 4, so both lists and a collapse row are
                // restored, while a saved 4 restores only the expander.
                if (expLength > regContracts.size() + 1)
                {
                    for (int i = 0; i < nonRegContracts.size(); i++)
                    {
                        m_dataset.add(p.x + regContracts.size() + 1 + i, nonRegContracts.get(i));
                        uiState.incExpandLength();
                    }

                    m_dataset.add(p.x + regContracts.size() + nonRegContracts.size() + 1, new CalteLorData(CalteLorData.TYP_MORE_EXP));
                    uiState.incExpandLength();
                }
                else
                {
                    m_dataset.add(p.x + regContracts.size() + 1, new CalteLorData(CalteLorData.TYP_EXPANDER));
                    uiState.incExpandLength();
                }
            }
            else
            {
                // With no non-regular contracts the row is still inserted, but it binds with its
                // content hidden.
                m_dataset.add(p.x + regContracts.size() + 1, new CalteLorData(CalteLorData.TYP_EXP_DISABLED));
                uiState.incExpandLength();
            }
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
    {
        // viewType comes from getItemViewType, i.e. the row's type constant; the three expander
        // states share one layout and differ only in binding.
        switch (viewType)
        {
            case CalteLorData.TYP_FRONTMONTH:
                RelativeLayout layoutFM = (RelativeLayout)LayoutInflater.from(parent.getContext()).inflate(R.layout.futures_spread_frontmonth_row, parent, false);
                return new FrontMonthViewHolder(layoutFM, parent.getContext(), this);
            case CalteLorData.TYP_CONTRACT:
                RelativeLayout layoutContr = (RelativeLayout)LayoutInflater.from(parent.getContext()).inflate(R.layout.futures_spread_contract_row, parent, false);
                return new ContractViewHolder(layoutContr, this);
            case CalteLorData.TYP_EXPANDER:
            case CalteLorData.TYP_MORE_EXP:
            case CalteLorData.TYP_EXP_DISABLED:
                RelativeLayout layoutExp = (RelativeLayout)LayoutInflater.from(parent.getContext()).inflate(R.layout.futures_spread_expander_row, parent, false);
                return new ContractExpanderViewHolder(layoutExp, this);
            default:
                throw new IllegalArgumentException("Unknown view type: " + viewType);
        }
    }

    @Override
    public int getItemCount()
    {
        return (m_dataset.size());
    }

    @Override
    public int getItemViewType(int position)
    {
        return ((CalteLorData) m_dataset.get(position)).type();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder vh, int position)
    {
        int type = ((CalteLorData)m_dataset.get(position)).type();

        switch (type)
        {
            case CalteLorData.TYP_EXP_DISABLED:
            {
                ContractExpanderViewHolder expanderViewHolder = (ContractExpanderViewHolder)vh;
                expanderViewHolder.moreOptsLayout().setVisibility(View.GONE);
                break;
            }
            case CalteLorData.TYP_MORE_EXP:
            {
                ContractExpanderViewHolder expanderViewHolder = (ContractExpanderViewHolder)vh;
                // Collapse state: isExpander(false) makes the next click remove the non-regular
                // rows instead of adding them.
                expanderViewHolder.isExpander(false);
                expanderViewHolder.moreOptsArrow().direction(Chevron.Direction.UP);
                expanderViewHolder.moreOptsText().setText(R.string.FUTURESCOMBO_LESSOPTS_);
                expanderViewHolder.moreOptsLayout().setVisibility(View.VISIBLE);
                break;
            }
            case CalteLorData.TYP_EXPANDER:
            {
                ContractExpanderViewHolder expanderViewHolder = (ContractExpanderViewHolder)vh;
                expanderViewHolder.isExpander(true);
                expanderViewHolder.moreOptsArrow().direction(Chevron.Direction.DOWN);
                expanderViewHolder.moreOptsText().setText(R.string.FUTURESCOMBO_MOREOPTS_);
                expanderViewHolder.moreOptsLayout().setVisibility(View.VISIBLE);
                break;
            }
            case CalteLorData.TYP_CONTRACT:
            {
                DateFormat MMMM_DD_COMMA_YYYY_FORMAT = DateFormatHelper.mmmmDdCommaYyyyFormat();
                ContractData data = (ContractData) m_dataset.get(position);
                ContractViewHolder contractViewHolder = (ContractViewHolder) vh;
                contractViewHolder.leftMonthText().setText(MMMM_DD_COMMA_YYYY_FORMAT.format(data.frontMonth()));
                contractViewHolder.rightMonthText().setText(MMMM_DD_COMMA_YYYY_FORMAT.format(data.backMonth()));
                TextView ldesc = contractViewHolder.leftDescText();
                TextView rdesc = contractViewHolder.rightDescText();

                // A null description clears and hides the view so a recycled holder shows none of
                // an earlier row's text.
                if (data.lDesc() != null)
                {
                    ldesc.setText(data.lDesc());
                    ldesc.setVisibility(View.VISIBLE);
                }
                else
                {
                    ldesc.setText("");
                    ldesc.setVisibility(View.GONE);
                }

                if (data.rDesc() != null)
                {
                    rdesc.setText(data.rDesc());
                    rdesc.setVisibility(View.VISIBLE);
                }
                else
                {
                    rdesc.setText("");
                    rdesc.setVisibility(View.GONE);
                }
                break;
            }
            case CalteLorData.TYP_FRONTMONTH:
            {
                FrontMonthData data = (FrontMonthData)m_dataset.get(position);
                FrontMonthViewHolder frontMonthViewHolder = (FrontMonthViewHolder)vh;
                frontMonthViewHolder.monthText().setText(DateFormatHelper.MMM_FORMAT.format(data.month()).toUpperCase());
                frontMonthViewHolder.dayText().setText(DateFormatHelper.DD_FORMAT.format(data.month()));
                frontMonthViewHolder.yearText().setText(DateFormatHelper.YYYY_FORMAT.format(data.month()));
                // Adding the splice length to rows after the expanded front month gives the same
                // parity as subtracting it, so striping follows the unspliced position. Example: x
                // 2, 3 rows spliced, a front month at position 6 gives 9, odd, as at its unspliced
                // position 3.
                int adjPosition = (position > m_listener.getUIState().getLastClickedPoint().x) ? (position + m_listener.getUIState().getExpandLength()) : position;
                frontMonthViewHolder.background((adjPosition % 2) != 0);
                // Back months data in the front month.
                BackMonthAdapter backMonthAdapter = (BackMonthAdapter)frontMonthViewHolder.recyclerView().getAdapter();
                List backMonthList = data.backMonthList();

                // Reuses the holder's existing adapter with this row's list; a new one is
                // registered in m_adapterList so later selection refreshes reach it.
                if (backMonthAdapter != null)
                    backMonthAdapter.dataset(backMonthList);
                else
                {
                    backMonthAdapter = new BackMonthAdapter(backMonthList, frontMonthViewHolder);
                    m_adapterList.add(backMonthAdapter);
                }

                frontMonthViewHolder.recyclerView().setAdapter(backMonthAdapter);
                // Restores the horizontal offset saved by onBackMonthScroll for this front month,
                // since holders are recycled across rows.
                frontMonthViewHolder.layoutManager().onRestoreInstanceState(data.backMonthScrollPos());
                break;
            }
            default:
            {
                break;
            }
        }
    }

    /**
     * Removes every row that is not a front month and returns where the row at offset ends up.
     * Walks from the end so removals never shift indices still to visit, and decrements the shared
     * splice count per row. Example: offset 5 with spliced rows at 2 to 4 returns 2; offset -1
     * stays -1.
     */
    public final int removePreviousLines(int offset)
    {
        int position = offset;

        for (int i = m_dataset.size() - 1; i > -1; i--)
        {
            if ((((CalteLorData)m_dataset.get(i)).type() == CalteLorData.TYP_CONTRACT) ||
                    (((CalteLorData)m_dataset.get(i)).type() == CalteLorData.TYP_EXPANDER) ||
                    (((CalteLorData)m_dataset.get(i)).type() == CalteLorData.TYP_MORE_EXP) ||
                    (((CalteLorData)m_dataset.get(i)).type() == CalteLorData.TYP_EXP_DISABLED))
            {
                m_dataset.remove(i);
                notifyItemRemoved(i);
                m_listener.getUIState().decExpandLength();

                if (i < position)
                    position--;
            }
        }

        return (position);
    }

    /**
     * Works after removePreviousLines because spliced rows always follow p.x, so that index still
     * holds the same front month.
     */
    public void resetLastSelectedBackMonth()
    {
        Point p = m_listener.getUIState().getLastClickedPoint();

        if ((p.x > -1) && (p.y > -1))
            ((BackMonthData)((FrontMonthData)m_dataset.get(p.x)).backMonthList().get(p.y)).selected(false);
    }

    @Override
    public void onBackMonthClick(int frontMonthPos, int backMonthPos)
    {
        // The old splice goes first so frontMonthPos is corrected to its post-removal index before
        // it is stored and used for insertion.
        int position = removePreviousLines(frontMonthPos);
        resetLastSelectedBackMonth();
        m_expandedBackMonth = (BackMonthData)((FrontMonthData)m_dataset.get(position)).backMonthList().get(backMonthPos);
        m_expandedBackMonth.selected(true);

        // Rebinds every back month list so the old selection clears and the new one shows.
        for (Object a : m_adapterList)
        {
            BackMonthAdapter ba = (BackMonthAdapter)a;
            ba.notifyDataSetChanged();
        }

        m_listener.getUIState().setLastClickedPoint(new Point(position, backMonthPos));
        ArrayList regContracts = m_expandedBackMonth.regularContractList();

        for (int i = 0; i < regContracts.size(); i++)
        {
            m_dataset.add(position + 1 + i, (CalteLorData)regContracts.get(i));
            notifyItemInserted(position + 1 + i);
            m_listener.getUIState().incExpandLength();
        }

        ArrayList nonRegContracts = m_expandedBackMonth.nonRegularContractList();

        // As the visibility of "more options" is dependent on non-regular contract dates, make an appropriate entry into the dataset.
        // If list has no non-regular dates then set the element type to TYP_EXP_DISABLED else set it to TYP_EXPANDER.
        m_dataset.add(position + regContracts.size() + 1, new CalteLorData((nonRegContracts == null || nonRegContracts.isEmpty()) ? CalteLorData.TYP_EXP_DISABLED : CalteLorData.TYP_EXPANDER));
        notifyItemInserted(position + regContracts.size() + 1);
        m_listener.getUIState().incExpandLength();
        // Asks the host to scroll to the expander row, the last spliced row.
        m_listener.scrollTo(position + regContracts.size() + 1);
    }

    /**
     * position is the expander row. Expanding inserts the non-regular contracts from position
     * onward, pushing the same row object, now retyped, below them; collapsing removes the rows
     * directly above it. Example: expander at 8 with 2 non-regular contracts: contracts land at 8
     * and 9, the row moves to 10; collapsing from 10 removes 9 then 8.
     */
    @Override
    public void onContractExpanderClick(int position, boolean addNonRegularMonths)
    {
        if (m_expandedBackMonth != null)
        {
            ArrayList nonRegContracts = m_expandedBackMonth.nonRegularContractList();

            if (nonRegContracts != null)
            {
                if (addNonRegularMonths)
                {
                    ((CalteLorData)m_dataset.get(position)).type(CalteLorData.TYP_MORE_EXP);
                    notifyItemChanged(position);

                    for (int i = 0; i < nonRegContracts.size(); i++)
                    {
                        m_dataset.add(position + i, (CalteLorData)nonRegContracts.get(i));
                        notifyItemInserted(position + i);
                        m_listener.getUIState().incExpandLength();
                    }

                    // Scrolls to the retyped row at its new position.
                    m_listener.scrollTo(position + nonRegContracts.size());
                }
                else
                {
                    ((CalteLorData)m_dataset.get(position)).type(CalteLorData.TYP_EXPANDER);
                    notifyItemChanged(position);

                    for (int i = 0; i < nonRegContracts.size(); i++)
                    {
                        m_dataset.remove(position - 1 - i);
                        notifyItemRemoved(position - 1 - i);
                        m_listener.getUIState().decExpandLength();
                    }
                }
            }
        }
    }

    /**
     * Stored on the data rather than the holder so a recycled holder restores the right offset in
     * onBindViewHolder.
     */
    @Override
    public void onBackMonthScroll(int frontMonthPos, Parcelable scrollState)
    {
        ((FrontMonthData)m_dataset.get(frontMonthPos)).backMonthScrollPos(scrollState);
    }

    /**
     * Clears the chosen contract and its back month, collapses the splice and forgets the clicked
     * point.
     */
    public void dropHighlightedContract()
    {
        if (m_lastHighlightedBackMonth != null)
            m_lastHighlightedBackMonth.highlighted(false);

        for (Object a : m_adapterList)
        {
            BackMonthAdapter ba = (BackMonthAdapter)a;
            ba.notifyDataSetChanged();
        }

        // Remove any expanded contract and expander rows from the dataset and UI.
        removePreviousLines(m_dataset.indexOf(m_lastSelectedContract));
        // Must run before the point is cleared, since it reads the point to find the back month to
        // deselect.
        resetLastSelectedBackMonth();
        m_listener.getUIState().setLastClickedPoint(new Point(-1, -1));

        if (m_lastSelectedContract != null)
        {
            m_lastSelectedContract.highlighted(false);
            int pos = m_dataset.indexOf(m_lastSelectedContract);

            // Rebinds only if the contract is still a row in the list.
            if (pos > -1)
                notifyItemChanged(pos);
        }

        m_lastHighlightedBackMonth = null;
        m_lastSelectedContract = null;
    }

    /**
     * Expects m_expandedBackMonth to be set, which holds whenever a contract row exists to be
     * clicked.
     */
    @Override
    public void onContractClick(int position)
    {
        if (m_lastHighlightedBackMonth != null)
            m_lastHighlightedBackMonth.highlighted(false);

        m_expandedBackMonth.highlighted(true);
        Point p = m_listener.getUIState().getLastClickedPoint();
        // The back month at the stored point, the same one just highlighted.
        m_lastHighlightedBackMonth = (BackMonthData)((FrontMonthData)m_dataset.get(p.x)).backMonthList().get(p.y);

        // Rebinds all back month lists so the highlight moves visibly.
        for (Object a : m_adapterList)
        {
            BackMonthAdapter ba = (BackMonthAdapter)a;
            ba.notifyDataSetChanged();
        }

        if (m_lastSelectedContract != null)
        {
            m_lastSelectedContract.highlighted(false);
            int pos = m_dataset.indexOf(m_lastSelectedContract);

            if (pos > -1)
                notifyItemChanged(pos);
        }

        // The clicked contract is highlighted and rebound after the previous one is cleared, so
        // only one contract row shows as chosen.
        ContractData data = (ContractData) m_dataset.get(position);
        data.highlighted(true);
        notifyItemChanged(position);
        m_lastSelectedContract = data;
        m_listener.onContractChosen((ContractData)m_dataset.get(position));
    }

    /**
     * Implemented by the host: receives the chosen contract, performs scrolling and supplies the
     * CalteLorUIState shared with this adapter.
     */
    public interface IContractChooseListener
    {
        void onContractChosen(ContractData data);
        void scrollTo(int position);
        CalteLorUIState getUIState();
    }
}
