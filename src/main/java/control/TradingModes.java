/*
 * Two int login-mode values, whether a real logon was seen, each with a predicate testing equality
 * against it.
 */
package control;

public abstract class TradingModes {
	public static final int NO_REAL_LOGON_SEEN = 0;
	public static final int REAL_LOGON_SEEN = 1;

	public static boolean isNoRealLogonSeen(int loginMode) { return loginMode == NO_REAL_LOGON_SEEN; }

	public static boolean isRealLogonSeen(int loginMode) { return loginMode == REAL_LOGON_SEEN; }
}
