/*
 * Fetches a block of key/value settings from a server over one short-lived plain socket and hands
 * them to a callback. requestMiscUrls cancels any earlier request, then starts a worker thread
 * that writes a fixed command, reads until the server closes the stream, and parses the text into
 * a newline-separated config map. The single shared instance keeps the current worker in
 * m_connection, guarded by m_lock. A ten-second timer ends a stalled request with onDone; a
 * failure yields onMiscUrls with an empty map; success yields onMiscUrls with the parsed map.
 */
package connect;

import com.connection.connect.ConnectionParams;
import com.connection.connect.Data;
import com.connection.dumper.ThreadDumpable;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

import persistent.AbstractConfigMap;

import utils.S;
import utils.Timer;

/**
 * Connects to miscUrls port and obtains different info
 */

public class MiscUrls {
	
	/**
	 * Each request ends in onMiscUrls, with a parsed or an empty map, or in onDone when it is
	 * cancelled or times out.
	 */
	public interface IMiscUrlsCallback {
		void onMiscUrls(Map map);
		void onDone();
		void onRestFailed();
	}
 
	/**
	 * Worker for one request; it owns the socket and the disconnect timer for that request only.
	 */
	public class MiscUrlsConnectionThread extends ThreadDumpable {
		public final ConnectionParams m_params;
		public final IMiscUrlsCallback m_callBack;
		/**
		 * Written by runGuarded and cleared by stopTimer, which may run on another thread through
		 * destroyCheckThread.
		 */
		public Timer m_disconnectSnoozer;

		public MiscUrlsConnectionThread(ConnectionParams params, IMiscUrlsCallback cb) {
			super("MiscUrlsConnectionThread");
			m_params = params;
			m_callBack = cb;
		}

		public void destroyCheckThread() {
			try  {
				interrupt();
				stopTimer(); 
			}catch (Exception e) {
				logMsg("Failed to interrupt!", e);
			}
		}

		@Override
		public void runGuarded() {
			// The repeated active() checks let a cancelled worker return without touching the
			// callback, since cleanUpConnection has already reported onDone for it.
			if (!active()) return;
			// If the full exchange takes longer than 10000 ms, the worker is stopped and its
			// callback receives onDone.
			m_disconnectSnoozer = Timer.runLater("ConmanSslChecker disconnect", 10000, new Runnable() {
				public void run() {
					if (!active()) return;
					logMsg("Disconnecting by timeout!");
					cleanUpConnection(MiscUrlsConnectionThread.this, true);
				}
			});
			int readSize = 1024;
			byte []readBuffer = new byte[readSize];
			int bytesRead = -1;
			BaseConnectionWrapper mySocket = null;
			OutputStream outputStream = null;
			InputStream inputStream = null;
			try {
				if (!active()) return;
				mySocket = BaseConnectionWrapper.instance(m_params);
				logMsg("Connecting to " + m_params);
				mySocket.openSocket();
				if (!active()) return;
				byte [] command = "MMMM".getBytes(); 
				outputStream = mySocket.getOutputStream();
				outputStream.write(command, 0, command.length);
				outputStream.flush();
				if (!active()) return;
				// Data collects every chunk, because the reply may span several reads of up to
				// 1024 bytes each.
				Data data = new Data(new byte[readSize], 0);
				inputStream = mySocket.getInputStream();
				// read until the server closes the stream
				while(active() && (bytesRead = inputStream.read(readBuffer, 0, readSize)) > -1) {
					data.putBytes(readBuffer, bytesRead);
				}
				if (!active()) return;
				// The timer is stopped before parsing so a timeout can no longer cancel a reply
				// that has already arrived.
				stopTimer();
				if (!active()) return;
				int parsed = data.length();
				logMsg("readed " + parsed + " bytes");
				String buf = new String(data.data(), 0, parsed);
				logMsg("readed " + buf);
				processMessage(buf, this);
			} catch (Exception e) {
				logMsg("Exception during Misc Urls check: " + e, e);
				if (active() && m_callBack != null) {
					// A failed request still reports through onMiscUrls with an empty map, but
					// only if the worker has not already been cancelled.
					m_callBack.onMiscUrls(new AbstractConfigMap());
				}
				cleanUpConnection(MiscUrlsConnectionThread.this, false);
			} finally {
				// Streams and socket are closed on every exit path, including the early returns
				// taken after cancellation.
				if (inputStream != null)
					try {
						inputStream.close();
					} catch (IOException e) {
						logMsg("inputStreamCloseFailed", e);
					}
				if (outputStream != null)
					try {
						outputStream.close();
					} catch (IOException e) {
						logMsg("outputStreamCloseFailed", e);
					}					

				if (mySocket != null)
					try {
						mySocket.close();
					} catch (IOException e) {
						logMsg("SocketCloseFailed", e);
					}
			}
		}

		public void stopTimer() {
			// The field is read and cleared first, so a second call finds null and does not stop
			// the same timer twice.
			Timer disconnectSnoozer = m_disconnectSnoozer;
			m_disconnectSnoozer = null;
			if (disconnectSnoozer != null) {
				disconnectSnoozer.stopTimer();
			}
		}

		public IMiscUrlsCallback callback() { return m_callBack;}
	}
	
	public static MiscUrls s_instance = new MiscUrls(); 
	public final Object m_lock = new Object();
	public MiscUrlsConnectionThread m_connection;

	/**
	 * Each call replaces the current request; the worker connects to the host of params over
	 * plain, non-SSL transport.
	 */
	public void requestMiscUrls(ConnectionParams params, IMiscUrlsCallback cb) {
		S.debug("checkConmanSslStatus() connectionParams="+ params);		
		int port = params.port();
		if (port==4001) port = 4000; //non Ssl port
		ConnectionParams nonSSLParams = new ConnectionParams("", params.host(), port, false, false);
		S.debug(" nonSSLParams="+nonSSLParams);
		MiscUrlsConnectionThread connection;

		synchronized (m_lock) {
			cleanUpConnection(m_connection, true); //previous is canceled, its callback gets onDone
			// The new worker is recorded under the lock before it starts, so cleanup from the old
			// worker cannot clear it.
			m_connection = connection = new MiscUrlsConnectionThread(nonSSLParams, cb);
		}
		logMsg("Connect and request MiscUrls support");
		connection.start();
	}

	/**
	 * Stops a still-active worker and optionally sends it onDone, then forgets it only if it is
	 * still the current one, so a stale worker never drops a newer request.
	 */
	public final void cleanUpConnection(MiscUrlsConnectionThread connection, boolean callCb) {
		if (connection != null && connection.active()) {
			connection.destroyCheckThread();
			if (callCb && connection.callback() != null) connection.callback().onDone();
		}
		synchronized (m_lock) {
			if (connection == m_connection)
				m_connection = null;
		}
	}

	/**
	 * Parses the reply as lines of settings with trimmed values, gives the map to the worker's
	 * callback, and then retires the worker without sending onDone.
	 */
	public final void processMessage(String my_msg, MiscUrlsConnectionThread connection) {
		AbstractConfigMap  properties = new AbstractConfigMap(){
			
			@Override
			public String fieldSeparator() {
				return "\n";
			}
			
			@Override
			public IParser getParser() {
				return AbstractConfigMap.STRING_TRIM_PARSER;
			}
		};

		properties.decode(my_msg);
		IMiscUrlsCallback cb = connection.callback();
		if (cb != null) {
			cb.onMiscUrls(properties);
		}
		cleanUpConnection(connection, false);	
	}

	public static void logMsg(String msg, Throwable t) {
		S.err(msg, t);
	}

	public static MiscUrls instance() {
		return s_instance;
	}

	public static void logMsg(String msg) {
		S.log("MiscUrls: " + msg, true);
	}
}
