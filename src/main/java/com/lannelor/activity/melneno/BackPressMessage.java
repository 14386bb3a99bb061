package com.lannelor.activity.melneno;

/**
 * A back-press message for a web app, together with its type.
 */
public class BackPressMessage {
	public BackPressMessage(final String message) {
		// A message built without a type defaults to NORMAL.
		this(message, Type.NORMAL);
	}

	public BackPressMessage(final String message, final Type type) {
		m_message = message;
		m_type = type;
	}

	public String message() {
		return m_message;
	}

	public Type type() {
		return m_type;
	}

	public final String m_message;
	public final Type m_type;

	/**
	 * The different back-press message types
	 */
	public enum Type {
		NORMAL,
		/**
		 * Marks a message whose sender is not meant to wait for a reply from the web app.
		 */
		DONT_WAIT_RESPONSE
	}
}
