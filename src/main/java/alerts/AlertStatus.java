/*
 * Status text checks: cancel accepts both spellings case-sensitively, while inactive ignores case.
 */
package alerts;

public abstract class AlertStatus {

	public static boolean isCanceled(String text) {
		return "Cancelled".equals(text) || "Canceled".equals(text);
	}

	public static boolean isInactive(String text) {
		return "Inactive".equalsIgnoreCase(text);
	}

}
