/*
 * Static predicates that classify a message by fixed type and subtype codes; the literal-first
 * equals calls make a null type return false rather than throw.
 */
package connect;

import com.connection.util.BaseUtils;

import zalbevio.ZalbeVioType;

public abstract class MessageTypeHelper {
	
	 public static boolean isMarketMessage(String type) {
		 return "i".equals(type);
	 }
	
	 public static boolean isAlraFenMessage(String type) {
		 return "y".equals(type);
	 }
	 
	 /**
	  * True only for a ZalbeVio type with no symbol and subtype S or P; if a symbol is present the
	  * result is false even for those subtypes.
	  */
	 public static boolean isZalbeVioUpdate(String type, String subType, String symbol) {
		 return ZalbeVioType.isZalbeVioType(type) 
										&& symbol == null 
										&& (BaseUtils.equals(subType, "S") || BaseUtils.equals(subType, "P"));
	 }

	 public static boolean isTimeDiffRequest(String msgType, String subType) {
		return "u".equals(msgType) && BaseUtils.equals(subType, "O");
	 }
	 
	 public static boolean isChartMessage(String msgType) {
		return "w".equals(msgType);
	 }

	public static boolean isHeartbeatMessage(String type, String subType) {
		return BaseUtils.equals("u", type)
				&& BaseUtils.equals(subType, "H");
	}
	 
	public static boolean isWebAppMessage(String messageType) {
		return BaseUtils.equals("JP", messageType);
	}
}
