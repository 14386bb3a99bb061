/*
 * Estimates the price used to convert between a cash amount and a share quantity for an order, and
 * shows a one-time warning when the order rules carry a price magnifier. getPriceForAmount picks a
 * price by order type and falls back to midpointPreferred, which tries mid, last, close and mark
 * prices in that order. The prices it computes then pass through
 * OrderRulesResponse.applyPriceMagnifierIfNeeded. The cash and size estimate methods combine that
 * price with supportsFractionalSize and hand the work to OrderUtils. Double.MAX_VALUE is returned
 * when inputs are missing, and a static set of conids, shared by all callers, remembers warned
 * contracts until clear() empties it.
 */
package com.lannelor.shared.activity.orders;

import account.Account;

import android.app.Activity;
import android.os.Bundle;

import com.lannelor.shared.util.BaseUIUtil;
import com.connection.util.BaseUtils;

import contract.ConidEx;
import contract.SecType;

import control.IPriceProvider;
import control.Record;

import java.util.HashSet;

import orders.CreateOrderRequest;
import orders.OrderRulesResponse;
import orders.OrderType;
import orders.OrderTypeToken;

import utils.NumberUtils;
import utils.S;
import utils.StringUtils;

public abstract class FractionalSizeUtils
{
   
   /**
    * Holds the conids already warned about, so the magnifier dialog appears once per contract
    * until clear() runs; being static, it is shared by every activity that calls in.
    */
   public static HashSet s_conidsHadPriceMagWarnings = new HashSet();
   
   /**
    * Acts only when the contract id, rules and activity are present, the rules have a magnifier
    * and this conid is not yet in the set. The conid is recorded before the dialog is requested,
    * so a later call for the same contract does nothing. The trading currency and magnifier go
    * into the bundle as strings.
    */
   public static void displayCashQtyWarningIfNeeded(final ConidEx cxId, final OrderRulesResponse orderRules, final Activity activity)
   {
      if(ConidEx.isNull(cxId) == false && orderRules != null && activity != null)
      {
         if(orderRules.hasPriceMagnifier())
         {
            if(s_conidsHadPriceMagWarnings.contains(cxId.conid()) == false)
            {
               s_conidsHadPriceMagWarnings.add(cxId.conid());
               
               Bundle data = new Bundle();
               data.putString("com.lannelor.order.rule.trading.currency", orderRules.tradingCurrency());
               data.putString("com.lannelor.order.rule.price.magnifier", "" + orderRules.priceMagnifier());

               activity.showDialog(165, data);
            }
         }
      }
   }
   
   public static void clear()
   {
      s_conidsHadPriceMagWarnings.clear();
   }
   
   /**
    * Unpacks the request into the full overload, converting its order type key to a token; a null
    * record or request yields Double.MAX_VALUE.
    */
   public static Double getPriceForAmount(final Record record, final CreateOrderRequest request, final OrderRulesResponse orderRules)
   {
      if(record != null && request != null)
      {
         final OrderTypeToken otToken = OrderTypeToken.getByKey(request.orderType());
         
         return getPriceForAmount(record, request.conidex(), otToken, request.limitPrice(), request.stopPrice(), request.side(), orderRules);
      }
      else
      {
         return Double.MAX_VALUE;
      }
   }
   
   
   /**
    * Chooses a price by order type: limit-style types use lmtPriceForAmountEstimate, STOP_LIMIT
    * the magnified limit price, market barrier orders the magnified stop price, and market-like
    * types the midpoint-preferred price; trailing and pegged-to-other-contract types get no
    * estimate in their branch. Example: a LIMIT buy at 10 with an ask of 9.5 gives 9.5 before the
    * magnifier.
    */
   public static Double getPriceForAmount(final Record record, final String cxid, final OrderTypeToken orderType, final Double lmtPrice, final Double stopPrice, 
                                         final Character side, final OrderRulesResponse orderRules)
   {
      Double result = Double.MAX_VALUE;
      
      if(record != null && cxid != null && side != null)
      {
         // SLB contracts return Double.MAX_VALUE at once, so the midpoint fallback below is
         // skipped for them as well.
         if(SecType.get(record.secType()) == SecType.SLB)
         {
            return result;
         }
         
         if( orderType == OrderTypeToken.LIMIT ||
             orderType == OrderTypeToken.LIT   ||
             orderType == OrderTypeToken.LIMITONCLOSE )
         {
            result = lmtPriceForAmountEstimate(record, side, cxid ,lmtPrice, orderRules);
         }
         else if(orderType == OrderTypeToken.STOP_LIMIT)
         {
            result = OrderRulesResponse.applyPriceMagnifierIfNeeded(lmtPrice, orderRules);
         }
         else if(OrderTypeToken.isMarketBarrierOrder(orderType))
         {
            result = OrderRulesResponse.applyPriceMagnifierIfNeeded(stopPrice, orderRules);
         }
         else if ( OrderTypeToken.isTrailingVariant(orderType) ||
                   OrderTypeToken.pegToOtherContract(orderType) )
         {
            // no estimate for trailing and pegged-to-other-contract orders here
         }
         else if ( orderType == OrderTypeToken.MARKET ||
                   orderType == OrderTypeToken.MKT_PROTECT ||
                   orderType == OrderTypeToken.MARKET_TO_LIMIT ||
                   orderType == OrderTypeToken.PEGMKT ||
                   orderType == OrderTypeToken.PEGMID ||
                   orderType == OrderTypeToken.MARKETONCLOSE ||
                   orderType == OrderTypeToken.BOX_TOP ||
                   orderType == OrderTypeToken.RELATIVE ||
                   orderType == OrderTypeToken.VOLATILITY)
         {
            result = midpointPreferred(record, orderRules);
         }
         
         // Whatever the branches left is replaced by the midpoint-preferred price when S.isNull
         // treats it as missing, which also covers a null limit or stop price.
         if(S.isNull(result) == true)
         {
            result = midpointPreferred(record, orderRules);
         }
      }
      return result;
   }
   
   /**
    * A missing limit starts as Double.MAX_VALUE, so a buy without a limit takes the ask. Example:
    * a sell with limit 20 and bid 20.5 gives 20.5, while limit 21 stays 21. If the quote cannot be
    * parsed, the limit is kept. A null contract returns Double.MAX_VALUE without the magnifier,
    * and side must be non-null because it is unboxed below.
    */
   public static Double lmtPriceForAmountEstimate(final Record record, final Character side, final String contract, final Double lmtPrice, 
                                                  final OrderRulesResponse orderRules)
   {
      Double price;
      
      if(BaseUtils.isNull(contract) == true)
      {
         return Double.MAX_VALUE;
      }
      // Buy orders use the lower of the limit and ask prices, sell orders the higher of the limit and bid prices.
      else
      {
         price = S.safeUnbox(lmtPrice, Double.MAX_VALUE);
         
         Double aggressiveBid = null;
         
         // Any side other than 'B' is handled as a sell.
         if('B' == side.charValue())
         {
            aggressiveBid = NumberUtils.parseDouble(record.askPrice());
            
            if(S.isNull(aggressiveBid) == false)
            {
               // The S.isNull check also lets the quote replace a limit price that S treats as
               // missing.
               if(S.isNull(price) == true || price > aggressiveBid)
               {
                  price = aggressiveBid;
               }
            }
         }
         else
         {
            aggressiveBid = NumberUtils.parseDouble(record.bidPrice());
            
            if(S.isNull(aggressiveBid) == false)
            {
               if(S.isNull(price) == true || price < aggressiveBid)
               {
                  price = aggressiveBid;
               }
            }
         }
      }
      
      return OrderRulesResponse.applyPriceMagnifierIfNeeded(price, orderRules); 
   }
   
   /**
    * Takes the first price that BaseUtils reports as non-null, in the fixed order mid, last,
    * close, mark. Last and close are stripped of non-numeric formatting before parsing, while mid
    * and mark are parsed as given. A null provider returns Double.MAX_VALUE unmagnified; when no
    * price is present, Double.MAX_VALUE still goes through the magnifier step.
    */
   public static Double midpointPreferred(final IPriceProvider provider, final OrderRulesResponse orderRules)
   {
      Double price = Double.MAX_VALUE;
      if (provider == null)
      {
         return price;
      }
      final String midPrice = provider.midPrice();
      
      if(BaseUtils.isNotNull(midPrice) == true)
      {
         price = NumberUtils.parseDouble(midPrice);
      }
      else if(BaseUtils.isNotNull(provider.lastPrice()) == true)
      {
         price = NumberUtils.parseDouble(StringUtils.removeNonNumericFormatting(provider.lastPrice()));
      }
      else if(BaseUtils.isNotNull(provider.close()) == true)
      {
         price = NumberUtils.parseDouble(StringUtils.removeNonNumericFormatting(provider.close()));
      }
      else if(BaseUtils.isNotNull(provider.markPrice()) == true)
      {
         price = NumberUtils.parseDouble(provider.markPrice());
      }
      
      return OrderRulesResponse.applyPriceMagnifierIfNeeded(price, orderRules);
   }
   
   /**
    * Cash-denominated size is offered for any non-null security type except FUT, OPT and FOP.
    */
   public static boolean supportsCashSize(final SecType secType)
   {
      return secType != null && secType != SecType.FUT && secType != SecType.OPT && secType != SecType.FOP;
   }
   
   /**
    * Parses the position text with BaseUIUtil.parsePosition and values it through getCashEstimate.
    */
   public static String getIndependentPositionCashEstimate(final IPriceProvider provider, final String position, final OrderRulesResponse orderRules, 
                                             final Account account, final boolean useNewSlangDisplay)
   {
      return getCashEstimate(provider, orderRules, account, BaseUIUtil.parsePosition(position), useNewSlangDisplay);
   }
   
   /**
    * Makes the same checks and call as getSharesEstimateFromCash, except the flag after N_A is
    * false, matching the share position that getIndependentPositionCashEstimate passes in as
    * totalCash. Returns an empty string when the price, the amount or the account is missing.
    */
   public static String getCashEstimate(final IPriceProvider provider, final OrderRulesResponse orderRules,
                                             final Account account, final double totalCash, final boolean useNewSlangDisplay)
   {
      final Double price = midpointPreferred(provider, orderRules);

      if(price != null && S.isNull(price) == false && S.isNull(totalCash) == false && account != null)
      {
         return OrderUtils.getQuantityEstimateForDisplay(orderRules, 
            price, OrderEntryDataHolder.N_A, false, supportsFractionalSize(orderRules, account), 
                                                        totalCash, useNewSlangDisplay, true);
      }
      else
      {
         return "";
      }
   }
   
   /**
    * Converts a cash amount into displayable share text from the midpoint-preferred price, or
    * returns an empty string when the price, the amount or the account is missing.
    */
   public static String getSharesEstimateFromCash(final IPriceProvider provider, final OrderRulesResponse orderRules,
                                             final Account account, final Double totalCash, final boolean useNewSlangDisplay)
   {
      final Double price = midpointPreferred(provider, orderRules);

      if(price != null && S.isNull(price) == false && S.isNull(totalCash) == false && account != null)
      {
         return OrderUtils.getQuantityEstimateForDisplay(orderRules, 
            price, OrderEntryDataHolder.N_A, true, supportsFractionalSize(orderRules, account), 
                                                        totalCash, useNewSlangDisplay, true);
      }
      else
      {
         return "";
      }
   }
   
   /**
    * Returns the numeric estimate in the direction chosen by isCash. When the price, the amount or
    * the account is missing it returns Double.MAX_VALUE, so callers must read that value as
    * meaning no estimate.
    */
   public static double calculateSizeEstimate(final IPriceProvider provider, final OrderRulesResponse orderRules, 
                                              final Account account, final double amount, final boolean isCash)
   {
      final Double price = midpointPreferred(provider, orderRules);
      
      if(price != null && S.isNull(price) == false && S.isNull(amount) == false && account != null)
      {
         return OrderUtils.calculateQuantityEstimate(orderRules, price, isCash, 
                                                                       supportsFractionalSize(orderRules, account), amount);
      }
      else
      {
         return Double.MAX_VALUE;
      }
   }
   
   /**
    * Requires a fractional size in the rules, a MARKET order type from getOrderTypes(true) that
    * allows fractional submission, and account support, checked in that order. orderRules is
    * dereferenced unconditionally; account is read only when the rule checks pass.
    */
   public static boolean supportsFractionalSize(final OrderRulesResponse orderRules, final Account account)
   {
      final OrderType orderType = orderRules.getOrderTypes(true).gett(OrderTypeToken.MARKET);
      return (S.isNull(orderRules.quantityFractionalSize()) == false && orderType != null && orderType.allowsFractionalSizeSubmission() &&
              account.supportsFractionalSize());
   }
}
