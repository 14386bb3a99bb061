/*
 * Gives message classes the FixUtils members plus a shortcut that forwards errors to
 * FixErrorHandler.
 */
package messages;

import com.connection.fix.FixUtils;

public abstract class FixConstants extends FixUtils
{
	public void notifyFixError() { FixErrorHandler.notifyListener(); }
}
