/*
 * Handles incoming NS control messages that NSMessageParser has already split into a version, a
 * type and a shared tokenizer, and reports each outcome through INSMessageDispatcher. A
 * connection-start message gives the key text to the cipher algorithm from CipherFactory. When
 * that works, the message builds the encrypting and decrypting contexts that encryptor() and
 * decryptor() return. Redirects, error responses and secure errors read their fields from the
 * tokenizer in order.
 */
package com.connection.jauthentication;

import com.connection.connect.ConnectionParams;
import com.connection.jauthentication.crypt.CipherFactory;
import com.connection.jauthentication.crypt.CipherInitializationResult;
import com.connection.jauthentication.crypt.ICipherAlgorithm;
import com.connection.jauthentication.crypt.ICipherContext;
import com.connection.util.ILog;

public class NSMessageHandler {
    public static boolean TEST_CIPHER_ALGO_NAME = false; 

	public final INSMessageDispatcher m_nsMsgDispatcher;
	public final String m_logPrefix;
	public final ICipherAlgorithm m_cipherAlgorithm;
	public final ILog m_logger;

	/**
	 * These stay null until a connection-start message initializes the cipher successfully.
	 */
	public ICipherContext m_encryptor;
	public ICipherContext m_decryptor;

	public NSMessageHandler(INSMessageDispatcher client, String logPrefix, ConnectionParams cp, ILog logger) {
		m_logPrefix = logPrefix;
		m_logger = logger;
		m_cipherAlgorithm = CipherFactory.newAlgorithmInstance(cp, logger);
		m_nsMsgDispatcher = client;
	}

	public void processSecureConnectionStart(NSMessageParser.NsHandlerContext nsParams) {		
		// pos is the index of the ";<type>;" marker that NSMessageParser found, and -1 means the
		// marker was missing.
		if (nsParams.pos() >= 0) {
			// The key is everything after the marker. For example, str "38;533;ABC" with delim
			// ";533;" at pos 2 gives substring(7), which is "ABC".
			String key = nsParams.str().substring(nsParams.pos() + nsParams.delim().length());

			CipherInitializationResult result = m_cipherAlgorithm.initFromMsg(key);

			if( result.success() ) {
				m_encryptor = CipherFactory.newContextInstance(m_cipherAlgorithm, true, m_logger);
				m_decryptor = CipherFactory.newContextInstance(m_cipherAlgorithm, false, m_logger);
				
				// An invalid context is only logged here, and onSecureConnect is still called
				// below.
				if (!m_encryptor.isValid() || !m_decryptor.isValid()) {
					m_logger.log(m_logPrefix + ": Decryptor or Encryptor is not valid");
				}
				m_nsMsgDispatcher.onSecureConnect();
			} else {
				m_logger.err(m_logPrefix + ": Cannot init CipherContext for:" + nsParams);
				// Passes the certificate validity from the init result so the client learns why
				// the handshake failed.
				m_nsMsgDispatcher.onSecureConnectError(result.certificateValidity());
			}
		} else {
			m_logger.warning(m_logPrefix + ": Cannot parse NS_SECURE_CONNECTION_START for:" + nsParams);
			m_nsMsgDispatcher.onSecureConnectError();
		}
	}

	public void processSecureError(NSMessageParser.NsHandlerContext nsParams){
		// Reads a message and then a flag; only the exact text "1" lets the connection proceed.
		String msg = nsParams.st().nextToken();
		boolean okToProceed = "1".equals( nsParams.st().nextToken() );
		m_logger.err(m_logPrefix + ".NS_SECURE_ERROR: " + msg + "; okToProceed: " + okToProceed);

		if (okToProceed)
			m_nsMsgDispatcher.onSecureConnect();
		else
			m_nsMsgDispatcher.onSecureConnectError();
	}

	public void processErrorResponse(NSMessageParser.NsHandlerContext nsParams) {
		// Integer.parseInt throws NumberFormatException on a non-numeric token, and it does so
		// before any callback runs.
		int errType = Integer.parseInt(nsParams.st().nextToken());
		String errMsg = nsParams.st().nextToken();
		m_logger.err(m_logPrefix + ": Received NS_ERROR_RESPONSE type=" + errType + "  msg=" + errMsg);
		m_nsMsgDispatcher.onSecureConnectError();
	}

	public void processRedirect(NSMessageParser.NsHandlerContext nsParams) {
		final String farm = nsParams.st().nextToken();
		m_logger.log(m_logPrefix + ": NS_SECURE_REDIRECT redirect " + farm );
		m_nsMsgDispatcher.onRedirect(farm);
	}

	public void processUnknown(NSMessageParser.NsHandlerContext nsParams) {
		m_logger.err(m_logPrefix + ": Unknown message in:" + nsParams);
	}

	public void processSecureMessage(NSMessageParser.NsHandlerContext nsParams) {
		m_logger.warning(m_logPrefix + ": Received NS_SECURE_MESSAGE in unexpected context:" + nsParams);
	}
	
	public ICipherAlgorithm cipherAlgorithm() {
		return m_cipherAlgorithm;
	}

    public ICipherContext decryptor() {
        return m_decryptor;
    }

    public ICipherContext encryptor() {
        return m_encryptor;
    }
}
