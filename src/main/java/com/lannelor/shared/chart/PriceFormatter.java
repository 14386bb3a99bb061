/*
 * Parses, rounds and formats prices for a chart. It follows a PriceRule and, where one exists, the
 * price increments of an OrderRulesResponse. Without a response, increments come from parallel
 * lists of low-edge prices and increment strings, which can be copied from another formatter. The
 * increment for a price drives round. Round in turn drives formatPrice, applyFormat and
 * getPriceStep.
 */
package com.lannelor.shared.chart;

import com.lannelor.shared.activity.orders.OrderUtils;

import control.Price;
import control.PriceRule;

import java.util.List;

import orders.OrderRulesResponse;

import utils.S;

public class PriceFormatter
{
    public final PriceRule m_priceRule;
    public final OrderRulesResponse m_orderRulesResponse; 
    /**
     * Sorted low-edge price strings. The entry at the same index in m_priceIncrementIntervals is
     * the increment that applies from that edge upward.
     */
    public List m_lowEdges; 
    public List m_priceIncrementIntervals; 

    public PriceFormatter(final PriceRule priceRule, final PriceFormatter anotherFormatter) 
    {
        m_priceRule = priceRule;
        // This takes only the response and the interval lists from the other formatter. The given
        // rule replaces its rule, even when the given rule is null.
        m_orderRulesResponse = anotherFormatter == null ? null : anotherFormatter.m_orderRulesResponse;

        if (anotherFormatter != null)
        {
            m_lowEdges = anotherFormatter.m_lowEdges;
            m_priceIncrementIntervals = anotherFormatter.m_priceIncrementIntervals;
        }
    }
    
    public PriceFormatter(final OrderRulesResponse orderRulesResponse, final PriceFormatter anotherFormatter)
    {
        m_orderRulesResponse = orderRulesResponse;
        
        // The rule in the response wins. The other formatter's rule is used only when the response
        // has none.
        PriceRule resRule = orderRulesResponse.getPriceRule();
        if (resRule == null)
        {
            resRule = anotherFormatter == null ? null : anotherFormatter.m_priceRule;
        }
        m_priceRule = resRule;

        if (anotherFormatter != null)
        {
            m_lowEdges = anotherFormatter.m_lowEdges;
            m_priceIncrementIntervals = anotherFormatter.m_priceIncrementIntervals;
        }
    }

    public PriceFormatter(final PriceRule priceRule, 
                          final PriceFormatter anotherFormatter, 
                          final List lowEdges,
                          final List priceIncrementIntervals)
    {
        // The lists given here override the copied ones only when they are non-null. A null
        // argument keeps what the other formatter had.
        this(priceRule, anotherFormatter);
        
        if (lowEdges != null)
        {
            m_lowEdges = lowEdges;
        }

        if (priceIncrementIntervals != null)
        {
            m_priceIncrementIntervals = priceIncrementIntervals;
        }
    }

    /**
     * Returns null both when the rule gives no price and when parsing throws
     * NumberFormatException. Callers cannot tell the two apart.
     */
    public Double parse(final String priceStr)
    {
        try
        {
            final Price price = m_priceRule.getPrice(priceStr, true);
            return price == null ? null : price.value(); 
        }
        catch (NumberFormatException e)
        {
            S.warning("price '" + priceStr + "' parsing error : " + e);
            
            return null;
        }
    }
    
    public String formatPrice(final double price)
    {
        if (m_priceRule == null)
        {
            final String priceStr = Double.toString(price);
            S.err("no price rule - using Double formatter: " + priceStr);
            
            return priceStr;
        }
        
        // The price is snapped to its increment before formatting, so the text matches a price the
        // rule accepts.
        final double correctPrice = round(price);
        final Price priceByRule = m_priceRule.getPrice(correctPrice);
            
        return priceByRule.toString();
    }
    
    public final String getPriceIncrementForPrice(final double price)
    {
        // When a response exists, it alone decides the increment, and the edge lists are ignored.
        if (m_orderRulesResponse != null)
        {
            return m_orderRulesResponse.priceIncrementForPrice(price);
        }
        
        if (m_lowEdges == null || m_priceIncrementIntervals == null)
        {
            return null;
        }
        
        int index = 0; // it is 0 if price is lower than any low edge
        // The search scans from the highest edge down and stops at the first edge at or below the
        // price. Example: edges "0","1","10" with increments "0.01","0.05","0.1" and price 5 gives
        // index 1, so the result is "0.05". Edges that cannot be parsed are skipped.
        for (index = m_lowEdges.size() - 1; index >= 0; index--)
        {
            final String lowEdge = (String)m_lowEdges.get(index);
            final Double lowEdgeValue = parse(lowEdge);
            
            if (lowEdgeValue != null && lowEdgeValue <= price)
            {
                break;
            }
        }
        // If no edge matched, the loop leaves -1, which falls back to the first interval.
        if (index < 0)
        {
            index = 0;
        }
        
        // If the increment list is shorter than the edge list, the result is null instead of an
        // index error.
        return index < m_priceIncrementIntervals.size() ? 
                (String)m_priceIncrementIntervals.get(index) : null;
    }
    
    public final double round(final double price)
    {
        final String priceIncrementStr = getPriceIncrementForPrice(price);
        if (priceIncrementStr == null)
        {
            return price;
        }
        
        final double priceIncrement = m_priceRule.getPriceIncrement(priceIncrementStr).value();
        // Example: price 5.03 with increment 0.05 gives 100.6, rint gives 101, and the result is
        // 5.05. Math.rint rounds exact halves to the even neighbour, so 100.5 becomes 100.
        final double divisionCauseOfBug = price / priceIncrement;
        final double goodPrice = Math.rint(divisionCauseOfBug);
        
        final double rounded = goodPrice * priceIncrement;
        if (ChartTraderModel.extraLogs())
        {
            S.debug("round price=" + price + "; priceIncrementStr=" + priceIncrementStr + 
                    "; rounded=" + rounded);
        }
        
        return rounded;
    }
    
    public double applyFormat(final double priceValue0)
    {
        // The none and empty marker values pass through untouched, so they are never rounded into
        // a real price.
        if (PriceRule.isNoneValue(priceValue0))
        {
            return priceValue0;
        }

        if (PriceRule.isEmptyValue(priceValue0))
        {
            return priceValue0;
        }
        
        final double priceValue = round(priceValue0);
        
        final Double enteredPrice = priceValue;
        // The price is rounded, formatted to text by the rule and parsed back. The value returned
        // is then exactly what the rule would read from that text. If the parse yields no price,
        // the result is EMPTY_VALUE.
        final String enteredPriceStr = OrderUtils.getPriceString(enteredPrice, m_priceRule).trim();
        
        final Price price = m_priceRule.getPrice(enteredPriceStr);
        
        return price == null ? PriceRule.EMPTY_VALUE : price.value();
    }
    
    public boolean allowNegativePrice()
    {
        return m_priceRule.allowNegativePrice();
    }
    
    public boolean allowZeroPrice()
    {
        return m_priceRule.allowZeroPrice();
    }
    
    /**
     * The price step depends on the price range, so the interval is looked up by price
     * and its step is returned; 0 if no interval is known.
     */
    public double getPriceStep(final double price)
    {
        final String priceIncrementStr = getPriceIncrementForPrice(price);
        if (priceIncrementStr == null)
        {
            return 0;
        }
        
        return m_priceRule.getPriceIncrement(priceIncrementStr).value();
    }
    
    public PriceRule priceRule()
    {
        return m_priceRule;
    }
}
