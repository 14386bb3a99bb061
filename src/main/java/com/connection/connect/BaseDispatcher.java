package com.connection.connect;

import com.connection.auth2.AuthenticationHandler;
import com.connection.auth2.MobileAuthParams;
import com.connection.dumper.FinalazableThread;
import com.connection.fix.FixPair;
import com.connection.fix.FixUtils;
import com.connection.jauthentication.INSMessageDispatcher;
import com.connection.jauthentication.NSMessageHandler;
import com.connection.jauthentication.NSMessageParser;
import com.connection.jauthentication.NSSecureConnect;
import com.connection.util.BaseDecompressor;
import com.connection.util.BaseError;
import com.connection.util.BaseLog;
import com.connection.util.BaseUtils;
import com.connection.util.IDecompressor;
import com.connection.util.ILog;
import com.connection.util.StatDataNano;
import com.connection.util.StringTokenizer;

import java.io.ByteArrayOutputStream;
import java.util.concurrent.atomic.AtomicBoolean;

/** Filters and dispatches incoming messages */
public abstract class BaseDispatcher extends FinalazableThread implements INSMessageDispatcher {

	/**
	 ************************************************************
	 * @param dispatcherName - Name of this dispatcher(just for debug)
	 * @param data - Data collector(where we will get data for dispatching)
	 * @param connectionParams - Create secureConnect
	 * @param privateKey - Key passed to the NSMessageHandler
	 * @param logger - Just for log
	 ************************************************************
	 */
	public BaseDispatcher( String dispatcherName, Data data, ConnectionParams connectionParams, String privateKey, ILog logger) {
		super(dispatcherName);
		m_logger = logger;
		m_data = data;
		// Without secure connect the handler is null, so createSecureConnectMessage and
		// processNsMsg would throw NullPointerException.
		m_nsMsgHandler = connectionParams.useSecureConnect() ? new NSMessageHandler(this, privateKey, connectionParams, logger) : null;
	}

	public boolean supportsNewFixComp() {
		MobileAuthParams params = AuthenticationHandler.mobileAuthParams();
		return params != null && params.supportsNewFixComp();
	}

	public void startDispatching() {
		if ( m_logger.extLogEnabled())
			m_logger.log("Start " + getName());

		start();
	}

	public void flushAndDie() {
		synchronized(m_data) {
			m_flushAndDie = true;
			m_data.notifyAll();
		}
	}

	public int processData() {
		int messagesProcessed = 0;
		// Stops at the first call that cannot finish a whole message, so leftover partial data
		// waits for more input.
		while (isAlive() && active() && processMsg(m_readedData)) {
			++messagesProcessed;
			// give CPU time to other threads
			Thread.yield();
		}
		return messagesProcessed;
	}

	/** Creates initial message for opening secure connect */
	public NSSecureConnect createSecureConnectMessage() {
		m_isNsState.set(true);
		return new NSSecureConnect(m_nsMsgHandler.cipherAlgorithm());
	}

	/** Process data when we are in "new secure connection"
	 * @param data - Data collector
	 * @return True if we successfully process message and its length more than "mark" */
	public boolean processNsMsg(Data data) {
		boolean ret = false;
		// At least 8 bytes are needed before the parser can read the message length.
		if (data.length() >= 8) {
			byte[] dataBytes = data.data();

			int length = m_nsPreProcessor.lengthOfMessage(dataBytes);
			// A partial message is left in the buffer and false is returned so the caller waits
			// for more data.
			if (data.length() >= length) {
				m_nsPreProcessor.processNsMsg(dataBytes, length, true, nsMsgHandler());
				data.shift(length);
				ret = true;
			}
		}
		return ret;
	}

	/** Process data that we received from AuthenticationServer
	 * @param dataBytes - Raw data
	 * @param typeLen - Header length (offset of the message body)
	 * @param fixLen - Message length without header  */
	public void processAuthMsg(byte[] dataBytes, int typeLen, int fixLen) {
		byte[] tmpBytes = new byte[fixLen];
		System.arraycopy( dataBytes, typeLen, tmpBytes, 0, tmpBytes.length);

		String response = new String(tmpBytes);
		// The type field runs up to the first field separator; a body without one makes indexOf -1
		// and substring throw.
		int separatorPos = response.indexOf( FixUtils.FIELDSEPARATOR_CHAR);
		String typePart = response.substring( 0, separatorPos);

		StringTokenizer typeTokens = new StringTokenizer( typePart, "=");
		String msgtype = null;
		if (typeTokens.hasMoreTokens())
			typeTokens.nextToken();
		if (typeTokens.hasMoreTokens())
			msgtype = typeTokens.nextToken();

		if ( BaseUtils.equals(msgtype, "X")) {
			byte[] bodyData = new byte[fixLen - 5];
			// Skips 5 more bytes past the header; bodyData holds exactly the remaining bytes.
			System.arraycopy( dataBytes, typeLen + 5, bodyData, 0, fixLen - 5);
			onAuthMessage(bodyData, MobileAuthParams.XYZAuthMessageType.PLAIN_BYTES);
		}
		else
			m_logger.err( String.format( "Dispatcher.processAuthMsg failed to parse message with type = \"%s\" body:%s", msgtype, response));
	}

	/** Process data from server
	 * @param data - Data collector(contain all data)
	 */
	public boolean processMsg( Data data) {
		boolean processedMessage = false;
		if ( m_isNsState.get() )
			processedMessage = processNsMsg(data);
		else {
			byte[] dataBytes = data.data();
			int dataLength = data.length();
			int typeLen = data.getTypeLen();

			// Zero means no complete header is buffered yet.
			if (typeLen == 0)
				return processedMessage;

			String dataString = new String( dataBytes, 0, typeLen);
			boolean isEncrypted = false;

			// check encryption flag
			if (dataString.indexOf( ENCRYPTION_FLAG_IN_HEADER) >= 0 || dataString.indexOf( NONE_ENCRYPTION_FLAG_IN_HEADER) >= 0)
				isEncrypted = true;

			if (isEncrypted)
			{
				// An encrypted header carries a third field, so the header length is recomputed
				// using 3 fields.
				typeLen = data.getTypeLen( 3);
				if (typeLen <= 0)							// means that data received by part
					return processedMessage;
				dataString = new String( dataBytes, 0, typeLen);
			}

			int beginStringPos = dataString.indexOf( "8=");
			int bodyLengthPos = dataString.indexOf( "9=");
			if ( beginStringPos != -1 && bodyLengthPos != -1 || isEncrypted)
			{
				StringTokenizer stringTokenizer = new StringTokenizer( dataString, "\001" );
				FixPair fixPair_1 = new FixPair(stringTokenizer.nextToken());
				FixPair fixPair_2 = new FixPair(stringTokenizer.nextToken());
				// With only two header fields the second one holds the body length.
				FixPair fixPair = stringTokenizer.hasMoreTokens() ? new FixPair(stringTokenizer.nextToken()) : fixPair_2;
				int length_3 = fixPair.intVal();
				// E.g. a 20-byte header and body length 100 need 120 buffered bytes.
				int msgLength = typeLen + length_3;
				if ( dataLength  >= msgLength )   // if all full message received.
				{
					boolean isFIXCOMP = BaseUtils.notNull(fixPair_1.val()).equals("FIXCOMP");
					if (!isFIXCOMP) {
						boolean isOOB =  BaseUtils.notNull(fixPair_1.val()).equals("O");
						if (isOOB) {
							try {
								processOutOfBandMsg( dataBytes, typeLen, length_3);
							}
							catch ( Exception e) {
								m_logger.err( "Error processing out-of-band msg", e);
							}
							data.shift( msgLength);
							processedMessage = true;
						}
						else {
							boolean isAuthMsg =  BaseUtils.notNull( fixPair_1.val()).equals("1");
							if ( isAuthMsg ) {
								// Never true here, since the outer check already requires
								// dataLength >= msgLength.
								if ( dataLength < msgLength) {
									if ( m_logger.extLogEnabled() )
										m_logger.log( "Need more data for auth msg" );
								}
								else {
									try {
										processAuthMsg( dataBytes, typeLen, length_3 );
										data.shift( msgLength);
									}
									catch (Throwable e) {
										disconnectDueIncomingMsgError("auth error");
										m_logger.err( "Error processing auth msg: " + BaseLog.errorDetails(e));
									}
									// Marked processed even after a failure, although the buffer
									// is not shifted in that case.
									processedMessage = true;
								}
							}
							else if (BaseUtils.notNull(fixPair_1.val()).equals("FIX.4.1")) {
								// FIX trailer (CheckSum) takes 7 more bytes
								int fixLen = msgLength + 7;
								if ( dataLength < fixLen )  // if all full message received.
									return processedMessage;

								if (dataBytes[fixLen - 1] != '\001')  {
									m_logger.err("Error: last character of fix msg must be separator");
								}

								String fix = null;
								try	{
									// The string covers only the body, leaving out the header and
									// the 7-byte trailer.
									fix = new String( dataBytes, typeLen, fixLen - typeLen - 7);
									processFixMsg( fix,  data.decrypted());
								}
								catch ( Exception e) {
										m_logger.err("Error processing FIX msg :" + BaseLog.errorDetails(e) + " : '" + fix + "'", e);
								}
								catch ( Throwable e) {
										m_logger.err("----- Unhandled error during processing FIX msg: " + BaseLog.errorDetails(e) + " : '" + fix + "'", e);
								}

								data.shift( fixLen);
								processedMessage = true;
							}
							else {
								// error
								processedMessage = true;
								m_logger.err("Error: unknown fix type " + BaseUtils.notNull( fixPair_1.val()));
								// Drops everything up to and including the first SOH so that
								// parsing can resync.
								data.shift(dataString.indexOf(1) + 1);
							}
						}
					}
					else if (processCompressedMsg( dataBytes, typeLen, data.decrypted())) {
						data.shift( msgLength);
						processedMessage = true;
					}
				}
			}
			else {
				// A header with neither "8=" nor "9=" that is not encrypted drops the connection.
				m_logger.err( String.format( "NOT a FIX header: '%s' dropping connection", dataString) );
				disconnectDueIncomingMsgError("invalid FIX header");
			}
		}

		return processedMessage;
	}

	/** Process secure messages from server
	 * @return True if we succesfuly process message */
	public boolean processSecureMsg(String encryptMessage, String minDataSize) {
		boolean processed = false;

		if (BaseUtils.isNotNull(encryptMessage) && BaseUtils.isNotNull(minDataSize))
		{
			int fullMsgLength = encryptMessage.length();
			// The encrypted text length must equal the declared size exactly, compared as decimal
			// strings.
			if (BaseUtils.equals( fullMsgLength+"", minDataSize))
			{
				Data data;
				try
				{
					if( s_statTimer.m_active )
						s_statTimer.enter();
					byte[] encrData = nsMsgHandler().decryptor().decrypt(encryptMessage);
					if( s_statTimer.m_active )
						s_statTimer.exit();
					if( s_statTimer.m_active )
						m_logger.log( s_statTimer.log(), true);

					data = new Data( encrData, encrData.length, true);
				}
				catch (Throwable e) {
					m_logger.err("BaseDispatcher.processFixMsg: failed to read encrypted data", e);
					// Any decryption failure is rethrown as SecurityException after logging.
					throw new SecurityException( "Encryption failed");
				}

				while (isAlive() && active() && processMsg(data));

				processed = true;
			}
			else
				m_logger.err( String.format( "BaseDispatcher.processSecureMsg failed: Data length=\"%s\" doesn't match to check-length=\"%s\"", encryptMessage.length(), minDataSize));
		}

		return processed;
	}

	/**
	 * Process compressed message (new or old compressed format)
	 * @return - True if we successfully process message
	 */
	public boolean processCompressedMsg( byte[] dataBytes, int typeLen, boolean isEncrypted) {
		boolean ret = false;

		int numBytes = 0;
		try
		{
			String dataStr = FixUtils.bytesToString( dataBytes, 0, dataBytes.length);
			boolean newFixCompFormat = supportsNewFixComp();
			// In the new format the compressed body is pulled out of the string form, and the
			// header skip below is not done.
			if (newFixCompFormat)
				dataBytes = FixUtils.extractCompressedBody( dataStr);

			numBytes = dataBytes.length;
			ByteArrayOutputStream outputStream = new ByteArrayOutputStream(numBytes);
			IDecompressor decompressor = BaseDecompressor.createDecompressor( dataBytes);
			if (!newFixCompFormat)
				decompressor.skip( typeLen);

			int decompressedLength = decompressor.decompress(outputStream);
			byte[] decompressedBytes = outputStream.toByteArray();
			Data data = new Data( decompressedBytes, decompressedLength, isEncrypted);
			while ( isAlive() && active() && processMsg( data));
			ret = true;
		}
		catch ( Exception e)
		{
			m_logger.err("Error processing compressed msg: " + BaseLog.errorDetails(e));
			m_logger.err("Unable to recover the stream - disconnecting");
			// A decompression failure leaves the stream out of sync, so the connection is dropped.
			disconnectDueIncomingMsgError("decompressing error");
		}

		return ret;
	}

	/** @return data collector */
	public Data data() { return m_data; }

	/** @return flag indicating flush and die*/
	public boolean isFlushAndDie() { return m_flushAndDie; }

	/** @return only getter for NSMessageHandler */
	public NSMessageHandler nsMsgHandler() { return m_nsMsgHandler; }

	/** Returns readed data */
	public Data readedData() { return m_readedData; }

	/** Listener will be notified when secure connection established */
	public ISecureConnectionListener secureConnectListener() { return m_secureConnectListener; }

	/** Set listener for being notified when secure connection established */
	public void secureConnectListener(ISecureConnectionListener secureConnectionListener) {
		this.m_secureConnectListener = secureConnectionListener;
	}

	/** Handler for authentication message */
	public abstract void onAuthMessage(byte[] data, MobileAuthParams.XYZAuthMessageType xyzAuthMessageType);

	/** Disconnects due to an error in an incoming message */
	public abstract void disconnectDueIncomingMsgError(String reason);

	/** Fails the login */
	public abstract void failLogin( BaseError er);

	/** Processor for fixMessage
	 * @param adjMsg - Parsed message
	 * @param isEncrypted - True if message encrypted */
	public abstract void processFixMsg( String adjMsg, boolean isEncrypted);

	/** Out of band processor */
	public abstract void processOutOfBandMsg( byte[] dataBytes, int typeLen, int fixLen);

	public abstract void transferCommands(BaseDispatcher previous);

	public static final String ENCRYPTION_FLAG_IN_HEADER = FixUtils.FIELDSEPARATOR + "8098=1" + FixUtils.FIELDSEPARATOR, NONE_ENCRYPTION_FLAG_IN_HEADER = FixUtils.FIELDSEPARATOR + "8098=0" + FixUtils.FIELDSEPARATOR;
	// statTimer
	public static final StatDataNano s_statTimer = new StatDataNano("BaseDispatcher - decrypt: ", false);
	public final Data m_data;
	/** flag indicating flush and die*/
	public volatile boolean m_flushAndDie;
	/** NSMessageHandler */
	public final NSMessageHandler m_nsMsgHandler;
	/** In this collector we store all input data*/
	public final Data m_readedData = new Data();
	public final ILog m_logger;
	/** Flag indicating if ONLY new secure connection allowed */
	public final AtomicBoolean m_isNsState = new AtomicBoolean( true);
	/** Pre processor for 'new secure connection'*/
	public final NSMessageParser m_nsPreProcessor = new NSMessageParser();
	/** Listener will be notified when secure connection established */
	public ISecureConnectionListener m_secureConnectListener;

}
