/*
 * Turns a grouped FIX-style message into a list of order messages, one BaseMessage per repeat
 * index. The static registry s_fields maps tag ids to OrderField descriptors and is filled through
 * add; parseMessage reads only that map, so the constants declared here matter to parsing only
 * once registered. For each value, parseMessage picks a parser in turn: a registered field, then
 * FixTags.findTag, then FixTags.createDynamicTagIfKnown. Values that none of them can turn into a
 * tag are dropped.
 */
package orders;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import messages.BaseMessage;
import messages.FixParsingHelper;
import messages.MapIntToString;
import messages.MessageProxy;
import messages.tags.FixTag;
import messages.tags.FixTags;

import utils.DataField;
import utils.S;

public abstract class OrderFields
{
	/**
	 * Registry keyed by each field's fixId(); add writes it and parseMessage reads it. The map is
	 * public and mutable, and put replaces any earlier field with the same id.
	 */
	public final static Map<Integer, OrderField> s_fields = new HashMap<>();

	/**
	 * Each constant pairs a display name with a FixTags tag.
	 */
	public final static OrderField ORDER_ID = new OrderField( "order id", FixTags.ORDER_ID );
	public final static OrderField PARENT_ORDER_ID = new OrderField( "parent id", FixTags.PARENT_ORDER_ID );
	public final static OrderField SIDE = new OrderField( "side", FixTags.SIDE );
	public final static OrderField SIZE = new OrderField( "size", FixTags.SIZE );
	public final static OrderField SYMBOL = new OrderField( "symbol", FixTags.SYMBOL );
	public final static OrderField CONIDEX = new OrderField( "conidex", FixTags.CONIDEX );
	public final static OrderField CONTRACT_DESCRIPTION_1 = new OrderField( "description1", FixTags.CONTRACT_DESCRIPTION_1 );
	public final static OrderField CONTRACT_DESCRIPTION_2 = new OrderField( "description2", FixTags.CONTRACT_DESCRIPTION_2 );
	public final static OrderField CONTRACT_SORT_KEY = new OrderField("contract_sort_key", FixTags.CONTRACT_SORT_KEY);
	public final static OrderField ORDER_DETAILS_SHORT = new OrderField("order_details_short", FixTags.ORDER_DETAILS_SHORT);
	public final static OrderField LISTING_EXCHANGE = new OrderField( "listingExchange", FixTags.LISTING_EXCHANGE );
	public final static OrderField COMPANY_NAME = new OrderField( "company", FixTags.COMPANY_NAME );
	public final static OrderField SEC_TYPE = new OrderField( "security type", FixTags.SEC_TYPE );
	public final static OrderField ORDER_DESCRIPTION = new OrderField( "description", FixTags.ORDER_DESCRIPTION );
	public final static OrderField ORDER_TIME = new OrderField( "order time", FixTags.ORDER_TIME );
	public final static OrderField ORDER_ACTION = new OrderField( "order action", FixTags.OI_ORDER_ACTION );
	public final static OrderField ORDER_TYPE = new OrderField( "order type", FixTags.ORDER_TYPE );
	public final static OrderField ORDER_SUBTYPE = new OrderField( "order subtype", FixTags.ORDER_SUBTYPE );
	public final static OrderField CUM_FILL = new OrderField( "cum fill", FixTags.CUM_FILL );
	public final static OrderField FG_COLOR = new OrderField( "fg color", FixTags.FG_COLOR );
	public final static OrderField BG_COLOR = new OrderField( "bg color", FixTags.BG_COLOR );
	public final static OrderField AVAILABLE_CHART_PERIODS = new OrderField( "avail chart periods", FixTags.AVAILABLE_CHART_PERIODS );
	public final static OrderField AVG_PRICE = new OrderField( "avg price", FixTags.AVERAGE_PRICE );
	public final static OrderField LAST_PRICE = new OrderField( "last price", FixTags.LAST_PRICE );
	public final static OrderField TICKER = new OrderField( "last price", FixTags.TICKER );
	public final static OrderField ORDER_STATUS = new OrderField( "order status", FixTags.ORDER_STATUS );
	public final static OrderField ORDER_WIDE_PRICE_ATTRIBUTES = new OrderField( "halted contract", FixTags.WIDE_PRICE_ATTRIBUTES );
	public final static OrderField CONTRACT_DESCRIPTION_4 = new OrderField( "description4", FixTags.CONTRACT_DESCRIPTION_4 );
	public final static OrderField BID_PRICE = new OrderField( "bid_price", FixTags.BID_PRICE );
	public final static OrderField ASK_PRICE = new OrderField( "ask_price", FixTags.ASK_PRICE );
	public final static OrderField MARKET_DATA_AVAILABILITY = new OrderField( "market_data_availability", FixTags.MARKET_DATA_AVAILABILITY );
	public final static OrderField PRICE_RENDIRING_HINT = new OrderField( "price_rendering_hint", FixTags.PRICE_RENDIRING_HINT );
	public final static OrderField OI_EXERCISE_ACTION_ = new OrderField( "oi_order_action", FixTags.OI_EXERCISE_ACTION );
	public final static OrderField EXIT_STRATEGY_TOOL_AVAILABILITY = new OrderField( "exit_strategy_tool_availability", FixTags.EXIT_STRATEGY_TOOL_AVAILABILITY );
	public final static OrderField IS_EVENT_TRADING = new OrderField( "is_event_trading", FixTags.IS_EVENT_TRADING );
	public final static OrderField MFUND_BUY_LEG_CONIDEX = new OrderField( "mfund_buy_leg_conidex", FixTags.SWAP_CONIDEX );
	public final static OrderField MFUND_BUY_LEG_SYMBOL = new OrderField( "mfund_buy_leg_symbol", FixTags.SWAP_SYMBOL );

	/**
	 * A second field with the same fixId() overwrites the first, and a null argument throws
	 * NullPointerException when fixId() is called.
	 */
	public static void add( final OrderField of )
	{
		s_fields.put( of.fixId(), of );
	}

	/**
	 * Returns a raw List of BaseMessage, one per group index; every tag's value at list position 0
	 * lands in the first message, position 1 in the second, and so on.
	 */
	public static List parseMessage( final MessageProxy mp )
	{
		// When S.isNull accepts the result of splitting on the order id tag, a new empty list is
		// returned before any grouping is done.
		if ( S.isNull( FixParsingHelper.splitByMarkersMap( FixTags.ORDER_ID.fixId(), mp.message() ) ) )
			return new ArrayList();

		final List orderList = new ArrayList();
		// Maps each tag id to the list of its values; a value's position in its list is the group
		// index that decides which BaseMessage receives it.
		final MapIntToString mis = FixParsingHelper.splitToGroups( mp.message() );
		Set<Integer> keys = mis.keySet();
		for ( Integer key : keys )
		{
			final List data = ( List ) mis.get( key );
			// Null lists are skipped, and lists may differ in length: one tag with three values
			// and another with one give three messages, the second and third holding only the
			// first tag's values.
			if ( data != null )
			{
				final int size = data.size();
				for ( int i = 0; i < size; i++ )
				{
					// one message per group index, created on first use
					if ( orderList.size() < ( i + 1 ) )
						orderList.add( new BaseMessage("") );

					final BaseMessage bm = ( BaseMessage ) orderList.get( i );

					final String value = (String) data.get( i );
					// Registered fields take precedence, so add can change how a tag id that
					// FixTags already knows is parsed.
					final DataField df = s_fields.get( key );
					FixTag fo = null;
					if ( df != null )
						fo = df.fromString( value );
					else
					{
						final FixTags.FixTagDescription dynamicTagDescription = FixTags.findTag( key );
						if (dynamicTagDescription != null)
						{
							fo = dynamicTagDescription.fromString( value );
						}
						else
						{
							final FixTags.StringTagDescription stringTagDescription =
									FixTags.createDynamicTagIfKnown( key );
							if ( stringTagDescription != null )
							{
								fo = stringTagDescription.fromString( value );
							}
						}
					}
					// A value that no source could turn into a tag is dropped silently, but the
					// BaseMessage for this index was already created above, so it may end up with
					// no tags.
					if ( fo != null )
					{
						bm.add( fo );
					}
				}
			}
		}
		return orderList;
	}
}
