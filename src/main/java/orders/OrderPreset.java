/*
 * Holds order-entry values read from a JSON preset keyed by short codes, plus optional
 * profit-taker and stop-loss child presets read from nested PTOD and SLOD objects. optDouble reads
 * each numeric value. The sentinel "invalid" records a field id in m_invalidFields, "empty" yields
 * PriceRule.EMPTY_VALUE, and any other text is parsed by the price rule when one is set, or by
 * Double.parseDouble otherwise. The logged id depends on whether the preset is a parent, profit
 * taker or stop loss. attachOrder merges children's ids into the parent's set.
 * createDefaultOrderPreset builds a limit preset from an OrderRulesResponse instead of JSON.
 */
package orders;

import com.connection.util.BaseUtils;

import control.Price;
import control.PriceRule;

import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

import utils.S;

public class OrderPreset
{

	/**
	 * Arguments are the JSON key, the base field id, then the profit-taker and stop-loss ids; an
	 * invalid LP logs 1 for a parent, 9 for a profit taker and 12 for a stop loss.
	 */
	public static final OrderPreset.FieldDescription LIMIT_PRICE = new OrderPreset.FieldDescription( "LP", 1, 9, 12 );
	public static final OrderPreset.FieldDescription PRICE_CAP = new OrderPreset.FieldDescription( "PC", 19 );
	public static final OrderPreset.FieldDescription STOP_PRICE = new OrderPreset.FieldDescription( "SP", 5, null, 10 );
	public static final OrderPreset.FieldDescription TRAILING_AMOUNT = new OrderPreset.FieldDescription( "TA", 4 );
	public static final OrderPreset.FieldDescription TRAILING_UNIT = new OrderPreset.FieldDescription( "TU", 17 );
	public static final OrderPreset.FieldDescription RELATIVE_OFFSET_AMOUNT = new OrderPreset.FieldDescription( "ROA", 6 );
	public static final OrderPreset.FieldDescription TOUCH_TRIGGER_PRICE = new OrderPreset.FieldDescription( "TT", 18 );

	public OrderPreset m_profitTaker;
	public OrderPreset m_stopLoss;

	/**
	 * Insertion-ordered set of field ids flagged as invalid, including ids merged from attached
	 * children; duplicates collapse, and null is stored when a field has no id for this preset's
	 * role.
	 */
	public Set m_invalidFields = new LinkedHashSet();
	public PriceRule m_priceRule;
	public OrderTypeToken m_orderType;
	public AttachedType m_attachedType;

	public boolean m_outsideRTH;

	/**
	 * Numeric values are nullable: EMPTY_VALUE for the "empty" or "invalid" sentinels, null when
	 * parsing fails or the price rule returns no Price.
	 */
	public Double m_limitPrice;
	public Double m_priceCap;
	public Double m_stopPrice;
	public Double m_trailingAmount;
	public String m_trailingUnit;
	public Double m_relativeOffsetAmount;
	public Double m_touchTriggerPrice;

	public OrderPreset()
	{
	}

	public enum AttachedType
	{
		PROFIT_TAKER, STOP_LOSS;
	}

	public OrderPreset( OrderTypeToken orderType, JSONObject jsonOrder, AttachedType attachedType, PriceRule priceRule ) throws JSONException
	{
		// Assigned before any field is read, because optDouble uses m_priceRule and
		// logInvalidField uses m_attachedType.
		m_priceRule = priceRule;
		m_orderType = orderType;
		m_attachedType = attachedType;

		m_outsideRTH = jsonOrder.optBoolean( "ORTH", false );
		m_limitPrice = optDouble( jsonOrder, LIMIT_PRICE );
		m_priceCap = optDouble( jsonOrder, PRICE_CAP );
		m_stopPrice = optDouble( jsonOrder, STOP_PRICE );
		m_trailingAmount = optDouble( jsonOrder, TRAILING_AMOUNT );
		m_trailingUnit = optString( jsonOrder, TRAILING_UNIT );
		m_relativeOffsetAmount = optDouble( jsonOrder, RELATIVE_OFFSET_AMOUNT);
		m_touchTriggerPrice = optDouble( jsonOrder, TOUCH_TRIGGER_PRICE );

		// A trailing stop limit discards any limit price or relative offset read above; ids
		// already logged for those fields stay in m_invalidFields.
		if (m_orderType == OrderTypeToken.TRAILING_STOP_LIMIT)
		{
			m_limitPrice = null;
			m_relativeOffsetAmount = null;
		}

		// attached orders are only read for the parent order
		if (attachedType == null)
		{
			// Each child is parsed with the parent's price rule; a missing PTOD or SLOD object
			// leaves that child unset.
			JSONObject ptJsonOrder = jsonOrder.optJSONObject( "PTOD" );
			if (ptJsonOrder != null)
				profitTaker( createAttachedFromJSON( ptJsonOrder, AttachedType.PROFIT_TAKER, m_priceRule ));
			JSONObject slJsonOrder = jsonOrder.optJSONObject( "SLOD" );
			if (slJsonOrder != null)
				stopLoss( createAttachedFromJSON( slJsonOrder, AttachedType.STOP_LOSS, m_priceRule ));
		}
	}

	public void profitTaker( final OrderPreset profitTaker )
	{
		m_profitTaker = attachOrder(profitTaker);
	}

	public void stopLoss( final OrderPreset stopLoss )
	{
		m_stopLoss = attachOrder(stopLoss);
	}

	public final String optString( JSONObject jObj, OrderPreset.FieldDescription field )
	{
		// Returns the raw text even when it is the invalid sentinel; org.json optString gives an
		// empty string for a missing key.
		final String val = jObj.optString( field.getJsonKey() );
		if ( isInvalid( val ) )
			logInvalidField( field );
		return val;
	}

	/**
	 * Check order matters: the invalid sentinel is logged and mapped to EMPTY_VALUE, the empty
	 * sentinel maps to EMPTY_VALUE without logging, and only then is the text parsed.
	 */
	public final Double optDouble( JSONObject jObj, OrderPreset.FieldDescription field )
	{
		final String val = jObj.optString( field.getJsonKey() );
		if ( isInvalid( val ) )
		{
			logInvalidField( field );
			return PriceRule.EMPTY_VALUE;
		}
		if ( isEmpty( val ) )
			return PriceRule.EMPTY_VALUE;

		try
		{
			// Only NumberFormatException is caught, so other exceptions from the price rule reach
			// the caller; without a rule, a missing key's empty text fails parseDouble and gives
			// null.
			if ( m_priceRule != null )
			{
				final Price pr = m_priceRule.getPrice( val );
				return ( pr != null ) ? pr.valueDouble() : null;
			}
			else
				return Double.parseDouble( val );
		}
		catch ( NumberFormatException nfe )
		{
			return null;
		}
	}

	public final void logInvalidField( OrderPreset.FieldDescription field )
	{
		// getFieldId picks the id for this preset's role from m_attachedType.
		m_invalidFields.add( field.getFieldId( m_attachedType ) );
	}

	public static OrderPreset createFromJSON( OrderTypeToken orderType, JSONObject jsonOrder, PriceRule priceRule )
			throws JSONException
	{
		return createFromJSON( orderType, jsonOrder, null, priceRule );
	}

	/**
	 * Null inputs are reported through S.err and answered with null rather than an exception, so
	 * callers must check the result.
	 */
	public static OrderPreset createFromJSON( OrderTypeToken orderType, JSONObject jsonOrder, OrderPreset.AttachedType attachedType, PriceRule priceRule )
			throws JSONException
	{
		if ( orderType == null || jsonOrder == null )
		{
			S.err( "Could not create OrderPreset. orderType or json are null." );
			return null;
		}
		return new OrderPreset( orderType, jsonOrder, attachedType, priceRule );
	}

	/**
	 * Expects an object whose first key is the order type's short name and whose value holds that
	 * order's fields; later keys are ignored, and an empty object gives null. A name that
	 * getByShortName maps to NULL yields a bare preset of type NULL with no values read. If that
	 * name is the invalid sentinel, this parent records 11 for a stop loss or Integer.MAX_VALUE
	 * otherwise.
	 */
	public final OrderPreset createAttachedFromJSON( JSONObject jsonOrder, OrderPreset.AttachedType attachedType, PriceRule priceRule ) throws JSONException
	{
		Iterator it = jsonOrder.keys();
		if ( it.hasNext() )
		{
			String orderTypeName = ( String ) it.next();
			final OrderTypeToken orderType2 = OrderTypeToken.getByShortName( orderTypeName );
			if(OrderTypeToken.NULL.equals(orderType2))
			{
				OrderPreset orderPreset = new OrderPreset();
				orderPreset.orderType(OrderTypeToken.NULL);
				if(isInvalid( orderTypeName ))
				{
					if(BaseUtils.equals(AttachedType.STOP_LOSS, attachedType))
						m_invalidFields.add(11);
					else
						m_invalidFields.add(Integer.MAX_VALUE);
				}
				return orderPreset;
			}
			return createFromJSON( orderType2,
					jsonOrder.getJSONObject( orderTypeName ), attachedType, priceRule );
		}
		return null;
	}

	/**
	 * Adds the child's invalid ids to this preset's set and returns the child; null passes
	 * through, which clears the slot in profitTaker or stopLoss.
	 */
	public final OrderPreset attachOrder( final OrderPreset child )
	{
		if(child != null)
			m_invalidFields.addAll(  child.invalidFields() );
		return child;
	}

	/**
	 * Starts from the rules' limit price, or 0 when it is absent, and derives the stop and
	 * touch-trigger defaults from that limit through Price helpers using priceCode. The relative
	 * offset is 0.01 when getOrderTypes(true) has an entry for RELATIVE and 0 otherwise. The price
	 * rule and attached type stay null, and no invalid ids are recorded.
	 */
	public static OrderPreset createDefaultOrderPreset( final OrderRulesResponse rulesResponse, char priceCode )
	{
		final OrderPreset defaultPreset = new OrderPreset( );

		Double limitPrice = rulesResponse.limitPrice();
		if ( limitPrice == null )
			limitPrice = 0d;

		Double stopPrice = rulesResponse.stopPrice();
		if ( stopPrice == null )
			stopPrice = Price.calcDefaultStopPrice( priceCode, limitPrice );

		defaultPreset.limitPrice( limitPrice );
		defaultPreset.priceCap( PriceRule.EMPTY_VALUE );
		defaultPreset.orderType( OrderTypeToken.LIMIT );
		defaultPreset.outsideRTH( false);
		defaultPreset.relativeOffsetAmount(rulesResponse.getOrderTypes(true).gett(OrderTypeToken.RELATIVE) != null ? 0.01d : 0d);
		defaultPreset.stopPrice( stopPrice );
		defaultPreset.trailingAmount( 1d );
		defaultPreset.trailingUnit( "amt" );
		defaultPreset.touchTriggerPrice( Price.calcDefaultTriggerPrice( priceCode, limitPrice ) );

		return defaultPreset;
	}

	/**
	 * Sentinel test for the text "invalid", compared with S.equalsIgnoreCase before any parsing.
	 */
	public static boolean isInvalid( String val )
	{
		return S.equalsIgnoreCase( "invalid", val );
	}

	public static boolean isEmpty( String val )
	{
		return S.equalsIgnoreCase( "empty", val );
	}

	/**
	 * Returns the internal set itself, so a caller's changes show up in this preset.
	 */
	public Set invalidFields()
	{
		return m_invalidFields;
	}

	public Double limitPrice()
	{
		return m_limitPrice;
	}

	public void limitPrice( Double limitPrice )
	{
		m_limitPrice = limitPrice;
	}

	public OrderTypeToken orderType()
	{
		return m_orderType;
	}

	public void orderType( OrderTypeToken orderType )
	{
		m_orderType = orderType;
	}

	public void outsideRTH( boolean outsideRTH )
	{
		m_outsideRTH = outsideRTH;
	}

	public boolean outsideRTH()
	{
		return m_outsideRTH;
	}

	public Double priceCap()
	{
		return m_priceCap;
	}

	public void priceCap( Double priceCap )
	{
		m_priceCap = priceCap;
	}

	public OrderPreset profitTaker()
	{
		return m_profitTaker;
	}

	public Double relativeOffsetAmount()
	{
		return m_relativeOffsetAmount;
	}

	public void relativeOffsetAmount( Double relativeOffsetAmount )
	{
		m_relativeOffsetAmount = relativeOffsetAmount;
	}

	public OrderPreset stopLoss()
	{
		return m_stopLoss;
	}

	public Double stopPrice()
	{
		return m_stopPrice;
	}

	public void stopPrice( Double stopPrice )
	{
		m_stopPrice = stopPrice;
	}

	public Double touchTriggerPrice()
	{
		return m_touchTriggerPrice;
	}

	public void touchTriggerPrice( Double touchTriggerPrice )
	{
		m_touchTriggerPrice = touchTriggerPrice;
	}

	public Double trailingAmount()
	{
		return m_trailingAmount;
	}

	public void trailingAmount( Double trailingAmount )
	{
		m_trailingAmount = trailingAmount;
	}

	public String trailingUnit()
	{
		return m_trailingUnit;
	}

	public void trailingUnit( String trailingUnit )
	{
		m_trailingUnit = trailingUnit;
	}

	/**
	 * Maps a JSON key to the field id logged for an invalid value, with separate optional ids for
	 * profit-taker and stop-loss children; the inherited title is null here.
	 */
	public final static class FieldDescription extends OrderParamItemDescription
	{
		public final Integer m_ptFieldId;
		public final Integer m_slFieldId;
		public final String m_jsonKey;

		public String getJsonKey()
		{
			return m_jsonKey;
		}

		public FieldDescription( final String jsonKey, Integer fieldId, Integer ptFieldId,
		                               Integer slFieldId )
		{
			super( fieldId, null);
			m_jsonKey = jsonKey;
			m_ptFieldId = ptFieldId;
			m_slFieldId = slFieldId;
		}

		/**
		 * Leaves both attached ids null, so getFieldId returns null for either child role.
		 */
		public FieldDescription( final String jsonKey, Integer fieldId )
		{
			this( jsonKey, fieldId, null, null);
		}

		/**
		 * A null role means a parent preset and gives the base id; STOP_PRICE, for example,
		 * returns 5 for a parent, 10 for STOP_LOSS and null for PROFIT_TAKER.
		 */
		public Integer getFieldId( OrderPreset.AttachedType orderType )
		{
			if ( orderType == null )
			{
				return fieldId();
			}
			switch ( orderType )
			{
				case PROFIT_TAKER:
					return m_ptFieldId;
				case STOP_LOSS:
					return m_slFieldId;
				default:
					return fieldId();
			}
		}
	}
}
