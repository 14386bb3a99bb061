/*
 * Stores one strike's call and put data, each in an OptionChainLegData, plus the latest FIX
 * message for each side, chosen everywhere by an inCall flag. A null strike marks the
 * add-stock-leg row, which starts out RECEIVED. receivedPart moves the state to partial and then
 * to full receipt, and unsubscribe moves REQUESTED back to NOT_REQUESTED. getFixValue serves
 * column lookups from the call or put message according to the provider params.
 */
package com.lannelor.shared.activity.combo;

import amc.table.BaseTableRow;

import com.lannelor.shared.columnchooser.FixFieldDataProviderParams;
import com.lannelor.shared.interfaces.IFixFieldDataProvider;
import com.connection.util.BaseUtils;

import combo.OptionChainLegData;

import messages.BaseMessage;

import utils.S;

/**
 * specifies a row of the option chain table
 */
public class OptionChainRow extends BaseTableRow implements IFixFieldDataProvider
{
    public enum STATE
    {
        NOT_REQUESTED,
        REQUESTED, // means that md was requested
        RECEIVED_PARTIALLY, // received only one part
        RECEIVED // received 2 or more parts
    }

    /**
     * Any state can be written through state(STATE); within this class only receivedPart,
     * unsubscribe and the constructor change it.
     */
    public STATE m_state = STATE.NOT_REQUESTED;

    public final String m_strike;

    public final OptionChainLegData m_callData;
    public final OptionChainLegData m_putData;

    /**
     * These start as empty messages and are updated in place, so getFixValue always has a message
     * object to read.
     */
    public final BaseMessage m_callFixMessage = new BaseMessage("");
    public final BaseMessage m_putFixMessage = new BaseMessage("");

    public OptionChainRow(String strike)
        {
        m_strike = strike;

        m_callData = new OptionChainLegData(strike);
        m_putData = new OptionChainLegData(strike);

        // The placeholder row counts as fully received at once, so it is never treated as waiting
        // for data.
        if (BaseUtils.isNull(strike)) // add stockleg row
            {
            m_state = STATE.RECEIVED;
            }
        }

    public String getLast(boolean inCall)
        {
        return getLegData(inCall).last();
        }

    public String getBid(boolean inCall)
        {
        return getLegData(inCall).bid();
        }

    public String getAsk(boolean inCall)
        {
        return getLegData(inCall).ask();
        }

    public String getDelta(boolean inCall)
        {
        return getLegData(inCall).delta();
        }

    public String getGamma(boolean inCall)
        {
        return getLegData(inCall).gamma();
        }

    public String getTheta(boolean inCall)
        {
        return getLegData(inCall).theta();
        }

    public String getVega(boolean inCall)
        {
        return getLegData(inCall).vega();
        }

    public String getChange(boolean inCall)
        {
        return getLegData(inCall).change();
        }

    public String getAskSize(boolean inCall)
        {
        return getLegData(inCall).askSize();
        }

    public String getBidSize(boolean inCall)
        {
        return getLegData(inCall).bidSize();
        }

    public String getMktDataAvailability(boolean inCall)
        {
        return getLegData(inCall).mktDataAvailability();
        }

    public Double getInTheMoney(boolean inCall)
        {
        return getLegData(inCall).inTheMoney();
        }

    public String getTimeValue(boolean inCall)
        {
        return getLegData(inCall).timeValue();
        }

    public void setLegConidex(String val, boolean inCall)
        {
        getLegData(inCall).legConidex(val);
        }

    public void setLegMultiplier(String val, boolean inCall)
        {
        getLegData(inCall).legMultiplier(val);
        }

    public void setLast(String val, boolean inCall)
        {
        getLegData(inCall).last(val);
        }

    public void setBid(String val, boolean inCall)
        {
        getLegData(inCall).bid(val);
        }

    public void setAsk(String val, boolean inCall)
        {
        getLegData(inCall).ask(val);
        }

    public void setDelta(String val, boolean inCall)
        {
        getLegData(inCall).delta(val);
        }

    public void setGamma(String val, boolean inCall)
        {
        getLegData(inCall).gamma(val);
        }

    public void setTheta(String val, boolean inCall)
        {
        getLegData(inCall).theta(val);
        }

    public void setVega(String val, boolean inCall)
        {
        getLegData(inCall).vega(val);
        }

    public void setChange(String val, boolean inCall)
        {
        getLegData(inCall).change(val);
        }

    public void setAskSize(String val, boolean inCall)
        {
        getLegData(inCall).askSize(val);
        }

    public void setBidSize(String val, boolean inCall)
        {
        getLegData(inCall).bidSize(val);
        }

    public void setMktDataAvailability(String val, boolean inCall)
        {
        getLegData(inCall).mktDataAvailability(val);
        }

    public void setInTheMoney(Double val, boolean inCall)
        {
        getLegData(inCall).inTheMoney(val);
        }

    public void setTimeValue(String val, boolean inCall)
        {
        getLegData(inCall).timeValue(val);
        }

    public void updateFixMessage(BaseMessage fixMessage, boolean inCall)
        {
        if (inCall)
            {
            // The final field keeps the same message object; only its contents are updated from
            // the incoming message.
            m_callFixMessage.update(fixMessage);
            }
        else
            {
            m_putFixMessage.update(fixMessage);
            }
        }

    @Override
    public String toString()
        {
        return "OptionChainRow[strike=" + m_strike + "]" + " [CALL:" + m_callFixMessage + "]" + " [PUT:" + m_putFixMessage + "]";
        }

    public boolean isAddStocklegRow()
        {
        return BaseUtils.isNull(m_strike);
        }

    public void unsubscribe()
        {
        // Only a pending request is rolled back; partially or fully received rows keep their
        // state.
        if (m_state == STATE.REQUESTED)
            {
            m_state = STATE.NOT_REQUESTED;
            }
        }

    /** call this when some update messages arrive */
    public void receivedPart()
        {
        // The first call gives RECEIVED_PARTIALLY, the second gives RECEIVED, and further calls
        // leave it at RECEIVED.
        if (state() == STATE.RECEIVED_PARTIALLY || state() == STATE.RECEIVED)
            {
            state(STATE.RECEIVED);
            }
        else
            {
            state(STATE.RECEIVED_PARTIALLY);
            }
        }

    //------------------------------[ IFixFieldDataProvider API ]-----------------------

    @Override
    public String getFixValue(int fieldTag, FixFieldDataProviderParams params)
        {
        // Missing params are logged, and the lookup below then falls back to the put message.
        if (params == null)
            {
            S.err("OptionChainRow.getFixValue: params is undefined.");
            }

        final boolean inCall = params != null && params.optChainCallRight();

        final BaseMessage fixMessage = inCall ? m_callFixMessage : m_putFixMessage;

        return fixMessage.getStringValue(fieldTag);
        }
    //------------------------------[ leg data ]-----------------------------------------

    public OptionChainLegData getLegData(boolean inCall)
        {
        // true selects the call side and false the put side.
        return inCall ? m_callData : m_putData;
        }

    //------------------------------[ getters & setters ]--------------------------------
    public STATE state()
        {
        return m_state;
        }

    public void state(STATE val)
        {
        m_state = val;
        }

    public String strike()
        {
        return m_strike;
        }

    }
