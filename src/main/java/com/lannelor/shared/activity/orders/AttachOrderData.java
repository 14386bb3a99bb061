/*
 * Holds one attached exit order, either a profit taker or a stop loss, for a parent order or
 * position. onSecondaryRulesLoaded builds its order record once order rules arrive. It first
 * resolves a parent price: the calculated dominant price, else the position's mid or mark price
 * depending on order type, else the midpoint of the preset prices. It then takes this leg's preset
 * price, drops it if it sits on the wrong side of the parent price, and otherwise falls back to
 * guessPrice, which steps one price increment away from the parent or position price. Price
 * changes through setPrice or onChartLineChanged clear the cached probability.
 */
package com.lannelor.shared.activity.orders;

import chart.PriceProbabilityData;

import com.lannelor.shared.chart.ChartTraderLine;
import com.lannelor.shared.chart.ChartTraderModel;
import com.lannelor.shared.chart.PriceFormatter;
import com.connection.util.BaseUtils;

import control.Price;
import control.PriceRule;
import control.Record;
import control.Side;

import java.util.List;

import messages.BaseMessage;

import orders.OrderDataRecord;
import orders.OrderPreset;
import orders.OrderPresets;
import orders.OrderRulesResponse;
import orders.OrderTypeToken;

import utils.S;

public class AttachOrderData
{
	/**
	 * Fixed at construction. It selects LIMIT or STOP as the order type, which preset price is
	 * used, and which way guessPrice offsets.
	 */
	public final boolean m_isProfitTaker;
	/**
	 * Cleared when no price can be derived; addIfEnabled filters on it.
	 */
	public boolean		m_enabled		= true;

	/**
	 * Null until onSecondaryRulesLoaded succeeds, and reset to null when it fails. getPrice
	 * accepts null, but setPrice and onChartLineChanged need it set.
	 */
	public OrderDataRecord		m_orderRecord;
	/**
	 * Reset to null whenever the price changes, so any stored probability always belongs to the
	 * current price.
	 */
	public PriceProbabilityData		m_probability;
	public String		m_profitLoss;
	public boolean		m_isProfit;
	public boolean		m_isLimitOrder;
	public boolean		m_requestLineFocus;
	
	public AttachOrderData(boolean isProfitTaker)
	{
		this.m_isProfitTaker = isProfitTaker;
	}

	public void addIfEnabled(List<AttachOrderData> list)
	{
		if(m_enabled)
			list.add(this);
	}

	public void onSecondaryRulesLoaded(OrderRulesResponse orr, Record position, IExitStrategyParent parentParams)
	{
		if(orr == null || parentParams == null)
			return;
		
		// Only the first successful load builds the record; later rule responses keep it.
		if(m_orderRecord != null)
			return;
		
		m_orderRecord = new OrderDataRecord(new BaseMessage("?"));
		
		Side parentOrderSide = Side.get(parentParams.side());

		PriceRule pr = orr.getPriceRule();
		OrderPresets presets = orr.orderPresets();
		// Missing presets leave both preset prices null, which disables the midpoint fallback
		// below.
		OrderPreset preset = presets==null ? null : presets.defaultOrderPreset(); 
		OrderPreset profitTaker = preset==null ? null : preset.profitTaker(); 
		OrderPreset stopLoss = preset==null ? null : preset.stopLoss(); 
		Double profitTakerLimitPrice = profitTaker==null ? null : profitTaker.limitPrice(); 
		Double stopLossStopPrice = stopLoss==null ? null : stopLoss.stopPrice(); 

		String parentOrderPrice = parentParams.getCalculatedDominantPrice();
		// True only when the parent is an existing order; the wrong-side discard below applies
		// only then.
		boolean parentOrderId = parentParams.orderId() != null;

		// re-set parentOrderPrice if it is null
		if(BaseUtils.isNull(parentOrderPrice))
		{
			// Mid-price order types try the mid price, then the mark price. Market types try only
			// the mark price. Any other type just warns. A resolved price is written back to
			// parentParams so guessPrice can read it through getCalculatedDominantPrice.
			OrderTypeToken orderTypeToken = OrderTypeToken.getByKey(parentParams.orderType());
			if(useMidMarkPrice(orderTypeToken))
			{
				String midPrice = position.midPrice();
				if(BaseUtils.isNull(midPrice))
				{
					String markPrice = position.markPrice();
					if(BaseUtils.isNull(markPrice))
					{
						S.warning("no parentOrderPrice; no markPrice; no midPrice for orderTypeToken="+orderTypeToken);
					}
					else
					{
						parentParams.setCalculatedDominantPrice(markPrice);
						S.log("no parentOrderPrice; using markPrice="+markPrice+" for orderTypeToken="+orderTypeToken, true);
						parentOrderPrice = markPrice;
					}
				}
				else
				{
					parentParams.setCalculatedDominantPrice(midPrice);
					S.log("no parentOrderPrice; using midPrice="+midPrice+" for orderTypeToken="+orderTypeToken, true);
					parentOrderPrice = midPrice;
				}
			}
			else if(useMarkPrice(orderTypeToken))
			{
				String markPrice = position.markPrice();
				if(BaseUtils.isNull(markPrice))
				{
					S.warning("no parentOrderPrice; no markPrice; for orderTypeToken="+orderTypeToken);
				}
				else
				{
					parentParams.setCalculatedDominantPrice(markPrice);
					S.log("no parentOrderPrice; using markPrice="+markPrice+" for orderTypeToken="+orderTypeToken, true);
					parentOrderPrice = markPrice;
				}
			}
			else
			{
				S.warning("no parentOrderPrice for orderTypeToken="+orderTypeToken);
			}
		}

		Double parentOrderPriceDouble;
		// The midpoint fallback needs both preset prices. Example: profit taker 110 and stop 90
		// give 100, snapped by the price rule.
		if(BaseUtils.isNull(parentOrderPrice))
		{
			if(Price.isNull(profitTakerLimitPrice) || Price.isNull(stopLossStopPrice))
			{
				parentOrderPriceDouble = null;
			}
			else
			{
				S.warning("no parentOrderPrice; using mid between profitTakerLimitPrice="+profitTakerLimitPrice+
						"  and stopLossStopPrice="+stopLossStopPrice);
				double mid = (profitTakerLimitPrice + stopLossStopPrice) / 2.;
				Price price = pr.getPrice(Double.valueOf(mid));
				parentOrderPriceDouble = price!=null ? price.valueDouble() : null;
				parentParams.setCalculatedDominantPrice(price==null?null:price.toString());
			}
		}
		else
			parentOrderPriceDouble = pr.getPriceDoubleOrNull(parentOrderPrice);
		Double priceDouble = m_isProfitTaker ? profitTakerLimitPrice : stopLossStopPrice;

		// discard a preset price set below parentPrice if profitTaker/buy-side or above parentPrice if stopLoss/buy-side
		if(!Price.isNull(priceDouble) && parentOrderId && parentOrderPriceDouble!=null &&
				(parentOrderSide.isBuySide() ^ m_isProfitTaker 
						? parentOrderPriceDouble < priceDouble
						: priceDouble <parentOrderPriceDouble ))
			priceDouble = null;
		
		// Example with a buy parent at 100: a profit-taker preset of 98 or a stop preset of 102
		// was dropped above. Guessing needs a known parent price.
		if(Price.isNull(priceDouble) && parentOrderPriceDouble != null)
			priceDouble = guessPrice(position,orr,parentParams);
		
		// On success the record gets the formatted price, LIMIT or STOP, and the side opposite the
		// parent. On failure the record is dropped, so the guard at the top lets a later call
		// rebuild it.
		if(!Price.isNull(priceDouble))
		{
			Price price = pr.getPrice(priceDouble);
			String priceString = price==null ? null : price.toString(); 
			m_orderRecord.dominantPrice(priceString);
			m_enabled = true;

			String orderTypeKey = m_isProfitTaker ? OrderTypeToken.LIMIT.key() : OrderTypeToken.STOP.key();
			m_orderRecord.orderType(orderTypeKey);
			m_probability = null;
			m_orderRecord.priceWandOrderDescription("?");
			Side side = parentOrderSide.getOppositeSide();
			// Falls back to BUY_SIDE when the parent side has no opposite.
			if(side==null)
			{
				S.err("parentOrderSide is invalid to create opposite side: parentOrderSide="+parentOrderSide);
				side = Side.BUY_SIDE;
			}
			m_orderRecord.side(Character.valueOf(side.code()));
		}
		else
		{
			S.err("unable to define price for attach: isProfitTaker="+m_isProfitTaker);
			m_enabled = false;
			m_orderRecord = null;
		}
	}

	/**
	 * Uses the parent's calculated dominant price for an existing order, otherwise the position
	 * price. It rounds to the nearest increment, then moves one increment up for a buy-side profit
	 * taker or a sell-side stop, and down otherwise. Example: 100.03 with step 0.05 gives 100.05,
	 * so a buy-side profit taker gets 100.10 and a buy-side stop gets 100.00.
	 */
	public final Double guessPrice(Record record, OrderRulesResponse orr, IExitStrategyParent parentParams)
	{
		Side parentSide = Side.get(parentParams.side());
		boolean parentIsBuyPosition = parentSide.isBuySide();
		
		String orderPriceOrPosition = parentParams.orderId()==null ?
				getPriceFromPosition(record, orr)
				: parentParams.getCalculatedDominantPrice();

		PriceRule pr = orr.getPriceRule();
		Double orderPriceDouble = pr.getPriceDoubleOrNull(orderPriceOrPosition); 
		// A missing or unparsable price counts as 0, so the guess becomes plus or minus one
		// increment and is then subject to the zero and negative checks.
		double positionPrice = orderPriceDouble==null ? 0 : orderPriceDouble;
		Double priceIncrementDouble = pr.getPriceIncrement(orr.priceIncrementForPrice(positionPrice)).valueDouble();
		
		int priceSide = m_isProfitTaker ^ parentIsBuyPosition ? -1 : 1;
		double priceTickSide = priceSide * priceIncrementDouble;
		
		double rint = Math.rint(positionPrice / priceIncrementDouble) * priceIncrementDouble;
		double recaledPrice = rint + priceTickSide;
		
		// check negative and zero-prices
		if(recaledPrice==0 && !pr.allowZeroPrice())
		{
			S.warning("not allowed ZeroPrice: guessPrice="+recaledPrice);
			return null;
		}
		if(recaledPrice<0 && !pr.allowNegativePrice())
		{
			S.warning("not allowed Negative: guessPrice="+recaledPrice);
			return null;
		}
		
		return recaledPrice;
	}

	/**
	 * Formats the chart line's current or dragged price and clears the probability
	 * unconditionally.
	 */
	public void onChartLineChanged(ChartTraderLine chartOrder, PriceFormatter priceFormatter)
	{
		String price = priceFormatter.formatPrice(chartOrder.getPriceOrChanged());
		m_orderRecord.dominantPrice(price);
		m_probability = null;
	}

	public String getPrice()
	{
		return m_orderRecord == null ? null : m_orderRecord.dominantPrice();
	}

	/**
	 * Clears the probability only when the price text actually changes.
	 */
	public void setPrice(String newPrice)
	{
		String oldPrice = m_orderRecord.dominantPrice();		
		m_orderRecord.dominantPrice(newPrice);
		if(!BaseUtils.equals(oldPrice, newPrice))
			m_probability = null;
	}

	/**
	 * Accepts the chart-trader order types plus the mid-price and market types, whose parent price
	 * can be taken from the position.
	 */
	public static boolean supportExitStrategyOrderType(OrderTypeToken orderTypeToken)
	{
		return ChartTraderModel.supportOrderType(orderTypeToken) ||
			useMidMarkPrice(orderTypeToken) ||
			useMarkPrice(orderTypeToken)
			;
	}

	public static boolean useMidMarkPrice(OrderTypeToken orderTypeToken)
	{
		return orderTypeToken == OrderTypeToken.MIDPRICE;
	}

	public static boolean useMarkPrice(OrderTypeToken orderTypeToken)
	{
		return orderTypeToken == OrderTypeToken.MARKET ||
				orderTypeToken == OrderTypeToken.MARKETONCLOSE;
	}

	/**
	 * Prefers the mark price, then the mid price, then the average price. The average price is
	 * parsed as a number first, or else handed to the price rule as text. A resolved price is
	 * snapped to the price step; if the rule yields no price, the raw string is returned.
	 */
	public static String getPriceFromPosition(Record position, OrderRulesResponse orr)
	{
		PriceRule pr = orr.getPriceRule();

		Price price = null;
		String priceString = position.markPrice();
		if(BaseUtils.isNull(priceString))
		{
			priceString = position.midPrice();
			if(BaseUtils.isNull(priceString))
			{
				priceString = position.averagePrice();
				if(BaseUtils.isNotNull(priceString))
					try
					{
						price = pr.getPrice(Double.parseDouble(priceString));
					}
					catch (NumberFormatException e)
					{
						price = pr.getPrice(priceString);
					}
			}
			else
				price = pr.getPrice(priceString);
		}
		else
			price = pr.getPrice(priceString);

		if(price!=null)
		{
			Double priceDouble = price==null ? null : price.valueDouble();
			if(priceDouble!=null)
				price = pr.getPrice (roundPriceToPriceStep(orr, priceDouble));
		}
		
		priceString = price==null ? priceString : price.toString();
		return priceString;
	}

	/**
	 * Example: 100.07 with step 0.05 gives rint(2001.4) = 2001, so 100.05. A null price or null
	 * rules return the input unchanged.
	 */
	public static Double roundPriceToPriceStep(OrderRulesResponse orr, Double priceDouble)
	{
		if(priceDouble!=null && orr!=null)
		{
			PriceRule pr = orr.getPriceRule();
			double priceStep = pr.getPriceIncrement(orr.priceIncrementForPrice(priceDouble)).value();
			priceDouble = Math.rint(priceDouble / priceStep) * priceStep;
		}
		return priceDouble;
	}

	public void enabled(boolean enabled)
	{
		m_enabled = enabled;
	}

	public boolean enabled()
	{
		return m_enabled;
	}

	public boolean isLimitOrder()
	{
		return m_isLimitOrder;
	}

	public boolean isProfit()
	{
		return m_isProfit;
	}

	public boolean isProfitTaker()
	{
		return m_isProfitTaker;
	}

	public OrderDataRecord orderRecord()
	{
		return m_orderRecord;
	}

	public PriceProbabilityData probability()
	{
		return m_probability;
	}

	public void probability(PriceProbabilityData probability)
	{
		this.m_probability = probability;
	}

	public String profitLoss()
	{
		return m_profitLoss;
	}

	public void requestLineFocus(boolean requestLineFocus)
	{
		m_requestLineFocus = requestLineFocus;
	}

	public boolean requestLineFocus()
	{
		return m_requestLineFocus;
	}

	public void setLimitOrder(boolean isLimitOrder)
	{
		m_isLimitOrder = isLimitOrder;
	}

	/**
	 * Sets the profit flag and its message together so they stay paired.
	 */
	public void setProfitLoss(boolean isProfit, String msg)
	{
		m_isProfit = isProfit;
		m_profitLoss = msg;
	}
}
