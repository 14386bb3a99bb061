/*
 * Order record over a FIX-tagged message: each accessor reads one tag from the record's data, and
 * a few derive values such as halted state, a stripped OCA group id and a cached short
 * description. Equality and hashing use only the order id key taken from the message. randomKey
 * supplies a positive random key. The parent order id is read once at construction, and
 * migrateData copies it from another record when that record has one. The setters write tags back
 * into the same data.
 */
package orders;

import com.connection.util.BaseUtils;

import contract.ConidEx;

import control.Control;
import control.Record;
import control.SharedAbstractRecordData;
import control.Side;

import lang.CL;

import messages.BaseMessage;
import messages.tags.FixTags;

import utils.BaseDataRecord;
import utils.S;
import utils.StringUtils;

// orders data record
//-----------------------------------------------------------------------------
public class OrderDataRecord extends BaseDataRecord
{
    public OrderDataRecord(BaseMessage msg)
    {
        super(msg);
        // The parent id is parsed from its string form. With null data it stays null, which makes
        // isChildOrder false.
        m_parentOrderId = m_data != null ? stringToLong(FixTags.PARENT_ORDER_ID.get(m_data)): null;
    }

    //-----------------------------------------------------------------------------
    @Override public Long initKeyFromMessage( BaseMessage msg )
    {
        return FixTags.ORDER_ID.get(msg);
    }
    @Override
    public Long randomKey() { return BaseUtils.randomPositiveLong(); }
    @Override public boolean equals( Object o )
    {
        if (this == o) { return true; }
        if (o == null || getClass() != o.getClass()) { return false; }
        // Two records are equal when their keys match, whatever their other data; key() must hold
        // a Long or the cast fails.
        return ( ((Long) key()).equals( ( (OrderDataRecord)o ).key() ) );
    }

    //-----------------------------------------------------------------------------
    public String getByFixId( int id ) { return m_data != null ? m_data.getStringValue( id ) : null; }

    /**
     * These setters dereference m_data, so they need a record built from non-null data.
     */
    public void side(Character val) { m_data.update(FixTags.SIDE.mkTag(val));}
    public void orderType(String val) { m_data.update(FixTags.ORDER_TYPE.mkTag(val));}
    public void dominantPrice(String val) { m_data.update(FixTags.DOMINANT_PRICE.mkTag(val));}
    public void priceWandOrderDescription(String val) { m_data.update(FixTags.PRICE_WAND_ORDER_DESCRIPTION.mkTag(val));}

    public Character side() { return FixTags.SIDE.get(m_data); }
    public String symbol() { return FixTags.SYMBOL.get(m_data); };
    public String conidExch() { return FixTags.CONIDEX.get(m_data); }
    public String contractDescription1() { return FixTags.CONTRACT_DESCRIPTION_1.get(m_data); }
    public String contractDescription2() { return FixTags.CONTRACT_DESCRIPTION_2.get(m_data); }
    public String contractDescription3() { return FixTags.CONTRACT_DESCRIPTION_3.get(m_data); }
    public String contractDescription4() { return FixTags.CONTRACT_DESCRIPTION_4.get(m_data); }
    public String listingExchange() { return FixTags.LISTING_EXCHANGE.get(m_data); }
    public String companyName() { return FixTags.COMPANY_NAME.get(m_data); }
    public String secType() { return FixTags.SEC_TYPE.get(m_data); }
    public String ocaGroupId() {
        // Removes every "oco-" occurrence: "oco-42" gives "42", and a value without the prefix is
        // returned unchanged.
        final String groupId = FixTags.OCA_GROUP_ID.get(m_data);
        if (groupId == null) { return null; }
        return groupId.replace("oco-", "");
    }
    /**
     * An absent tag counts as false, the fallback passed to S.safeUnbox.
     */
    public boolean isEventTrading() { return S.safeUnbox(FixTags.IS_EVENT_TRADING.get(m_data), false); }
    public String orderDescription() { return FixTags.ORDER_DESCRIPTION.get(m_data); }
    public String orderTime() { return FixTags.ORDER_TIME.get(m_data); }
    public String orderType() { return FixTags.ORDER_TYPE.get(m_data); }
    public String orderSubtype() { return FixTags.ORDER_SUBTYPE.get(m_data); }
    public String orderDetailsShort() { return FixTags.ORDER_DETAILS_SHORT.get(m_data); }
    public String contractSortKey() { return FixTags.CONTRACT_SORT_KEY.get(m_data); }
    public Number cumFill() { return FixTags.CUM_FILL.get(m_data); }
    public String formattedCumFill() { return FixTags.FORMATTED_CUM_FILL.get(m_data); }
    public String currency() { return FixTags.CURRENCY.get(m_data); }
    public Number cashQuantity() { return FixTags.CASH_QUANTITY.get(m_data); }
    public Number size() { return FixTags.SIZE.get(m_data); }
    public String fgColor() { return FixTags.FG_COLOR.get(m_data); }
    public String bgColor() { return FixTags.BG_COLOR.get(m_data); }
    public int tickerDirection() {
        final Integer direction = FixTags.TICKER.get(m_data);
        // A missing ticker tag gives 0.
        return direction != null ? direction.intValue() : 0;
    }
    public String lastPrice() {
        final String price = FixTags.LAST_PRICE.get(m_data);
        // When halted and no price is present by BaseUtils.isNull, the localized halted text is
        // shown instead.
        return halted() && BaseUtils.isNull(price) ? CL.get(CL.HALTED) : price;
    }
    public String avgPrice() { return FixTags.AVERAGE_PRICE.get(m_data); }
    public String bidPrice() { return FixTags.BID_PRICE.get(m_data); }
    public String askPrice() { return FixTags.ASK_PRICE.get(m_data); }
    public String dominantPrice() { return FixTags.DOMINANT_PRICE.get(m_data); }
    public String priceWandOrderDescription() { return FixTags.PRICE_WAND_ORDER_DESCRIPTION.get(m_data); }
    public String orderStatus() { return FixTags.ORDER_STATUS.get(m_data); }
    public String shortOrderStatus() { return FixTags.SHORT_ORDER_STATUS.get(m_data); }
    public boolean halted() {
        final Long attrValue = FixTags.WIDE_PRICE_ATTRIBUTES.get(m_data);
        // Bit 0 of the wide price attributes marks a halt: 5 (binary 101) is halted and 4 is not;
        // a missing tag counts as 0.
        final long attr = attrValue != null ? attrValue : 0L;
        return !S.isNull(attr) && (attr & 1) != 0;
    }
    public String mktDataAvailability() { return FixTags.MARKET_DATA_AVAILABILITY.get(m_data);}
    public int priceRenderingHint() { return FixTags.PRICE_RENDIRING_HINT.getInt(m_data); }
    public String account() { return FixTags.ACCOUNT.get(m_data); }
    public boolean exitStrategyToolAvailable() {
        // Both flags default to true when their tag is absent.
        return S.safeUnbox(FixTags.EXIT_STRATEGY_TOOL_AVAILABILITY.get(m_data), true);
    }
    public boolean impactTradeEligible() {
        return S.safeUnbox(FixTags.IMPACT_TRADE_ELIGIBLE.get(m_data), true);
    }

    public boolean isPhysicalDeliveryContract() {
        // Delivery is decided by the Side looked up from this record's side().
        return Side.get(this.side()).isPhysicalDelivery();
    }
    public String extPosHolder()
    {
        // With the simulation flag on, a fixed holder name replaces the tag value;
        // contractClarificationType below works the same way with its own flag.
        return Record.s_simulateExtPosHolder ? "PaXoS" : FixTags.EXTERNAL_POSITION_HOLDER.get(m_data);
    }
    public String contractClarificationType()
    {
        return Record.s_simulateContractClarificationType ? "CRYPTO_PAXOS" : FixTags.CONTRACT_CLARIFICATION_TYPE.get(m_data);
    }
    public String directedExchange() { return FixTags.DIRECTED_EXCHANGE.get(m_data); }
    public ConidEx conidExchObj() {
        final String conidExch = FixTags.CONIDEX.get(m_data);
        // Returns null rather than parsing an empty or null conid string.
        return BaseUtils.isNull(conidExch) ? null : new ConidEx(conidExch);
    }
    public String getExchangeOrListingExchange() {
        // When the conid is missing, a null exchange is passed, leaving SharedAbstractRecordData
        // to choose between it and the listing exchange.
        return SharedAbstractRecordData.getExchangeOrListingExchange(conidExchObj() != null ? conidExchObj().exchange() : null, listingExchange());
    }

    //-----------------------------------------------------------------------------
    public String truncatedDescription()
    {
        // The value is computed once and cached, but it is recomputed while the cache is still
        // null by BaseUtils.isNull. When futures disambiguation is allowed it is never computed,
        // and whatever m_truncatedDescription holds is returned.
        if ( BaseUtils.isNull( m_truncatedDescription ) && !Control.instance().allowedFeatures().allowFuturesDisambiguation() )
        {
            m_truncatedDescription = StringUtils.truncateDescription( secType(), FixTags.CONTRACT_DESCRIPTION_1.get( m_data ) );
        }
        return ( m_truncatedDescription );
    }
    public String m_truncatedDescription;

    public String impactPrimaryDescription() { return FixTags.IMPACT_ORDER_PRIMARY_DESCRIPTION.get( m_data ); }
    public String impactSecondaryDescription() { return FixTags.IMPACT_ORDER_SECONDARY_DESCRIPTION.get( m_data ); }
    public String swapSymbol() { return FixTags.SWAP_SYMBOL.get( m_data ); }

    public boolean isChildOrder()
    {
        return m_parentOrderId != null;
    }
    /**
     * Always null for this record type.
     */
    public OrderItemOcaGroupMetadata orderItemOcaGroupMetadata() { return null; }
    @Override public void migrateData(BaseDataRecord other) {
        // other must be an OrderDataRecord or the cast throws. A null parent id on other keeps
        // this record's own, and other's data time becomes this record's order time.
        final Long parentOrderId = ((OrderDataRecord) other).m_parentOrderId;
        if (parentOrderId != null) {
            m_parentOrderId = parentOrderId;
        }

        orderTimeLng(other.dataTimeLng());
    }
    /**
     * Matches equals, which compares keys only.
     */
    @Override public int hashCode() { return ((Long) key()).hashCode(); }
    public Long parentOderId() { return m_parentOrderId; }
    public Long m_parentOrderId;
}
