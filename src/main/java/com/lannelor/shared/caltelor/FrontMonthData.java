/*
 * Models one front month row: its expiry date, the back months offered against it, and the
 * horizontal scroll state of their list, which the adapter saves and restores as holders are
 * recycled. clearSelectedContract drops that scroll state and clears the selected and highlighted
 * flags on every back month and every contract beneath them.
 */
package com.lannelor.shared.caltelor;

import android.os.Parcelable;

import java.util.Date;
import java.util.List;

import server.command.combo.future.json.model.FrontMonth;

public class FrontMonthData extends CalteLorData
{
    public final Date m_month;
    public final List m_backMonthList;
    public Parcelable m_scrollState;

    public FrontMonthData(FrontMonth fm, List backMonthList)
    {
        super(TYP_FRONTMONTH);
        m_month = new Date(fm.frontExpiry());
        m_backMonthList = backMonthList;
    }

    public List backMonthList()
    {
        return (m_backMonthList);
    }

    public Date month()
    {
        return(m_month);
    }

    public Parcelable backMonthScrollPos()
    {
        return(m_scrollState);
    }

    public void backMonthScrollPos(Parcelable scrollState)
    {
        m_scrollState = scrollState;
    }

    public void clearSelectedContract()
    {
        m_scrollState = null;
        m_backMonthList.forEach(li -> {
            BackMonthData data = (BackMonthData)li;
            data.selected(false);
            data.highlighted(false);
            data.regularContractList().forEach(c -> ((ContractData)c).highlighted(false));
            // Expects both contract lists of each back month to be non-null.
            data.nonRegularContractList().forEach(c -> ((ContractData)c).highlighted(false));
        });
    }
}
