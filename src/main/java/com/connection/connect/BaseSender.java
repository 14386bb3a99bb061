package com.connection.connect;

import com.connection.dumper.ThreadDumpable;
import com.connection.jauthentication.NSMessageParser;
import com.connection.util.BaseLog;
import com.connection.util.ILog;

import java.util.ArrayList;
import java.util.List;

/** The thread that sends API requests to the server */
public abstract class BaseSender extends ThreadDumpable implements ISender {

	/**
	 ************************************************************
	 * @param name - Sender name
	 * @param connection - Wrapper for socket
	 * @param logger - Just for log
	 ************************************************************
	 */
	public BaseSender(String name, Connection connection, ILog logger) {
		super(name);
		m_logger = logger;
		m_connection = connection;
	}

	/** {@inheritDoc} */
	public void flushAndDie() {
		synchronized ( m_messages) {
			m_flushAndDie = true;
			// Wakes the waiting sender so it can exit once the queue is empty.
			m_messages.notify();
		}
	}

	/** {@inheritDoc} */
	public void queueMessage( ISendMessage sendMessage) {
		// Checked again under the lock so that no message is queued after flushAndDie has been
		// set.
		if (!m_flushAndDie) {
			synchronized (m_messages) {
				if (!m_flushAndDie) {
					m_messages.add(sendMessage);
					m_messages.notify();
				}
			}
		}
	}

	/** Handler for receiving message and sending it */
	public void runGuarded() {
		if( m_logger.extLogEnabled() )
			m_logger.log("Sender started");

		while ( isAlive() && active() ) {
			ISendMessage opermsg = null;
			synchronized (m_messages) {
				int count = m_messages.size();

				if ( m_logger.extLogEnabled() )
					debug("Sender. msgsNum=" + Integer.toString( count ) );

				// In flush mode the sender dies only after it has sent every queued message.
				if ( m_flushAndDie && count == 0 ) {
					m_logger.log("Messages flushed, dying", true);
					break;
				}

				if (count > 0) {
					// FIFO: removes from the head.
					opermsg = (ISendMessage) m_messages.get(0);
					if ( m_logger.extLogEnabled() )
						debug("Sender.  msg to send="  + opermsg);
					m_messages.remove(0);
				}
				else {
					if ( m_logger.extLogEnabled() )
						debug("Sender.  WAITing...");
					try {
						// Waits on the queue lock, woken by queueMessage or flushAndDie.
						m_messages.wait();
					}
					catch( InterruptedException e) {
						if ( m_logger.extLogEnabled() )
							m_logger.log("Sender interrupted concurrently: " + e.getMessage());
						break;
					}
					continue;
				}
			}
			// Sent outside the lock so a slow write does not block producers.
			if (opermsg!=null)
				sendMessage(opermsg);
		}

		// Signals whoever waits on the connection that the sender has stopped.
		synchronized (m_connection) {
			m_connection.notify();
		}

		if( m_logger.extLogEnabled() )
			m_logger.log("Sender finished");
	}

	/** sends message */
	public final void sendMessage(ISendMessage opermsg) {
		try {
			final String msg = opermsg.encodeMessage();
			byte[] data = encodeBody(opermsg);

			String msgToLog = msg;
			final boolean willBeLogged = opermsg.isLoggable();
			if (willBeLogged)
				msgToLog = opermsg.obfuscateForLog(msgToLog);

			boolean bytesWritten = m_connection.write(data, msgToLog, willBeLogged);

			// Start receiving timeout only if we actually sent the data.
			if( bytesWritten )
				tryStartTimeout(opermsg);

			if ( m_logger.extLogEnabled() )
				debug("Sender. bytes sent=" + Integer.toString( data.length ));
		}
		catch ( Exception ex ) {
			String errMsg = BaseLog.errorDetails(ex);
			m_logger.err("Exception while sending message: " + errMsg, ex);
			// Any send failure disconnects the connection.
			m_connection.onDisconnect(errMsg);
		}
	}

	/** Starts waiting for server response if required by given message
	 *
	 * @param msg - Just message that we send to server */
	public abstract void tryStartTimeout(final ISendMessage msg);

	/**
	 * @return encoded message body as byte array
	 */
	public static byte[] encodeBody(ISendMessage opermsg) {
		byte[] ret;
		if(opermsg instanceof ISendMessage.IxyzFarmFormatMessage)
			ret = ((ISendMessage.IxyzFarmFormatMessage)opermsg).encode();
		else
			ret = opermsg.encodeMessage().getBytes();
		if(opermsg.isSecureConnectMessage())
			NSMessageParser.fillMsgLength(ret, true);
		return ret;
	}

	/** Messages for sending to server with FIFO */
	public final List m_messages = new ArrayList();
	/** flag indicating flush and die*/
	public boolean m_flushAndDie;
	public final Connection m_connection;
	public final ILog m_logger;

}
