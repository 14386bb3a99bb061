/*
 * Runs the client side of login authentication. It takes protocol parameters and server auth
 * messages and routes them either to one shared AuthenticationHandler or to a
 * SimpleAuthenticationHandler for each service, then sends replies out through Control. The main
 * handler is created on the first authParams(String, Map) call and kept in m_authHandler. Service
 * handlers stay in m_serviceAuthHandlerMap until their service completes. Failures from both paths
 * go through fail, which records telemetry, clears the last used token for the login name and
 * deactivates the auth timeout monitor. Subclasses supply credentials and UI hooks;
 * EMPTY_PROCESSOR is an instance whose hooks return null or fixed values, or do nothing.
 */
package login;

import com.lannelor.shared.activity.login.BaseLoginActLogic;
import com.connection.auth2.AuthTokenType;
import com.connection.auth2.AuthTokenUtilities;
import com.connection.auth2.AuthenticationHandler;
import com.connection.auth2.AuthenticationMessageSWTK;
import com.connection.auth2.AuthenticationProtocol;
import com.connection.auth2.BaseAuthProcessor;
import com.connection.auth2.BaseAuthTokenSelectProcessor;
import com.connection.auth2.BaseAuthenticationHandler;
import com.connection.auth2.BaseBingoProcessor;
import com.connection.auth2.BasePlatinumProcessor;
import com.connection.auth2.IAuthClient;
import com.connection.auth2.ITstAuthProcessor;
import com.connection.auth2.LoadedTokenData;
import com.connection.auth2.LoadedTokenDataList;
import com.connection.auth2.MobileAuthParams;
import com.connection.auth2.SimpleAuthenticationHandler;
import com.connection.auth2.Util;
import com.connection.auth2.XYZSessionToken;
import com.connection.auth2.XYZSessionTokenType;
import com.connection.connect.BaseConnectLogic;
import com.connection.connect.Connection;
import com.connection.connect.IUserCredentials;
import com.connection.util.BaseError;
import com.connection.util.BaseLog;
import com.connection.util.BaseUtils;
import com.connection.util.BigInteger;
import com.connection.util.StringTokenizer;

import control.Control;
import control.ErrorReason;
import control.LoginTelemetryManager;
import control.ServerErrorReason;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

import lang.CL;

import messages.MessageProxy;

import org.json.JSONException;
import org.json.JSONObject;

import utils.BaseDeviceInfo;
import utils.Log;
import utils.S;
import utils.StringUtils;

abstract public class LoginProcessor implements ILoginProcessor, //
		AuthenticationHandler.IAuthenticationController
{
	/**
	 * Called by AuthClient.authProgress with the percent value; empty here so a subclass can
	 * override it.
	 */
	public void loginProgress(int p)
	{
	}

	@Override
	public void fail(BaseError error)
	{
		LoginTelemetryManager.getInstance().fail(error);
		// when failed, nullify last token (if some was stored)
		IUserCredentials uc = userCredentials();
		// userCredentials can be null, as in EMPTY_PROCESSOR, so a login name is read only when
		// credentials exist; with no name, no token is cleared.
		String loginName = uc != null ? uc.loginName() : null;
		if (BaseUtils.isNotNull(loginName))
		{
			BaseLoginActLogic.clearLastUsedTokenIfNeeded(loginName);
		}

		Control.instance().connection().authTimeoutMonitor().deactivate();
	}

	@Override
	public void username(String username)
	{
	}

	/**
	 * Forwarded only once authParams(String, Map) has created the main handler; before that the
	 * call has no effect, as in resetPassword and changeDevice.
	 */
	public void logProtocolK(String hk)
	{
		if (m_authHandler != null)
		{
			m_authHandler.logProtocolK(hk);
		}
	}

	@Override
	public void server(String server)
	{
		Connection connection = Control.instance().connection();
		// With no connection yet, the server name is dropped.
		if(connection != null) { connection.serverName(server); }
	}
	
	public void resetPassword()
	{
		if (m_authHandler != null)
			m_authHandler.resetPassword();
	}
	
	public void changeDevice()
	{
		if (m_authHandler != null)
		{
			// A device change is done by asking the main handler to select the second factor
			// again.
			m_authHandler.selectSecondFactor();
		}
	}
	
	/**
	 * Starts the main authentication. It notifies the timeout monitor and the connect logic,
	 * creates the shared handler if needed, then passes the protocol name, its parameters and the
	 * token-name map to the handler.
	 */
	public void authParams(String connectionProtocolParams1, Map isUserProt0)
	{
		Connection connection = Control.instance().connection();
		connection.authTimeoutMonitor().authParams();
		BaseConnectLogic.instance().onNSAuthorizationStart();
		if(m_authHandler == null)
		{
			// Created once and reused, so a later authParams call keeps working on the same
			// handler instance.
			m_authHandler = new AuthenticationHandler(this, true, BaseLog.instance());
		}
		
		StringTokenizer stringTokenizer = new StringTokenizer(connectionProtocolParams1, ";");
		
		String protocolName = stringTokenizer.nextToken();	
		// The handler receives "a;b" for "proto;a;b", and an empty string when there are no parameters.
		int paramsSeparator = connectionProtocolParams1.indexOf(';');
		String protocolParams = paramsSeparator < 0 ? "" : connectionProtocolParams1.substring(paramsSeparator + 1); // protocol parameters
		
		// The shared default map is copied before the caller's names are merged in. Caller entries
		// override defaults for this call only and never change the static map.
		Map<String,String> authTokenNames = new HashMap(getOrCreateAuthTokenNamesMap());
		if(!BaseUtils.isNull(isUserProt0))
		{
			authTokenNames.putAll(isUserProt0);
		}
		
		LoginTelemetryManager.getInstance().xyzStart();
		
		m_authHandler.processProtocolParams(protocolName, protocolParams, authTokenNames);
	}

	public void updateSessionTokenIfNeeded()
	{
		// Only logins for which isSimulatedTradingLoginWithLiveUser holds are processed; all
		// others return here.
		if (!UserCredentials.isSimulatedTradingLoginWithLiveUser(userCredentials()))
		{
			return;
		}
		XYZSessionToken currenttokenType = AuthenticationHandler.k();
		// A held token gets the sh1 conversion with pstTokenSuffix unless it is already converted,
		// is a TST token or isKtoken is true.
		if(currenttokenType != null && !currenttokenType.isSh1Converted() && !currenttokenType.tokenType().isTstToken() && !currenttokenType.isKtoken())
		{
			XYZSessionToken readOnlyToken = null;
			try
			{
				readOnlyToken = currenttokenType.applysh1ConversionIfNeeded(AuthTokenUtilities.pstTokenSuffix());
				// The tokens are logged only when logAuthSecrets allows it, and even then only
				// through logToken.
				if (AuthenticationHandler.logAuthSecrets())
				{
					BigInteger newReadOnlyToken = readOnlyToken == null ? null : readOnlyToken.token();
					S.log(String.format("mapProdToPaper-%s: changing to read-only token: originalToken=%s newReadOnlyToken=%s",
									"AuthenticationProtocol",
									XYZSessionToken.logToken(currenttokenType.token()),
									XYZSessionToken.logToken(newReadOnlyToken)), true);
				}
			}
			catch (Throwable e)
			{
				BaseLog.err("Failed to regenerate sesion token for live user with paper login", e);
			}
			// If the conversion throws, readOnlyToken is still null and that null is what gets
			// passed to AuthenticationHandler.k.
			AuthenticationHandler.k(readOnlyToken);
		} else if(currenttokenType != null)
		{
			// Reached when a token exists but one of the skip conditions holds; with no token
			// nothing is done.
			BaseLog.log("LoginProcessor->Skipped SH1-hashing for"+currenttokenType, true);
		}
	}
	
	@Override
	public void authMessage(byte[] msg, MobileAuthParams.XYZAuthMessageType type)
	{	
		try
		{
			// A null message is only logged; no failure is raised.
			if (msg == null)
			{
				S.err("authMessage is null");
			}
			else
			{
				// Messages whose type reports missingHeaderAndTotalMsgLength go through the
				// two-argument extendForAuthHandler with 2. Others use the one-argument form. The
				// handler then gets the full extended array and its length.
				if(type.missingHeaderAndTotalMsgLength())//othertwise server's xyz includes header and total msg length
				{
					msg =   Util.extendForAuthHandler(msg, 2);
				}else{
					msg = 	Util.extendForAuthHandler(msg);
				}
				m_authHandler.processProtocolData(msg, msg.length);
			}
		}
		catch (Exception e)
		{
			// Any processing exception is sent both to fail, for the shared cleanup, and to the
			// subclass through authError, with the localized auth error text plus the error
			// details.
			final String errorText    = CL.get(CL.AUTH_ERROR) + " " + Log.errorDetails(e);
			S.err("auth error: " + e, e);
			fail(new ErrorReason(errorText, "auth:internal error"));
			authError(errorText);
		}
	}
	
	
	
	@Override
	public void authParams(String authParams, Map tokenNames, String service, Integer sessionId)
	{	
		// Telemetry records the config for every call. A null service means the main session; a
		// named service gets its own SimpleAuthenticationHandler.
		LoginTelemetryManager.getInstance().authConfig(authParams);
		if (BaseUtils.isNull(service))
		{
			authParams(authParams, tokenNames);
			return;
		}

		simpleAuthParams(authParams, tokenNames, service, sessionId);
	}

	public void simpleAuthParams(String authParams, Map tokenNames, String service, Integer sessionId)
	{
		SimpleAuthenticationHandler handler = getFarmAuthHandler(service, sessionId);
		// The caller's token-name map is used as given, with the defaults only when it is null.
		// Unlike the main path, no merge is done.
		handler.processAuthParams(authParams, BaseUtils.isNull(tokenNames) ? getOrCreateAuthTokenNamesMap() : tokenNames);
	}
	
	@Override
	public void simpleAuthMessage(String service, byte[] authData, Integer sessionId, String protocolName)
	{
		SimpleAuthenticationHandler authHandler = getFarmAuthHandler(service, sessionId);
		// Data for a service is always matched against the default token-name map.
		authHandler.processData(authData, protocolName, getOrCreateAuthTokenNamesMap());
	}

	/**
	 * Returns the handler for a service, creating one when none is stored or the stored one has
	 * another session id. Example: "svc" is held with session 5 and a call comes with 6; a new
	 * handler is built and replaces the old one in the map.
	 */
	public final SimpleAuthenticationHandler getFarmAuthHandler(final String service, final Integer sessionId)
	{
		SimpleAuthenticationHandler handler = (SimpleAuthenticationHandler) m_serviceAuthHandlerMap.get(service);
		// a handler left from another session of the same service is dropped and created anew
		if (handler != null)
		{
			if(!BaseUtils.equals(sessionId, handler.sessionId()))
			{
				handler = null;
			}
		}
		if (handler == null)
		{
			// The controller maps handler callbacks onto this processor. Errors, wrong passwords
			// and SSL requests end in fail. Outgoing data goes through Control, tagged "c" for
			// challenge answers and "xyz" for auth messages, together with the service and session
			// id.
			handler = new SimpleAuthenticationHandler(new SimpleAuthenticationHandler.ISimpleAuthenticationController()
			{
				
				@Override
				public void wrongPassword()
				{
					fail(new ErrorReason("Unable login no service '"+service+"' - wrong password"));
				}
				@Override
				public IUserCredentials userCredentials()
				{
					return LoginProcessor.this.userCredentials();
				}
				
				@Override
				public void sendChallengeAnswer(byte[] challengeAnswer)
				{
					Control.instance().onSimpleAuthMessage(service, challengeAnswer, "c", sessionId);
				}

				@Override
				public void sendAuthMessage(final byte[] message)
				{
					Control.instance().onSimpleAuthMessage(service, message, "xyz", sessionId);
				}

				@Override
				public void error(AuthenticationProtocol.AuthenticationErrorCode errorCode)
				{
					fail(ErrorReason.findReason(errorCode));
				}

				@Override
				public void error(BaseError error)
				{
					fail(error);
				}
				
				@Override
				public void reconnectUsingSsl()
				{
					fail(ServerErrorReason.NSE_USER_REQUIRES_SSL);
				}

				@Override
				public AuthTokenType tokenType()
				{
					return LoginProcessor.this.tokenType();
				}
				

				@Override
				public MobileAuthParams authParams()
				{
					return LoginProcessor.this.authParams();
				}

				@Override
				public void onAuthenticationCompleted()
				{
					if (S.extLogEnabled())
					{
						S.log(StringUtils.concatAll("AuthenticationCompleted for service: ", service));
					}
					// The service is removed before the count is read, so addService receives the
					// number of services still pending without this one.
					m_serviceAuthHandlerMap.remove(service);
					Control.instance().addService(service, m_serviceAuthHandlerMap.size());
				}
			}, sessionId, BaseDeviceInfo.instance().hardwareInfo());

			// put replaces any handler from an older session of the same service; the size
			// reported to serviceRequested includes the new entry.
			m_serviceAuthHandlerMap.put(service, handler);
			Control.instance().serviceRequested(service, m_serviceAuthHandlerMap.size());
		}
		return handler;
	}
	
	/**
	 * A preferred soft token decides between PERMANENT and TST. Otherwise a session token held by
	 * AuthenticationHandler.k() means SOFT, and none means PWD. Requires non-null credentials;
	 * EMPTY_PROCESSOR overrides this method.
	 */
	public AuthTokenType tokenType()
	{

		AuthTokenType tokenType = null;
		LoadedTokenData preferredSoft = userCredentials().prefferedSoftToken();
		if (preferredSoft != null)
		{
			XYZSessionTokenType authType = preferredSoft.tokenType();
			if (authType.isPermanentToken())
			{
				tokenType = AuthTokenType.PERMANENT;
			}
			else if (authType.isTstToken())
			{
				tokenType = AuthTokenType.TST;
			}
			// A preferred token that is neither permanent nor TST is logged and falls through to
			// the SOFT or PWD choice.
			if (tokenType == null)
			{
				S.err("Unknown token type! Will fallback to pwd/soft" + authType);
			}
		}
		if (tokenType == null)
		{
			if (AuthenticationHandler.k() != null)
			{
				tokenType = AuthTokenType.SOFT;
			}
			else
			{
				tokenType = AuthTokenType.PWD;
			}
		}
		return tokenType;

	}

	@Override
	public void onAuthenticationCompleted()
	{
		// Pairs with the xyzStart call made in authParams.
		LoginTelemetryManager.getInstance().xyzEnd();
		Control.instance().connection().authTimeoutMonitor().deactivateUnsolicited();

	}
	
	
	@Override
	public void sendMessage(byte[] msg)
	{
		// Without stored auth params, a default MobileAuthParams is used for the capability check
		// and the framing.
		MobileAuthParams authParams1 = m_authParams;
		if(authParams1 == null)
		{
			authParams1 = new MobileAuthParams();
		}
		MobileAuthParams.XYZAuthMessageType type = MobileAuthParams.XYZAuthMessageType.PLAIN_BYTES;
		// When the server lacks container support with proper body length, the message is encoded,
		// trimmed and sent as KSMAG_ENCODED; otherwise the raw bytes go as PLAIN_BYTES.
		if(!authParams1.serverSupportsXyzContainerAndProperAuthBodyLength())
		{
			type = MobileAuthParams.XYZAuthMessageType.KSMAG_ENCODED;
			msg =  LoginMessage.trimForClientServer(AuthenticationHandler.encodeMessage(msg));
		}
		Control.instance().onAuthMessage(authParams1.serverAuthParams(msg, type));
	}

	
	@Override
	public void onAuthMessage()
	{

	}

	/**
	 * Adapts IAuthClient callbacks to this processor: progress goes to loginProgress, errors to
	 * fail, and wrong-password and SSL requests to the subclass hooks.
	 */
	public class AuthClient implements IAuthClient
	{
		@Override
		public void startAuthentication()
		{
		}

		@Override
		public void authProgress(int percent)
		{
			loginProgress(percent);
		}

		@Override
		public void error(String msg)
		{
			// The text is wrapped in ErrorReason and goes through the BaseError overload, so it
			// also ends in fail.
			error(new ErrorReason(msg));
		}

		@Override
		public void error(BaseError error)
		{
			fail(error);
		}
		
		@Override
		public void error(AuthenticationProtocol.AuthenticationErrorCode errorCode)
		{
			fail(ErrorReason.findReason(errorCode));
		}
		
		@Override
		public void wrongPassword()
		{
			// Passes m_authParams, which is null if no params were ever set.
			LoginProcessor.this.wrongPassword(LoginProcessor.this.authParams());
		}

		@Override
		public void reconnectUsingSsl()
		{
			LoginProcessor.this.reconnectUsingSsl();
		}

		
		@Override
		public void clear()
		{
		}
	}
	
	/**
	 * Null input gives null; otherwise each JSON key maps to its string value, e.g. {"3":"A"}
	 * gives 3→A. On a JSONException the error is logged and the map built up to that point is
	 * returned, possibly empty.
	 */
	public static Map parseAuthTokenNamesFromJson(String jsonMap)
	{
		if (BaseUtils.isNull(jsonMap))
		{
			return null;
		}
		Map<String,String> map = new HashMap<>();
		try
		{
			JSONObject obj = new JSONObject(jsonMap);
			Iterator<String> keys = obj.keys();
			String key; 
			while(keys.hasNext())
			{
				key = keys.next();
				map.put(key, obj.getString(key));
			}
		}
		catch (JSONException e)
		{
			S.err("parseAuthTokenNamesFromJson", e);
		}
		return map;
	}
	
	
	/**
	 * Filled on first use and then cached, so the labels keep the language and white-label setting
	 * in force at that first call. authParams copies this shared instance before adding entries to
	 * it.
	 */
	public static  Map getOrCreateAuthTokenNamesMap() {
		if(s_2ndAuthTokenNames == null)
		{
			s_2ndAuthTokenNames = new HashMap();
			s_2ndAuthTokenNames.put("3", CL.get(CL.IB_TOKEN_PROTOCOL_NAME_3));
			s_2ndAuthTokenNames.put("4", CL.get(CL.IB_TOKEN_PROTOCOL_NAME_4));
			s_2ndAuthTokenNames.put("4.1", CL.get(CL.IB_TOKEN_PROTOCOL_NAME_4_1));
			s_2ndAuthTokenNames.put("4.2", CL.get(CL.IB_TOKEN_PROTOCOL_NAME_4_2));
			s_2ndAuthTokenNames.put("5", CL.get(CL.IB_TOKEN_PROTOCOL_NAME_5));
			s_2ndAuthTokenNames.put("5.1", CL.get(CL.IB_TOKEN_PROTOCOL_NAME_5_1));
			s_2ndAuthTokenNames.put("5.2a", CL.get(Control.whiteLabeled() ? CL.IB_TOKEN_PROTOCOL_NAME_5_2a_WHITE_LABEL : CL.IB_TOKEN_PROTOCOL_NAME_5_2a));
			s_2ndAuthTokenNames.put("5.2i", CL.get(Control.whiteLabeled() ? CL.IB_TOKEN_PROTOCOL_NAME_5_2i_WHITE_LABEL : CL.IB_TOKEN_PROTOCOL_NAME_5_2i));
			s_2ndAuthTokenNames.put("6", CL.get(CL.IB_TOKEN_PROTOCOL_NAME_6));
		}
		return s_2ndAuthTokenNames;
	}
	/**
	 * Public, so assigning it directly replaces what getOrCreateAuthTokenNamesMap returns from
	 * then on.
	 */
	public static Map s_2ndAuthTokenNames;
	
	
	
	public AuthenticationHandler m_authHandler;
	/**
	 * Stays null until authParams(MobileAuthParams) sets it; sendMessage then falls back to a
	 * default instance.
	 */
	public MobileAuthParams m_authParams;
	@Override
	public MobileAuthParams authParams()
	{
		return m_authParams;
	}
	public void authParams(MobileAuthParams authParams)
	{
		m_authParams = authParams;
	}

	/**
	 * Maps a service name to its SimpleAuthenticationHandler while that service is still
	 * authenticating. A Hashtable rejects null keys, so the service name must be non-null on this
	 * path.
	 */
	public final Hashtable m_serviceAuthHandlerMap = new Hashtable();
	public final IAuthClient m_authClient = new AuthClient();

	@Override
	public IAuthClient client()
	{
		return m_authClient;
	}
	
	/**
	 * Returns null credentials and device id, tokenType NULL, refuses reconnects and allows
	 * competition. Because credentials are null, fail clears no stored token.
	 */
	public static final LoginProcessor EMPTY_PROCESSOR = new LoginProcessor()
	{
		@Override
		public UserCredentials userCredentials()
		{
			return null;
		}

		@Override
		public String deviceID()
		{
			return null;
		}

		@Override
		public AuthTokenType tokenType()
		{
			return AuthTokenType.NULL;
		}

		@Override
		public LoadedTokenDataList allAvailableTokens()
		{
			return null;
		}

		@Override
		public void onLogin(ILoginContext loginContext)
		{
		}

		@Override
		public void passwordExpiry(long daysLeft)
		{
		}

		@Override
		public void reconnectUsingSsl()
		{
		}

		@Override
		public void onCompetition(String authParams)
		{
		}

		@Override
		public void showBingoDialog(BaseBingoProcessor processor)
		{
		}

		@Override
		public boolean allowReconnect()
		{
			return false;
		}

		@Override
		public boolean allowCompetition()
		{
			return true;
		}

		@Override
		public void redirect(String authParams)
		{
		}

		@Override
		public void wrongPassword(MobileAuthParams to)
		{
		}

		@Override
		public void onAccountsUpdate(MessageProxy msg)
		{
		}

		@Override
		public void receivedSMSPassthru()
		{
		}

		@Override
		public void changeDevice()
		{
		}

		@Override
		public void migrateFromStToTst(ITstAuthProcessor processor)
		{
		}

		@Override
		public void onAuthStarted(BaseAuthenticationHandler.AuthConfig config)
		{
		}

		@Override
		public void authCompleted()
		{
		}

		@Override
		public void showPlatinumDialog(BasePlatinumProcessor processor)
		{
		}

		@Override
		public void showMobileAuthenticatorDialog(BaseAuthProcessor processor, AuthenticationMessageSWTK.SwtkConfig swtkConfig)
		{
		}
		
		@Override
		public void showTemporaryDialog(BaseAuthProcessor processor)
		{
		}
		
		@Override
		public void showSelectAuthTokenDialog(BaseAuthTokenSelectProcessor processor)
		{
		}
		
		@Override
		public void authError(String message)
		{
		}
	};
}
