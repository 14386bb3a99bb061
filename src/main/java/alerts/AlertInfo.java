/*
 * Holds one price, margin, trade or time alert together with its list of conditions, moving it
 * between reply messages, FIX text and display strings. A reply message fills an instance field by
 * field through FixTags, and toFixStream writes it back with the same tags. merge folds a later
 * update into an existing alert, and duplicateForMta makes an independent copy. The static helpers
 * turn a ConditionInfo into readable text, and the english flag picks a fixed English word
 * whenever the localized word holds non-ASCII characters. The shared TRADE_CONDITION seeds the
 * default any-trade alert.
 */
package alerts;

import account.Account;

import com.lannelor.shared.activity.alerts.AlertDateTimeParamItem;
import com.lannelor.shared.util.BaseUIUtil;
import com.connection.util.BaseUtils;

import control.Control;

import java.util.Calendar;
import java.util.Enumeration;
import java.util.Iterator;

import lang.CL;

import messages.BaseMessage;
import messages.tags.FixTags;

import utils.ArrayList;
import utils.S;
import utils.StringUtils;

public class AlertInfo
{
    public AlertInfo()
    {
    }

    /**
     * Each scalar field comes straight from its FixTags entry, so a tag missing from the message
     * leaves that field as whatever the tag getter returns. The condition list already exists here
     * because the instance initializer runs before this body.
     */
    public AlertInfo(AlertDetailsReplyMessage alertDetailsReplyMessage)
    {
        m_id = FixTags.ORDER_ID.get(alertDetailsReplyMessage);
        m_name = FixTags.ALERT_NAME.get(alertDetailsReplyMessage);
        m_account = FixTags.ACCOUNT.get(alertDetailsReplyMessage);
        m_tif = FixTags.TIF.get(alertDetailsReplyMessage);
        m_expire = FixTags.EXPIRE_TIME.get(alertDetailsReplyMessage);
        m_repeatable = FixTags.ALERT_REPEATABLE.get(alertDetailsReplyMessage);
        m_outsideRTH = FixTags.CONDITION_OUTSIDE_RTH.get(alertDetailsReplyMessage);
        m_email = FixTags.ALERT_EMAIL.get(alertDetailsReplyMessage);
        m_sendMessage = FixTags.ALERT_SEND_MESSAGE.get(alertDetailsReplyMessage);
        m_message = FixTags.ALERT_MESSAGE.get(alertDetailsReplyMessage);
        m_showPopup = FixTags.ALERT_SHOW_POPUP.get(alertDetailsReplyMessage);
        m_playAudio = FixTags.ALERT_PLAY_AUDIO.get(alertDetailsReplyMessage);
        m_status = FixTags.ORDER_STATUS.get(alertDetailsReplyMessage);
        m_nonEditable = FixTags.ORDER_NOT_EDITABLE.get(alertDetailsReplyMessage);
        m_fgColor = FixTags.FG_COLOR.get(alertDetailsReplyMessage);
        m_bgColor = FixTags.BG_COLOR.get(alertDetailsReplyMessage);

        m_active = FixTags.ALERT_ACTIVE.get(alertDetailsReplyMessage);
        m_triggered = FixTags.ALERT_TRIGGERED.get(alertDetailsReplyMessage);

        m_mtaDefaults = FixTags.ALERT_MTA_DEFAULTS.get(alertDetailsReplyMessage);

        m_timezones = FixTags.TIME_ZONES.get(alertDetailsReplyMessage);
        m_baseCurrency = FixTags.ALERT_MTA_CURRENCY.get(alertDetailsReplyMessage);

        // The tool id comes as text and is parsed to a Long. If the text is null or empty by
        // BaseUtils, or is not a number, m_toolId stays null and only an error line is logged, so
        // the constructor never fails on this tag.
        String toolId = FixTags.TOOL_ID.get(alertDetailsReplyMessage);
        if (!BaseUtils.isNull(toolId)) {
            try {
                m_toolId = Long.parseLong(toolId);
            } catch (Exception e) {
                S.err("Can't parse Tool ID value='" + toolId + "'");
            }
        }

        m_notifyDefaultType = FixTags.ALERT_NOTIFY_DEF_TYPE.get(alertDetailsReplyMessage);
        m_notifyDefaultDestination = FixTags.ALERT_NOTIFY_DEF_DESTINATION.get(alertDetailsReplyMessage);

        // Each raw condition message is wrapped in its own ConditionInfo, in message order, and
        // that order is kept in m_conditions for display and streaming.
        ArrayList conditions = alertDetailsReplyMessage.conditions();
        for (int j = 0; j < conditions.size(); j++)
        {
            ConditionInfo condition = new ConditionInfo((BaseMessage)conditions.get(j));
            m_conditions.add(condition);
        }
    }

    public boolean isTriggered()
    {
        // A missing triggered flag counts as not triggered.
        return m_triggered != null && m_triggered.booleanValue();
    }

    public boolean isDefaultDeliveryAvailable()
    {
        // Default delivery needs both a notify type and a destination that is non-empty by
        // BaseUtils.
        return m_notifyDefaultType != null && !BaseUtils.isNull(m_notifyDefaultDestination);
    }

    public void email(String email) {
        // Only a value that BaseUtils counts as present is trimmed. Null or empty input is stored
        // unchanged.
        this.m_email = BaseUtils.isNotNull(email) ? email.trim() : email;
    }

    // Copies every non-null value of o into this alert; fails if id, name or account differ
    public boolean merge(AlertInfo o)
    {
        // A null id, name or account in o acts as a wildcard and does not block the merge. Only a
        // non-null value that differs from this alert rejects it.
        if ( (o.id() != null && !o.id().equals(m_id)) ||
            (o.name() != null && !o.name().equals(m_name)) ||
            (o.account() != null && !o.account().equals(m_account)) )
        {
            // The mismatch is logged only while this alert's status is not inactive, so stale
            // updates for inactive alerts are dropped quietly. The result is false in both cases.
            if (!AlertStatus.isInactive(BaseUtils.notNull(status())))
                S.err("Alerts with different ids, names or accounts cant be merged");
            return false;
        }

        if (o.m_tif != null)
            m_tif = o.m_tif;
        if (o.m_expire != null)
            m_expire = o.m_expire;
        if (o.m_repeatable != null)
            m_repeatable = o.m_repeatable;
        if (o.m_outsideRTH != null)
            m_outsideRTH = o.m_outsideRTH;
        if (o.m_email != null)
            m_email = o.m_email;
        if (o.m_sendMessage != null)
            m_sendMessage = o.m_sendMessage;
        if (o.m_message != null)
            m_message = o.m_message;
        if (o.m_showPopup != null)
            m_showPopup = o.m_showPopup;
        if (o.m_playAudio != null)
            m_playAudio = o.m_playAudio;

        if (o.m_status != null)
            m_status = o.m_status;
        if (o.m_nonEditable != null)
            m_nonEditable = o.m_nonEditable;
        if (o.m_fgColor != null)
            m_fgColor = o.m_fgColor;
        if (o.m_bgColor != null)
            m_bgColor = o.m_bgColor;
        if (o.m_active != null)
            m_active = o.m_active;
        if (o.m_triggered != null)
            m_triggered = o.m_triggered;

        // The list object itself is taken from o, not copied. After a merge both alerts hold the
        // same list, and editing one alert's conditions changes the other's.
        if (o.m_conditions != null)
            m_conditions = o.m_conditions;

        if (o.m_timezones != null)
            m_timezones = o.m_timezones;

        if(o.m_notifyDefaultType != null)
            m_notifyDefaultType = o.m_notifyDefaultType;
        if(o.m_notifyDefaultDestination != null)
            m_notifyDefaultDestination = o.m_notifyDefaultDestination;

        return true;
    }

    public void toFixStream(StringBuffer buffer, boolean withId)
    {
        // withId is false when the alert is sent without an order id, so the id tag is left out of
        // the stream.
        if (withId)
            FixTags.ORDER_ID.toStream(buffer, m_id);
        FixTags.ALERT_NAME.toStream(buffer, m_name);
        FixTags.ACCOUNT.toStream(buffer, m_account);
        FixTags.TIF.toStream(buffer, m_tif);
        FixTags.EXPIRE_TIME.toStream(buffer, m_expire);
        FixTags.ALERT_REPEATABLE.toStream(buffer, m_repeatable);
        FixTags.CONDITION_OUTSIDE_RTH.toStream(buffer, m_outsideRTH);
        FixTags.ALERT_EMAIL.toStream(buffer, m_email);
        FixTags.ALERT_SEND_MESSAGE.toStream(buffer, m_sendMessage);
        FixTags.ALERT_MESSAGE.toStream(buffer, m_message);
        FixTags.ALERT_SHOW_POPUP.toStream(buffer, m_showPopup);
        FixTags.ALERT_PLAY_AUDIO.toStream(buffer, m_playAudio);

        FixTags.ORDER_STATUS.toStream(buffer, m_status);
        FixTags.ORDER_NOT_EDITABLE.toStream(buffer, m_nonEditable);

        // The condition count is written before the tool id and before the condition entries. It
        // always equals the number of entries the loop below appends.
        FixTags.CONDITION_SIZE.toStream(buffer, m_conditions.size());

        // The tool id is written only when the constructor managed to parse one or it was copied
        // in.
        if (m_toolId != null)
            FixTags.TOOL_ID.toStream(buffer, m_toolId.toString());

        for (int i = 0; i < m_conditions.size(); i++)
        {
            ConditionInfo condition = (ConditionInfo)m_conditions.get(i);
            condition.toFixStream(buffer);
        }
    }
    
    /**
     * Builds an alert that fires on any trade, on any contract and exchange, for the given
     * account.
     */
    public static AlertInfo createAnyTradeDefaultAlert(String emailForTest, Account selectedAccount)
    {
        AlertInfo ai = new AlertInfo();
        // This adds the one static TRADE_CONDITION object, not a copy, so every alert built here
        // shares it. Changing that condition through one alert changes it in all of them.
        ai.m_conditions.add(TRADE_CONDITION);
        
        Account account = selectedAccount;
        // With no account passed, the control's current account is used. If that is also null, the
        // account is the empty string.
        if (account == null) {
        	account = Control.instance().account();
        }
        
        ai.account(account != null ? account.account() : "");
        ai.email(emailForTest);
        // Sending a message is switched on only when an email is given. An email that BaseUtils
        // counts as null or empty turns it off.
        if (BaseUtils.isNull(emailForTest)) {
            ai.sendmessage(new Boolean(false));
        } else {
            ai.sendmessage(new Boolean(true));
        }
        ai.repeatable(new Boolean(true));
        ai.message("$MESSAGE$");
        ai.name("Any Trade (AutoAlert)");
        ai.outsideRTH(new Boolean(false));
        ai.tif("GTC");
        ai.showPopup(new Boolean(false));
        ai.playAudio("");
        ai.nonEditable(new Boolean(false));
        return ai;
    }
    
    /**
     * Always uses the English form. For example, a price condition with description XYZ, operator
     * >= and value 100 and bind "a" gives "XYZ >=100 AND" when the localized AND is non-ASCII. An
     * unknown bind leaves a trailing space.
     */
    public static String getConditionDescription(ConditionInfo condition)
    {
        StringBuffer conditionDescriptionBuffer = new StringBuffer();
        conditionDescriptionBuffer.append(getConditionName(condition, true));
        // A bind is added only after a non-empty name, so an empty name gives an empty
        // description.
        if (conditionDescriptionBuffer.length() > 0)
        {
            conditionDescriptionBuffer.append(' ');
            conditionDescriptionBuffer.append(getLogicBind(condition.logicBind(), true));
        }
        return conditionDescriptionBuffer.toString();
    }
    
    public static String getConditionName(ConditionInfo condition, boolean english)
    {
        // The condition type must be non-null, since it is unboxed here before any branch is
        // chosen.
        int type = condition.type().intValue();
        StringBuffer buffer = new StringBuffer();
        if (type == ConditionType.CONDITION_PRICE.key()) {
            buffer.append(condition.contractDescription());
            buffer.append(' ');
            // In the price form the operator and value are joined without a space, as in ">=100".
            // The margin form below puts a space between them.
            buffer.append(condition.operator());
            buffer.append(condition.value());
        } else if (type == ConditionType.CONDITION_MARGIN.key()) {
            String value = CL.get(CL.MARGIN);
            buffer.append(english && StringUtils.containsNonAsciiChar(value) ? "Margin" : value);
            buffer.append(' ');
            buffer.append(condition.operator());
            buffer.append(' ');
            buffer.append(condition.value());
        } else if (type == ConditionType.CONDITION_TRADE.key()) {
            // Trade conditions show the contract-and-exchange pattern and then the value pattern.
            // Both pass through formatUnderlyingExchange, so TRADE_CONDITION reads as "ANY@ANY
            // ANY", with ANY standing for the any-word.
            buffer.append(formatUnderlyingExchange(condition.conidEx(), english));
            buffer.append(' ');
            buffer.append(formatUnderlyingExchange(condition.value(), english));
        } else if (type == ConditionType.CONDITION_TIME.key()) {
            // The stored value is parsed into a Calendar. Date and time are then formatted
            // separately with the English or the localized formats and joined by a space.
            Calendar  calendar = AlertDateTimeParamItem.getObjectStat(condition.value());
            buffer.append(english ? AlertDateTimeParamItem.UI_DATE_ENGLISH.format(calendar.getTime()) : AlertDateTimeParamItem.UI_DATE.format(calendar.getTime()));
            buffer.append(" ");
            buffer.append(english ? AlertDateTimeParamItem.UI_TIME_ENGLISH.format(calendar.getTime()) : AlertDateTimeParamItem.UI_TIME.format(calendar.getTime()));
        } else {
            // Any other key is shown by its type's display name. A key that matches no type falls
            // back to the unknown type's name.
            ConditionType ct = ConditionType.getByKey(type);
            String unknown = (ct == null ? ConditionType.CONDITION_UNKNOWN : ct).displayName();
            buffer.append(unknown);
        }
        return buffer.toString();
    }
    
    /**
     * "a" maps to AND and "o" maps to OR. Any other bind, null included, gives "".
     */
    public static String getLogicBind(String bind, boolean english)
    {
        String s = "";
        if ("a".equals(bind))
        {
            s = CL.get(CL.AND);
            // The localized word is used unless English was asked for and the word has non-ASCII
            // characters. The same fallback is used for OR and in formatUnderlyingExchange.
            if(english && StringUtils.containsNonAsciiChar(s)) {
                s = "AND";
            }            
        } else if ("o".equals(bind))
        {
            s = CL.get(CL.OR);
            if(english && StringUtils.containsNonAsciiChar(s)) {
                s = "OR";
            }
        } else
        {
            s = "";
        }
        return s;
    }
    
    public static String formatUnderlyingExchange(String conidEx, boolean english)
    {
        String any = CL.get(CL.ANY);
        if(english  && StringUtils.containsNonAsciiChar(any)) {
            any = "ANY";
        }
        
        String formatted = any;
        // Null or "*" means any contract, so the any-word is returned as is.
        if (conidEx != null && !conidEx.equals("*"))
        {
            // A leading "*@" keeps the "@" and what follows. For example, "*@SMART" becomes
            // "ANY@SMART" in the English fallback.
            if (conidEx.startsWith("*@")) {
                formatted = any+ conidEx.substring(1);
            } else {
                formatted = conidEx;
            }
            
            // A trailing "@*" swaps the last character for the any-word. "123@*" becomes
            // "123@ANY", and "*@*" first becomes "ANY@*" and then "ANY@ANY".
            if (conidEx.endsWith("@*")) {
                formatted = formatted.substring(0, formatted.length() -1) + any;
            }
        }
        
        return formatted;
    }

    /**
     * Copies the fields needed to resend the alert, including the MTA defaults and tool id.
     * Status, colours, active, triggered, time zones, base currency and the new-alert flag stay
     * unset on the copy.
     */
    public AlertInfo duplicateForMta()
    {
        AlertInfo ret = new AlertInfo();
        ret.m_account = m_account;
        ret.m_id = m_id;
        ret.m_sendMessage = m_sendMessage;
        ret.m_expire = m_expire;

        ret.m_message = m_message;
        ret.m_name = m_name;
        ret.m_outsideRTH = m_outsideRTH;

        ret.m_repeatable = m_repeatable;
        ret.m_showPopup = m_showPopup;
        ret.m_playAudio = m_playAudio;
        ret.m_nonEditable = m_nonEditable;
        ret.m_tif = m_tif;
        ret.m_toolId = m_toolId;
        ret.m_mtaDefaults = m_mtaDefaults;
        ret.m_notifyDefaultType = m_notifyDefaultType;
        ret.m_notifyDefaultDestination = m_notifyDefaultDestination;
        ret.m_email = m_email;
        ArrayList conditions = conditions();
        // Every condition is copied on its own, so editing the duplicate's conditions leaves this
        // alert's list untouched.
        ArrayList newConds = new ArrayList();
        for (int i = 0; i < conditions.size(); i++)
        {
            ConditionInfo ci = ((ConditionInfo)conditions.get(i)).copy();
            newConds.add(ci);
        }
        ret.m_conditions = newConds;
        return ret;
    }


    @Override
    public String toString()
    {
        return "AlertInfo[" +
            "id=" + m_id +
            ", name=" + m_name +
            ", conditions=" + conditionsToString(m_conditions) +
            "]";
    }

    /**
     * Every condition, the last one included, is followed by ", ", so a non-empty result ends with
     * a separator.
     */
    public static String conditionsToString(ArrayList conditions)
    {   
        StringBuffer buff = new StringBuffer();
        Enumeration enum1 = conditions.elements();
        
        while (enum1.hasMoreElements()) {
            buff.append(((ConditionInfo)enum1.nextElement()).toString());
            buff.append(", ");
        }
        
        return buff.toString();
    }    

    public boolean hasTradeCondition()
    {
        // Returns at the first condition whose type equals the trade key. An empty list gives
        // false.
        for (Iterator it = conditions().iterator(); it.hasNext();)
        {
            ConditionInfo ci = (ConditionInfo) it.next();
            if (BaseUtils.equals(ci.type(), Integer.valueOf(ConditionType.CONDITION_TRADE.key())))
                return true;
        }
        return false;
    }


    public String account()
    {
        return m_account;
    }

    public void account(String m_account)
    {
        this.m_account = m_account;
    }

    public Boolean active()
    {
        return m_active;
    }

    public String baseCcurrency()
    {
        return m_baseCurrency;
    }

    public String bgColor()
    {
        return m_bgColor;
    }

    public ArrayList conditions()
    {
        return m_conditions;
    }

    public void conditions(ArrayList m_conditions)
    {
        this.m_conditions = m_conditions;
    }

    public String email()
    {
        return m_email;
    }

    public String expire()
    {
        return m_expire;
    }

    public void expire(String m_expire)
    {
        this.m_expire = m_expire;
    }

    public String fgColor()
    {
        return m_fgColor;
    }

    public Long id()
    {
        return m_id;
    }

    public void id(Long m_id)
    {
        this.m_id = m_id;
    }


    public String message()
    {
        return m_message;
    }

    public void message(String m_message)
    {
        this.m_message = m_message;
    }

    public String mtaDefaults()
    {
        return m_mtaDefaults;
    }

    public String name()
    {
        return m_name;
    }

    public void name(String m_name)
    {
        this.m_name = m_name;
    }

    public void newAlert(boolean m_newAlert)
    {
        this.m_newAlert = m_newAlert;
    }

    public boolean newAlert()
    {
        return m_newAlert;
    }

    public void nonEditable(Boolean m_nonEditable)
    {
        this.m_nonEditable = m_nonEditable;
    }

    public String notifyDefaultDestination()
    {
        return m_notifyDefaultDestination;
    }

    public Integer notifyDefaultType()
    {
        return m_notifyDefaultType;
    }

    public Boolean outsideRTH()
    {
        return m_outsideRTH;
    }

    public void outsideRTH(Boolean rth)
    {
        m_outsideRTH = rth;
    }

    public void playAudio(String playAudio)
    {
        m_playAudio = playAudio;
    }

    public Boolean repeatable()
    {
        return m_repeatable;
    }

    public void repeatable(Boolean m_repeatable)
    {
        this.m_repeatable = m_repeatable;
    }

    public void sendmessage(Boolean message)
    {
        this.m_sendMessage = message;
    }

    public void showPopup(Boolean show)
    {
        this.m_showPopup = show;
    }

    public String status()
    {
        return m_status;
    }

    public String tif()
    {
        return m_tif;
    }

    public void tif(String m_tif)
    {
        this.m_tif = m_tif;
    }

    public String timezones()
    {
        return m_timezones;
    }


    /**
     * The one condition object used by createAnyTradeDefaultAlert. Its "*@*" pattern and "*" value
     * mean any contract on any exchange, and its logic bind is left null.
     */
    public static final ConditionInfo TRADE_CONDITION;

    static
    {
        TRADE_CONDITION = new ConditionInfo();
        TRADE_CONDITION.type(new Integer(ConditionType.CONDITION_TRADE.key()));
        TRADE_CONDITION.conidEx("*@*");
        TRADE_CONDITION.value("*");
    }


    /**
     * One condition of an alert: a type key, a contract-and-exchange pattern, an operator, a
     * value, an optional trigger method, a logic bind linking it to the next condition, and a time
     * zone.
     */
    public static class ConditionInfo
    {

        public ConditionInfo()
        {
        }

        public ConditionInfo(BaseMessage infoMsg)
        {
            m_type = FixTags.CONDITION_TYPE.get(infoMsg);
            m_conidEx = FixTags.CONIDEX.get(infoMsg);
            m_contractDescription = FixTags.CONTRACT_DESCRIPTION_1.get(infoMsg);
            m_operator = FixTags.CONDITION_OPERATOR.get(infoMsg);
            m_conditionTriggerMethod = FixTags.CONDITION_TRIGGER_METHOD.get(infoMsg);
            m_value = FixTags.CONDITION_VALUE.get(infoMsg);
            m_logicBind = FixTags.CONDITION_LOGIC_BIND.get(infoMsg);
            m_timeZone = FixTags.CONDITION_TIME_ZONE.get(infoMsg);
        }

        /**
         * Every field is a String or Integer, so copying the references gives a copy that changing
         * a field on either side cannot affect.
         */
        public AlertInfo.ConditionInfo copy()
        {
            AlertInfo.ConditionInfo ret = new AlertInfo.ConditionInfo();
            ret.m_type = m_type;
            ret.m_conidEx = m_conidEx;
            ret.m_contractDescription = m_contractDescription;
            ret.m_operator = m_operator;
            ret.m_conditionTriggerMethod = m_conditionTriggerMethod;
            ret.m_value = m_value;
            ret.m_logicBind = m_logicBind;
            ret.m_timeZone = m_timeZone;
            return ret;
        }

        /**
         * Two conditions are equal when their comparison streams match. The logic bind and the
         * contract description are not in that stream, so they do not count. Values that differ
         * only by Unicode formatting characters compare equal.
         */
        @Override
        public boolean equals(Object o)
        {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            AlertInfo.ConditionInfo that = (AlertInfo.ConditionInfo)o;
            StringBuffer s1 = new StringBuffer();
            StringBuffer s2 = new StringBuffer();
            this.toFixForCompare(s1);
            that.toFixForCompare(s2);
            return BaseUtils.equals(s1.toString(), s2.toString());
        }

        public void toFixForCompare(StringBuffer buffer)
        {
            // Passes true so the logic bind is left out. A condition keeps the same comparison
            // text when its position in the chain changes.
            toFixStream(buffer, true);
        }

        public final void toFixStream(StringBuffer buffer)
        {
            // The stream that is sent always carries the logic bind.
            toFixStream(buffer, false);
        }


        // The logic bind is left out when the stream is only built for comparison
        public final void toFixStream(StringBuffer buffer, boolean forCompare)
        {
            FixTags.CONDITION_TYPE.toStream(buffer, m_type);
            FixTags.CONIDEX.toStream(buffer, m_conidEx);
            FixTags.CONDITION_OPERATOR.toStream(buffer, m_operator);
            // The trigger method tag is written only when one is set. The contract description is
            // never written, since it is used only for display.
            if (m_conditionTriggerMethod != null)
                FixTags.CONDITION_TRIGGER_METHOD.toStream(buffer, m_conditionTriggerMethod);
            // Unicode formatting characters are stripped from the value before it is written,
            // whether the stream is sent or compared.
            FixTags.CONDITION_VALUE.toStream(buffer, BaseUIUtil.removeUnicodeFormattingCharacters(m_value));
            if (!forCompare)
                FixTags.CONDITION_LOGIC_BIND.toStream(buffer, m_logicBind);
                
            FixTags.CONDITION_TIME_ZONE.toStream(buffer, m_timeZone);            
        }

        @Override
        public String toString()
        {
            // Optional parts appear only when set, with strings checked by BaseUtils and the
            // trigger method and time zone checked against null. The type is shown by its display
            // name.
            return "Condition[" +
                "type=" + ConditionType.getByKey(m_type.intValue()).displayName() +
                (BaseUtils.isNotNull(m_conidEx) ? ", conidEx=" + m_conidEx : "") +
                (BaseUtils.isNotNull(m_contractDescription) ? ", contractDescription=" + m_contractDescription : "") +
                (BaseUtils.isNotNull(m_operator) ? ", operator=" + m_operator : "") +
                (m_conditionTriggerMethod != null ? ", triggerMethod=" + m_conditionTriggerMethod : "") +
                (BaseUtils.isNotNull(m_value) ? ", value=" + m_value : "") +
                (BaseUtils.isNotNull(m_logicBind) ? ", logicBind=" + m_logicBind : "") +
                (m_timeZone != null ? ", m_timeZone=" + m_timeZone : "") +
                "]";
        }


        public Integer conditionTriggerMethod()
        {
            return m_conditionTriggerMethod;
        }

        public void conditionTriggerMethod(Integer m_conditionTriggerMethod)
        {
            this.m_conditionTriggerMethod = m_conditionTriggerMethod;
        }

        public String conidEx()
        {
            return m_conidEx;
        }

        public void conidEx(String m_conidEx)
        {
            this.m_conidEx = m_conidEx;
        }

        public String contractDescription()
        {
            return m_contractDescription;
        }

        public void contractDescription(String m_contractDescription)
        {
            this.m_contractDescription = m_contractDescription;
        }

        public String logicBind()
        {
            return m_logicBind;
        }

        public void logicBind(String m_logicBind)
        {
            this.m_logicBind = m_logicBind;
        }

        public String operator()
        {
            return m_operator;
        }

        public void operator(String m_operator)
        {
            this.m_operator = m_operator;
        }

        public String timeZone()
        {
            return m_timeZone;
        }

        public void timeZone(String m_timeZone)
        {
            this.m_timeZone = m_timeZone;
        }

        public Integer type()
        {
            return m_type;
        }

        public void type(Integer type)
        {
            m_type = type;
        }

        public String value()
        {
            return m_value;
        }

        public void value(String m_value)
        {
            this.m_value = m_value;
        }

        public Integer m_type;
        public String m_conidEx;
        public String m_contractDescription;
        public String m_operator;
        public Integer m_conditionTriggerMethod;
        public String m_value;
        public String m_logicBind;
        public String m_timeZone;
    }


    /**
     * Set only through newAlert(boolean). It is never read from or written to a message, and merge
     * and duplicateForMta do not carry it.
     */
    public boolean m_newAlert;

    /**
     * Created by the instance initializer for every instance. It can be replaced through
     * conditions(ArrayList), through merge and through duplicateForMta.
     */
    public ArrayList m_conditions;
    public Long m_id;
    public String m_name;
    public String m_account;
    public String m_tif;
    public String m_expire;
    public Boolean m_repeatable;
    public Boolean m_outsideRTH;
    public String m_email;
    public Boolean m_sendMessage;
    public String m_message;
    public Boolean m_showPopup;
    public String m_playAudio;
    public String m_status;
    public Boolean m_nonEditable;
    public String m_fgColor;
    public String m_bgColor;
    public Boolean m_active;
    public Boolean m_triggered;
    public String m_mtaDefaults;
    public String m_timezones;
    public String m_baseCurrency;
    /**
     * Null unless the reply's tool id tag was present and parsed as a number.
     */
    public Long m_toolId;

    /**
     * Together with m_notifyDefaultDestination this decides isDefaultDeliveryAvailable. merge
     * overwrites each of the two only when o's value is non-null.
     */
    public Integer m_notifyDefaultType;
    public String m_notifyDefaultDestination;

    {
        // Runs before the body of either constructor, so the reply constructor,
        // createAnyTradeDefaultAlert and toFixStream can all use the list without a null check.
        m_conditions = new ArrayList();
    }
}
