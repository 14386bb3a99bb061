/*
 * Holds the state of one login run and starts the message exchange. Credentials, device ID and
 * preferred soft token are fixed at construction. Protocol numbers and the exchange's values n, g,
 * ra, A, B, s, K and M2 are set by message handlers through the getter/setter pairs and read back
 * by later steps. startAuthentication sends the first message through an IMessageProcessor,
 * choosing the soft-token, token-only or password path, and startTokenAuthentication starts the
 * second factor for the current token protocol.
 */
package com.connection.auth2;

import com.connection.connect.IUserCredentials;
import com.connection.util.BaseLog;
import com.connection.util.BaseUtils;
import com.connection.util.BigInteger;
import com.connection.util.ILog;
import com.ib.auth.AuthToken;
import com.ib.utils.IbCommonUtils;

import java.util.List;

public class AuthenticationProtocol {

	public enum AuthenticationErrorCode {
		SECURE_CODE_CARD_HAS_EXPIRED,
		INCORRECT_SECURITY_CODE, 
		INCORRECT_MOBILE_AUTH_APP_CODE,
		READ_ONLY_LOGIN_FAILED,
		TST_LOGIN_FAILED,
		DISCONNECTED_BY_CONCURRENT,
		SILENT,
		INTERNAL_ERROR
	}
	
	
	public interface IMessageProcessor {
		
		void wrongPassword();
		
		void reconnectUsingSsl();
		
		void error( AuthenticationErrorCode errCode );
		
		/**
		 * General Authentication issue
		 */
		void authError(String shortMessage);
		
		void error( String errorCode );
		
		/**
		 * Receives each request to send. It gets null when startTokenAuthentication finds no
		 * matching token protocol and when the password exchange stops.
		 */
		void process( AuthenticationMessage request );
		
		void receivedSMSPassthru();

		void showBingoDialog(BaseBingoProcessor bp);

		void showPlatinumDialog(BasePlatinumProcessor bp);

		void showTemporaryDialog(BaseAuthProcessor processor);
		
		void showMobileAuthDialog(BaseAuthProcessor processor, AuthenticationMessageSWTK.SwtkConfig cfg);
	}
	
	
	public final ILog m_logger;
	public final IUserCredentials m_userCredentials;	
	public final String m_deviceID;
	public LoadedTokenData m_preferredSoftToken;
	
	/**
	 * Uses the demo user name for the shared simulated-trading demo user, otherwise the login
	 * name. The name is lowercased, so the user-name hash in the password exchange does not depend
	 * on letter case.
	 */
	public String userName() {
    		return BaseUtils.notNull(m_userCredentials.isSimulatedTradingSharedDemoUser() ? m_userCredentials.demoUserName() : m_userCredentials.loginName()).toLowerCase();
	}
	
	public String password() {
		return BaseUtils.notNull(m_userCredentials.password() );
	}
	
	/**
	 * Server protocol version. It decides when a PASSED result marks the run completed and whether
	 * an SWCR subtype is sent (15 and up).
	 */
	public int m_version = 0;
	public boolean m_completed = false;
	public boolean m_authenticated = false;
	/**
	 * 0 means no password exchange: startAuthentication goes straight to token authentication, and
	 * askToSelectToken returns false.
	 */
	public int m_pwdProtocol = 0;
	public int m_requestedOtpDelivery;
	
	/**
	 * Picks the second factor in startTokenAuthentication: 3, 4, 5 and 6 map to the Bingo, SWTK,
	 * SWCR and IBTK messages, and any other value to null. When 0, a PASSED password result ends
	 * authentication.
	 */
	public int m_tokenProtocol = 0;
	public int m_tokenSubtype = 0;
	public String m_tokenSubtypeSuffix;
	/**
	 * Nonzero makes startAuthentication open with an AuthenticationMessageST exchange, taking
	 * precedence over the password protocol.
	 */
	public int m_softProtocol = 0;
	public List m_tokensProtocolList;
	public boolean m_supportsOtpAlternativeDelivery;

	public BigInteger m_n = null;
	public BigInteger m_g = null;
	public BigInteger m_ra = null;
	public BigInteger m_a = null;
	public BigInteger m_b = null;
	public BigInteger m_s = null;
	public XYZSessionToken m_k = null;
	public BigInteger m_m2 = null;
	/**
	 * Key for decrypting the preferred soft token into m_k in setTokenKifNeccessary; while null,
	 * that step is skipped.
	 */
	public BigInteger m_pc = null;
	
	/**
	 * True only when a password protocol is set, the list holds more than one entry, none of them
	 * is AuthToken.NONE, and no token protocol is chosen yet. For example, two entries with
	 * m_tokenProtocol 0 give true, and a one-entry list gives false.
	 */
	public boolean askToSelectToken() {
		boolean result = false;
		if (m_pwdProtocol != 0 && !BaseUtils.isNull(m_tokensProtocolList)
				&& !m_tokensProtocolList.contains(AuthToken.NONE)
				&& !(m_tokensProtocolList.size() <= 1)
				&& m_tokenProtocol == 0) {
			result = true;
		}
		return result;
	}

	public AuthenticationProtocol(IUserCredentials uc, String deviceID, ILog logger) {
	   m_logger = logger;
	   m_userCredentials = uc;
	   m_deviceID = deviceID;
	   // Read from the credentials once here; later changes go through
	   // preferredSoftToken(LoadedTokenData).
	   m_preferredSoftToken = uc.prefferedSoftToken();
	}
	
	public void resetPassword() {
		IUserCredentials uc = m_userCredentials;
		if (uc != null)
			uc.resetPassword();
	}
	
	
	/**
	 * With m_softProtocol set, the session token is prepared first and an ID 1 ST message is sent
	 * even if a password protocol is also set.
	 */
	public void startAuthentication(IMessageProcessor processor) {

		AuthenticationMessage request = null;
		if (m_softProtocol != 0) {
			setTokenKifNeccessary();
			
			request = new AuthenticationMessageST(1, m_logger);

		} else if (m_pwdProtocol == 0) {
			startTokenAuthentication(processor);
			return;
		} else {
			AuthenticationMessageXYZ xyzAuthMsg = new AuthenticationMessageXYZ(1, m_logger);
			request = xyzAuthMsg;
		}

		processor.process(request);
	}
	
	public final void setTokenKifNeccessary(){
		//is run only once - on the very start of authentication
		if (m_pc != null && m_k == null) {
			LoadedTokenData logToken = m_preferredSoftToken;
			if (logToken != null) {
				// A token already flagged as K is used straight from its bytes; any other is
				// decrypted with m_pc.
				if ( XYZSessionToken.isKtoken(logToken.flags()) ) {
					m_logger.log("Skipped K-conversion, is already K", true);
					m_k = XYZSessionToken.createToken(new BigInteger (1, Util.trim(logToken.byteData().bytes()))
							, logToken.tokenType()
							, 2L); 
				} else {
					m_k = createWorkingToken(logToken, m_pc);
				}
	
				if (AuthenticationHandler.logAuthSecrets()) {
					BaseLog.log("Token set:" + m_k , true );				
				}
			}
		}		
	}
	
	/** Decrypts the loaded token bytes into a working session token. */
	public static XYZSessionToken createWorkingToken(LoadedTokenData _loadedToken, BigInteger _key){
		TokenByteData byteData = _loadedToken.byteData();
		if (byteData.encryption() != TokenByteData.ENCRYPTION.PC_READY){
			BaseLog.err("Attempt to produce token on not ready byte data!");
		}
		BigInteger sesTok = Util.decryptSessionCoding( byteData.bytes(), _key );
		return XYZSessionToken.createToken(sesTok, _loadedToken.tokenType(), _loadedToken.flags() );		
	}

	public void startTokenAuthentication(IMessageProcessor processor ) {
		// For protocol 4 the SWTK class builds the first message itself from processor and this
		// state.
		AuthenticationMessage request = 
			 m_tokenProtocol == 3 ? new AuthenticationMessageBingo(1, m_logger)
			:m_tokenProtocol == 4 ? AuthenticationMessageSWTK.startTokenAuthentication(processor, this, m_logger) 
				: m_tokenProtocol == 5 ? new AuthenticationMessageSWCR(1, calcSWCRtokenSubtype(), m_logger)
			: m_tokenProtocol == 6 ? new AuthenticationMessageIBTK(1, m_logger)
			: null;

		processor.process(request);		
	}
	
    /**
     * Returns null below version 15. From 15 on it returns the subtype number followed by its
     * suffix, or an empty string when the subtype is 0 or less; for example, subtype 2 with suffix
     * "a" gives "2a".
     */
    public final String calcSWCRtokenSubtype(){
	   String result = null;
		if (m_version >= 15) {	
			String tst = "";
			if (m_tokenSubtype > 0) {
				tst = String.valueOf(m_tokenSubtype) +  BaseUtils.notNull(m_tokenSubtypeSuffix);
			}
			BaseLog.log("SWCR tokenSubType=" + tst);
			result = tst;
		}
    	return result;
    }
		
	/**
	 * Appends ".subtype" and then the suffix to the token protocol number when
	 * IbCommonUtils.isNull reports each as set. For example, protocol 5, subtype 2 and suffix "a"
	 * give "5.2a" when both count as set.
	 */
	public String selectedProtocol(){
		StringBuilder b = new StringBuilder("" + m_tokenProtocol);
		if (!IbCommonUtils.isNull(m_tokenSubtype)) {
			b.append(".");
			b.append(m_tokenSubtype );
		}
		if(!IbCommonUtils.isNull(m_tokenSubtypeSuffix) ){
			b.append(m_tokenSubtypeSuffix);
		}
		return b.toString();
	}
	
	/**
	 * Generates special key to be later used in B2FRO login
	 * Also sets new session token.
	 */
	public BigInteger generateKeyforB2FRO() {
		BigInteger key = null;
		XYZSessionToken sessionToken = this.m_k;
		if (sessionToken != null){
			// Without a current session token the key stays null, and createPermTokenSh1 is called
			// with null.
			key = AuthenticationHandler.convertToSHA1PermToken( sessionToken.token(), m_deviceID);		
		}
		
		sessionToken = XYZSessionToken.createPermTokenSh1(key);
		this.m_k = sessionToken;
		// Later token steps now see the permanent type's code as the token protocol.
		tokenProtocol(AuthTokenType.PERMANENT.code() );
		
		if (AuthenticationHandler.logAuthSecrets()) {
			BaseLog.log("Permanent SHA1 set:" + (sessionToken != null ? sessionToken.token().toString(16) : "null" ) , true );
		}
		return key;		
	}
	
	
	// get/set methods
	
	public BigInteger a() {
		return m_a;
	}
	public void a(BigInteger a) {
		this.m_a = a;
	}
	
	public void authenticated(boolean authenticated) {
	    this.m_authenticated = authenticated;
	}
	
	public boolean authenticated() {
	   return m_authenticated;
	}

	public BigInteger b() {
		return m_b;
	}
	public void b(BigInteger b) {
		this.m_b = b;
	}
	public void completed(boolean completed) {
		this.m_completed = completed;
	}
	public boolean completed() {
		return m_completed;
	}
	public BigInteger g() {
		return m_g;
	}
	public void g(BigInteger g) {
		this.m_g = g;
	}
	public XYZSessionToken k() {
		return this.m_k;
	}
	public XYZSessionToken getSessionToken() {
		return this.m_k;
	}
	public void setSessionToken(XYZSessionToken k) {
		this.m_k = k;
	}
	/** A = g^a % n; zero until the server's parameters (n, g) have arrived. */
	public BigInteger getClientPublicA() {
		return m_a != null ? m_a : BigInteger.valueOf(0);
	}
	public void k(XYZSessionToken k) {
		this.m_k = k;
	}
	public BigInteger m2() {
		return m_m2;
	}
	public void m2(BigInteger m2) {
		this.m_m2 = m2;
	}
	public BigInteger n() {
		return m_n;
	}
	public void n(BigInteger n) {
		this.m_n = n;
	}

	public BigInteger pc() {
		return m_pc;
	}

	public void pc(BigInteger pc) {
		this.m_pc = pc;
	}

	public LoadedTokenData preferredSoftToken() {
		return m_preferredSoftToken;
	}

	public void preferredSoftToken(LoadedTokenData preferredSoftToken) {
		m_preferredSoftToken = preferredSoftToken;
	}

	public void pwdProtocol(int pwdProtocol) {
		m_pwdProtocol = pwdProtocol;
	}

	public BigInteger ra() {
		return m_ra;
	}

	public void ra(BigInteger ra) {
		this.m_ra = ra;
	}

	public int requestedOtpDelivery() {
		return m_requestedOtpDelivery;
	}

	public void requestedOtpDelivery(int requestedOtpDelivery) {
		m_requestedOtpDelivery = requestedOtpDelivery;
	}

	public BigInteger s() {
		return m_s;
	}

	public void s(BigInteger s) {
		this.m_s = s;
	}

	public void softProtocol(int softProtocol) {
		m_softProtocol = softProtocol;
	}

	public void supportsOtpAlternativeDelivery(boolean supports) {
		m_supportsOtpAlternativeDelivery = supports;
	}

	public boolean supportsOtpAlternativeDelivery() {
		return m_supportsOtpAlternativeDelivery;
	}
	
	public int tokenProtocol() {
		return m_tokenProtocol;
	}

	public void tokenProtocol(int tokenProtocol) {
		m_tokenProtocol = tokenProtocol;
	}

	public int tokenSubtype() {
		return m_tokenSubtype;
	}

	public void tokenSubtype(int tokenSuptype) {
		this.m_tokenSubtype = tokenSuptype;
	}
	
	public void tokenSubtypeSuffix(String tokenSubtypeSuffix) {
		m_tokenSubtypeSuffix = tokenSubtypeSuffix;
	} 

	public List tokensProtocolList() {
		return m_tokensProtocolList;
	}

	public void tokensProtocolList(List tokensProtocolList) {
		m_tokensProtocolList = tokensProtocolList;
	}

	public int version() {
		return m_version;
	}

	public void version(int version) {
		m_version = version;
	}
}
