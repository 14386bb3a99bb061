/*
 * Turns a Trade's numeric, time and side fields into display strings. Numeric fields go through
 * formatDouble, which keeps as many decimals as the value itself carries. The time is shifted to
 * the local zone with the caller's Calendar. getSide joins a side label and a size, each taken
 * from the trade's preformatted text when the side is an investment side.
 */
package amc.datamodel.trades;

import android.text.TextUtils;

import com.lannelor.shared.R;
import com.lannelor.shared.i18n.L;
import com.connection.util.BaseUtils;

import control.Control;
import control.Side;

import java.math.BigDecimal;
import java.util.Calendar;

import trades.Trade;

import utils.NumberUtils;
import utils.S;
import utils.TimeUtilities;

public abstract class TradeDetailsUtils {
	public static String getNetAmountStr(Trade trade) {
		return formatDouble( trade.netAmount() );
	}

	public static String getComissionStr(Trade trade) {
		return formatDouble( trade.comission() );
	}

	public static String getTradeTimeStr(Trade trade, Calendar cal) {
		String tradetime = trade.tradeTime();
		return BaseUtils.isNotNull(tradetime) ? TimeUtilities.toLocalTimeZoneMMMDDHHMMSS(tradetime, cal) : null;
	}

	public static String getRealizedPnlStr(Trade trade) {
		return formatDouble( trade.realizedPnl() );
	}

	/**
	 * When S.isNull accepts the value, returns null. Otherwise precision is the BigDecimal scale
	 * of the double's shortest decimal form: 12.5 has scale 1, giving precision 1, while 1.0E10
	 * has scale -9, and any negative scale falls back to 2.
	 */
	public static String formatDouble(Double val) {
		if ( S.isNull( val ) ) {
			return null;
		} else {
			int scale = BigDecimal.valueOf(val).scale();
			int presition = scale < 0 ? 2 : scale;
			return NumberUtils.toString(val, presition);
		}
	}
	
	public static CharSequence getSide(Trade trade, boolean isLiquidation) {
		Character side = trade.side();
		String formattedSide = trade.formattedSide();
		String size = trade.size();
		String formattedSize = trade.formattedSize();
		
		// The liquidation suffix is added only when the CQE feature is allowed and the caller
		// flags the trade; if either is false the label stays plain.
		boolean isLiquidation$ = Control.instance().allowedFeatures().allowCQE() && isLiquidation;
		
		// A null side char, or one that Side.get cannot map, yields an empty string rather than a
		// partial label.
		Side tradeSide = side != null ? Side.get(side) : null;
		if(tradeSide != null) {

			String sideStr = BaseUtils.isNotNull(formattedSide) && tradeSide.isInvestmentSide() 
                ? formattedSide 
						: tradeSide.tradeActionName();
			
			if (isLiquidation$) {
				sideStr = sideStr + " (" + L.getString(R.string.LIQUIDATION_TRADE_ABBREVATION) +")";
				}

			// Size prefers formattedSize for investment sides, then the raw size, and becomes an
			// empty string when BaseUtils.isNull rejects the raw size.
			String sizeStr = BaseUtils.isNotNull(formattedSize) && tradeSide.isInvestmentSide() 
                ? formattedSize 
							: BaseUtils.isNull(size) 
                ? "" 
								: size;
			
			return TextUtils.concat(sideStr, " ", sizeStr);

		} else {
			return "";
		}
	}
}
