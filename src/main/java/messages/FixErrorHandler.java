/*
 * Holds one static error listener and, when a listener is set, calls it on a new thread for each
 * notification, so notifyListener returns without waiting for it.
 */
package messages;

public abstract class FixErrorHandler
{

	public interface IFixErrorListener {
		void onFixError();
	}

	public static IFixErrorListener s_fixErrorListener;

	static public void notifyListener()
	{
		if (s_fixErrorListener != null)
		{
			new Thread("FixErrorHandler.notify")
			{
				public void run()
				{
					s_fixErrorListener.onFixError();
				}
			}.start();
		}
	}

	static public void setFixErrorListener(IFixErrorListener fixErrorListener) { s_fixErrorListener = fixErrorListener; }

}
