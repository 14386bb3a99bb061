package AlvoVik;

import android.text.TextUtils;

import java.net.MalformedURLException;
import java.net.URL;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Map;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** 
* Entry point of the IBKey SDK.
* Wraps the IBKey web service operations such as activation, passcode generation, recovery,
* debit card, direct debit and check scan features.
*/
public final class IBKey 
{
	public static boolean devLogs = false; //used to enable Key dev logs for this SDK session
	
	public IPlatformAccessor theAccessor;
	
	public Preferences thePreferences; //for saving and fetching key data
	public FileUtils theFileUtils; // our file access utilities
	
	// Cached device data for core functions.
    public String uuid;
    public String os;
    public String carrierName;
    public String countryCode;
    public String appVersion;
    public boolean jailbroken = false;
    public int storageType;

    public String mgmtUrl;
    public String authUrl;
    public String recoveryAuthUrl;
    public String seamlessURL;
	
    //Server environment used for the requests.
	public ServerEnvironment serverEnvironment;

    public IBKeyActivate 			ibkeyActivate = null;
    public IBKeyAdduser 			ibkeyAdduser = null;
    public IBKeyActivateQR 			ibkeyActivateQR = null; //Activate with QR Code handler
    public IBKeyAdduserQR 			ibkeyAdduserQR = null; //Adduser with QR Code handler
    
    public IBKeyCore 				ibKeyCore = null; // Core SDK functions
    public IBKeyCustVerify 			ibKeyCustVerify = null;
    public IBKeyDataDelivery 		ibKeyDataDelivery = null;
    public IBKeyDebitCard 			ibKeyDebitCard = null;
    public IBKeyPinChange 			ibKeyPinChange = null;
    public IBKeyRecovery 			ibKeyRecovery = null;
    public IBKeyReporting 			ibKeyReporting = null;
    public IBKeySeamless 			ibKeySeamless = null;
    public IBKeyDirectDebits 		ibKeyDirectDebits = null;
    public IBKeyCheckScan 			ibKeyCheckScan = null;
    public boolean integrationModeSeamless;
    
    public String encryptedUsername;

	/** 
    * Constructor for the IBKey object.
    * @param serverEnvironment - server environment used for the requests
    * @param iPA - The object that implements IPlatformAccessor for this particular SDK implementation
    */
    public IBKey(ServerEnvironment serverEnvironment, IPlatformAccessor iPA) 
    {
    	// Preferences and FileUtils are initialized before any child object is built, because each
    	// child receives this instance. Device data is read once here and cached for the whole
    	// session.
    	this.serverEnvironment = serverEnvironment;
                
    	thePreferences = new Preferences();
    	thePreferences.initialize(iPA);
    	
    	theFileUtils = new FileUtils();
    	theFileUtils.initialize(iPA);
        
        theAccessor = iPA;
        uuid = theAccessor.getUUID();
		
		os = theAccessor.getPhoneOS();
		carrierName = theAccessor.getCarrierName();
		countryCode = theAccessor.getCountryCode();
		appVersion = theAccessor.getAppVersion();
		
		jailbroken = iPA.isAppJailbroken();
		
		storageType = iPA.getEncryptionStorageType();
		
		//Initialize the 'children' objects that give access to iBKey methods
    	ibKeyCore = new IBKeyCore(this);
    	ibKeyCustVerify = new IBKeyCustVerify(this);
    	ibKeyDataDelivery = new IBKeyDataDelivery(this);
    	ibKeyDebitCard = new IBKeyDebitCard(this);
    	ibKeyPinChange = new IBKeyPinChange(this);
    	ibKeyRecovery = new IBKeyRecovery(this);
    	ibKeyReporting = new IBKeyReporting(this);
    	ibKeySeamless = new IBKeySeamless(this);
    	ibKeyDirectDebits = new IBKeyDirectDebits(this);
    }
    
	/**
	 * @param _logApiData Extended logging.
	 * @param _bc	IBaseCallback 
	 */
    public void updateAllowedFeatures(boolean _logApiData,
    			IBaseCallback _bc) 
    {
        if(_logApiData)
			theAccessor.onLog("IBKey AllowedFeatures", 1, "updateAllowedFeatures() is called");
        
        try{
        	//Check if uuid changed and / or network is not available
			if (IBKeyCore.uuidStatus(_logApiData, uuid, theAccessor, this, thePreferences,_bc) &&
					IBKeyCore.networkStatus(theAccessor, _bc)) {
				IBKeyCore.runInitRequest(_logApiData, "ALLOWED_FEATURES_FETCH", 
					theAccessor, new IBKeyHTTPClient(), this, _bc);
			}
        }
        catch (JSONException e)
        {
            theAccessor.onLogError("IBKey AllowedFeatures", "Exception happened during updateAllowedFeatures()", e);
            _bc.fail(KeyCallbackError.ERROR);
        }	
    }
    
	public void activationStart(boolean _logApiData, String _username, String _phoneNumber,
			final StartKeyCallback _callback)
	{
		//START
		theAccessor.onLog("IBKey", 2, "Activation start");

		ibkeyActivate = new IBKeyActivate(this);
		// The username is kept only in encrypted form between steps. The later second-factor and
		// finish calls decrypt it, so each flow must start with one of the methods that set
		// encryptedUsername.
		encryptedUsername = theAccessor.encrypt(_username);
		ibkeyActivate.initialize(_logApiData, devLogs, _username, _phoneNumber, serverEnvironment, theAccessor, _callback);

	}
	
	public void activateSecondFactorChosen(boolean _logApiData, SecondFactorType _type, 
			final StartKeyCallback _callback)
	{
		//2 FA CHOSEN
		theAccessor.onLog("IBKey", 2, "secondFactorChosen() start");

		String username = theAccessor.decrypt(encryptedUsername);

		ibkeyActivate.secondFactorChosen(_logApiData, devLogs, username, _type, theAccessor, _callback);
	}
	
	public void secondFactorChosen(boolean _logApiData, SecondFactorType _type, 
			final StartKeyCallback _callback)
	{
		// The stored activation flag decides which flow to use. With no activated key, the call
		// goes to initial activation and needs ibkeyActivate from activationStart. Otherwise it
		// goes to the add-user flow and needs ibkeyAdduser from addAdditionalUser. If the matching
		// start call has not run, that object is null.
		if (!isAppActivatedLite(_logApiData, theAccessor))
		{
			//2 FA CHOSEN (initial activation)
			activateSecondFactorChosen(_logApiData, _type, _callback);
		}
		else
		{
			//2 FA CHOSEN (adding new user)
			additionalUserSecondFactorChosen(_logApiData, _type, _callback);
		}				
	}
	
	//Overloaded method with type
	public void secondFactor(boolean _logApiData, String _token, SecondFactorType _type, 
			final SFKeyCallback _callback)
	{
		if (!isAppActivatedLite(_logApiData, theAccessor))
		{
			//2 FA (initial activation)
			activateSecondFactor(_logApiData, _token, _type, _callback);
		}
		else
		{
			//2 FA (adding new user)
			additionalUserSecondFactor(_logApiData, _token, _type, new BasicCallback() {
				@Override
	            public void success() { ibkeyAdduser.getCellPhoneData(_logApiData, _callback, theAccessor); }
				
				@Override
	            public void fail(KeyCallbackError err) { _callback.fail(err); }
			});
		}
	}
	
	public void secondFactor(boolean _logApiData, String _token,
			final SFKeyCallback _callback)
	{
		if (!isAppActivatedLite(_logApiData, theAccessor))
		{
			//2 FA (initial activation)
			activateSecondFactor(_logApiData, _token, _callback);
		}
		else
		{
			//2 FA (adding new user)
			additionalUserSecondFactor(_logApiData, _token, new BasicCallback() {
				@Override
	            public void success() { ibkeyAdduser.getCellPhoneData(_logApiData, _callback, theAccessor); }
				
				@Override
	            public void fail(KeyCallbackError err) { _callback.fail(err); }
			});
		}						
	}
	
	public void activateSecondFactor(boolean _logApiData, String _token, SecondFactorType _type, 
			final SFKeyCallback _callback)
	{
		//2 FA (initial activation)
		theAccessor.onLog("IBKey", 2, "secondFactor() start with " + _type.toString());

		String username = theAccessor.decrypt(encryptedUsername);

		ibkeyActivate.secondFactor(_logApiData, devLogs, username, _token, _type, false, theAccessor, _callback);
	}
	
	public void activateSecondFactor(boolean _logApiData, String _token, 
			final SFKeyCallback _callback)
	{
		//2 FA (initial activation)
		theAccessor.onLog("IBKey", 2, "secondFactor() start");

		String username = theAccessor.decrypt(encryptedUsername);

		ibkeyActivate.secondFactor(_logApiData, devLogs, username, _token, false, theAccessor, _callback);
	}
	
	public void activateSendCellPhoneData(boolean _logApiData, String _countryCode,
			PhoneType _phoneType, String _phoneNumber, final PhoneSetCallback _callback)
	{
		//SEND CELL PHONE DATA (initial activation)
		theAccessor.onLog("IBKey", 2, "sendCellPhoneData() start");

		ibkeyActivate.sendCellPhoneData(_logApiData, _countryCode, _phoneType, _phoneNumber, theAccessor, _callback);
	}
	
	public void sendCellPhoneData(boolean _logApiData, String _countryCode,
			PhoneType _phoneType, String _phoneNumber, final PhoneSetCallback _callback)
	{
		if (!isAppActivatedLite(_logApiData, theAccessor))
		{
			//SEND CELL PHONE DATA (initial activation)
			activateSendCellPhoneData(_logApiData, _countryCode, _phoneType, _phoneNumber, _callback);
		}
		else
		{
			//SEND CELL PHONE DATA (adding new user)
			ibkeyAdduser.sendCellPhoneData(_logApiData, _countryCode, _phoneType, _phoneNumber, theAccessor, _callback);
		}						
	}
	
	public void activateFinish(boolean _logApiData, String _pinConfirm, String _pin, final BasicCallback _callback)
	{	
		//FINISH (initial activation)
		theAccessor.onLog("IBKey", 2, "activateFinish() start");

		ibkeyActivate.checkUUID(_logApiData, _pin, uuid, _pinConfirm, theAccessor, _callback);
	}
	
	public void activateFinishWithSMS(boolean _logApiData, String _smsCode,
			final String inputPin, final BasicCallback _callback)
	{		
		//FINISH (SMS) (initial activation)
		theAccessor.onLog("IBKey", 2, "activateFinishWithSMS() start");

		String username = theAccessor.decrypt(encryptedUsername);

		// The final flag true marks the SMS-finish form of secondFactor. The UUID check, and so
		// the PIN, runs only after the SMS code succeeds.
		ibkeyActivate.secondFactor(_logApiData, devLogs, username, _smsCode, SecondFactorType.SMS, 
				true, theAccessor, new SFKeyCallback() {
			@Override
            public void success(ArrayList list) { ibkeyActivate.checkUUID(_logApiData, inputPin, uuid, null, theAccessor, _callback); }
			
			@Override
            public void fail(KeyCallbackError err) { _callback.fail(err); }
		});
	}
	
	public void activateWithQRCode(boolean _logApiData, String _sessionId, String _password, final BasicCallback _callback)
	{
		//START (initial activation)
		theAccessor.onLog("IBKey", 2, "Activation with QR Code start");

		ibkeyActivateQR = new IBKeyActivateQR(this);
		ibkeyActivateQR.activateWithQRCode(_logApiData, _sessionId, _password, uuid, serverEnvironment, theAccessor, _callback);
	}
    
	@SuppressWarnings("deprecation")
	public void generate(boolean _logApiData, boolean _generatePasscodeFromNetworkTime, String _password, 
		String _pin, final String _utag, final IIBKeyGeneratePasscodeCallback _callback)
    {
		theAccessor.onLog("IBKey", 2, "generate() start");

    	ibKeyCore.generate(_logApiData, _generatePasscodeFromNetworkTime, _password, _pin, _utag, uuid,
    			theAccessor, thePreferences, theFileUtils, _callback);
    }

    /** 
    * challenge verification method for application (or server) sided challenge codes
    * 
    * @param  _logApiData - should be turned true, if API data should be logged
    * @param  _serverChallenge - server challenge to be verified
    * @param  _deviceChallenge - device challenge to be verified
    * @return true if the challenge is verified
    */
	public boolean verifyChallenge(boolean _logApiData, String _serverChallenge, String _deviceChallenge)
	{
		return ibKeyCore.verifyChallenge(_logApiData, _serverChallenge, _deviceChallenge, uuid, theAccessor);
	}

	public void addAdditionalUser(boolean _logApiData, String _username, String _phoneNumber,
			final StartKeyCallback _callback)
	{
		//START (adding new user)
		theAccessor.onLog("IBKey", 2, "addAdditionalUser() start");

		ibkeyAdduser = new IBKeyAdduser(this);
		encryptedUsername = theAccessor.encrypt(_username);
		ibkeyAdduser.initializeWithPhoneNumber(_logApiData, devLogs, _username, _phoneNumber, serverEnvironment, theAccessor, true, _callback);

	}
	
	public void additionalUserSecondFactorChosen(boolean _logApiData, SecondFactorType _type,
			final StartKeyCallback _callback)
	{
		//2 FA CHOSEN (adding new user)
		theAccessor.onLog("IBKey", 2, "additionalUserSecondFactorChosen() start");

		String username = theAccessor.decrypt(encryptedUsername);

		ibkeyAdduser.secondFactorChosen(_logApiData, devLogs, username, _type, theAccessor, _callback);
	}
	
	//Overloaded method with type
	public void additionalUserSecondFactor(boolean _logApiData, String _token, SecondFactorType _type, 
			final BasicCallback _callback)
	{
		//2 FA (adding new user)
		theAccessor.onLog("IBKey", 2, "additionalUserSecondFactor() start with " + _type.toString());

		String username = theAccessor.decrypt(encryptedUsername);

		ibkeyAdduser.secondFactor(_logApiData, devLogs, username, _token, _type, false, theAccessor, _callback);
	}
	
	public void additionalUserSecondFactor(boolean _logApiData, String _token, 
			final BasicCallback _callback)
	{
		//2 FA (adding new user)
		theAccessor.onLog("IBKey", 2, "additionalUserSecondFactor() start");

		String username = theAccessor.decrypt(encryptedUsername);
		
		ibkeyAdduser.secondFactor(_logApiData, devLogs, username, _token, false, theAccessor, _callback);
	}
	
	public void additionalUserFinish(boolean _logApiData, String _pinConfirm, String _pin,
			final BasicCallback _callback)
	{
		//FINISH (adding new user)
		ibkeyAdduser.validate(_logApiData, _pin, uuid, _pinConfirm, theAccessor, _callback);
	}
	
	public void additionalUserFinishWithSMS(boolean _logApiData, String _smsCode, String _pin,
			final BasicCallback _callback)
	{
		//FINISH (SMS) (adding new user)
		theAccessor.onLog("IBKey", 2, "additionalUserFinishWithSMS() start");

		String username = theAccessor.decrypt(encryptedUsername);
		
		final String inputPin = _pin;
		// Same order as activateFinishWithSMS: validate the SMS code first, then run checkUUID
		// with the PIN. A failure at the first step reaches the caller and checkUUID is never run.
		ibkeyAdduser.secondFactor(_logApiData, devLogs, username, _smsCode, SecondFactorType.SMS, 
				true, theAccessor, new BasicCallback() {
			@Override
            public void success() { ibkeyAdduser.checkUUID(_logApiData, uuid, inputPin, theAccessor, _callback); }
			
			@Override
            public void fail(KeyCallbackError err) { _callback.fail(err); }
		});
	}
	
	// Adduser with QR Code
	public void additionalUserWithQRCode(boolean _logApiData, String _sessionId, String _password, final BasicCallback _callback)
	{
		//START (adding new user)
		theAccessor.onLog("IBKey", 2, "Adduser with QR Code start");

		ibkeyAdduserQR = new IBKeyAdduserQR(this);
		ibkeyAdduserQR.activateWithQRCode(_logApiData, _sessionId, _password, uuid, serverEnvironment, theAccessor, _callback);
	}
	
	public void changePIN(boolean inputApiData, String username, String currPin, String newPin, String config01, BasicBinaryCallback bbc)
	{
		theAccessor.onLog("IBKey",2,"changePIN() start");

		encryptedUsername = theAccessor.encrypt(username);

		ibKeyPinChange.checkUUIDPINChange(inputApiData, devLogs, username, currPin, newPin, uuid, config01, theAccessor, theFileUtils, bbc);
	}

    /** 
    * CustVerify method
    * 
    * @param  _inputApiData - should be turned true, if API data should be logged
    * @param  pin - PIN for the operation
    * @param  opType - operation type for the operation
    * @param  trineOfData - trine of data for the operation
    * @param  password - optional operation password
    */
    public void custVerify(boolean _inputApiData, String pin, String opType, String trineOfData, String password, 
			BasicBinaryCallback bbc)
    {
        theAccessor.onLog("IBKey", 2, "custVerify() start");
        
        ibKeyCustVerify.custVerify(_inputApiData, devLogs, pin, uuid, opType, trineOfData, password, bbc);
    }
	
	public void preAuthorizeDebitCardTransaction(boolean _inputApiData,
			String merchantName, String amount, String totalAmount,
			PaymentType pT, String paymentDetails, String pin,
			DebitCardAuthCallback dCAC) {
		theAccessor.onLog("IBKey", 2,
				"preAuthorizeDebitCardTransaction() start");
		// A null or empty PIN fails here with NO_INPUT_PIN, before any request is made.
		if (pin == null || pin.isEmpty()) {
			theAccessor.onLog("IBKey", 4, "PIN is empty or null.");
			dCAC.fail(KeyCallbackError.NO_INPUT_PIN);
			return;
		}
		ibKeyDebitCard.preAuthorizeDebitCardTransaction(_inputApiData,
				devLogs, merchantName, amount, totalAmount, pT, paymentDetails,
				pin, uuid, dCAC);
	}
	
	public void debitCardLockOrUnlock(boolean _inputApiData, String _debitCardId,
			String _merchantId, boolean _enableDebitCard, BasicBinaryCallback bbc) 
	{
		theAccessor.onLog("IBKey", 2,
				"debitCardLockOrUnlock() start");

		// A missing card id is reported with NO_INPUT_PIN and a PIN log message.
		if (_debitCardId == null || _debitCardId.isEmpty()) {
			theAccessor.onLog("IBKey", 4, "PIN is empty or null.");
			bbc.fail(KeyCallbackError.NO_INPUT_PIN);
			return;
		}
		ibKeyDebitCard.debitCardLockOrUnlock(_inputApiData, _debitCardId, uuid,
				_merchantId, _enableDebitCard, bbc);
	}
	
	//Seamless
	public void startSeamless(boolean _logApiData, String _username, Date _setupDate,
			StartSeamlessCallback _callback) 
	{
		theAccessor.onLog("IBKey", 2, "startSeamless() start");

		ibKeySeamless.startSeamless(_logApiData, _username, _setupDate, uuid, _callback);
	}
	
	public void finishSeamlessOutsideSource(boolean _logApiData,String _seamlessCode,
			BasicBinaryCallback _callback)
	{				
		theAccessor.onLog("IBKey", 2, "finishSeamlessOutsideSource() start");
		
		ibKeySeamless.finishSeamlessOutsideSource(_logApiData, _seamlessCode, _callback);
	}

	public void checkRecoveryEligibility(boolean inputApiData, RecoveryEligibilityCallback callback)
	{
		theAccessor.onLog("IBKey", 2, "checkRecoveryEligibility() start");

		ibKeyRecovery.checkRecoveryEligibility(inputApiData, uuid, callback);
	}
	
	public void startRecovery(boolean _logApiData, String _username, String _phoneNumber, 
			BasicBinaryCallback _callback)
	{		
		theAccessor.onLog("IBKey", 2, "startRecovery() start");

		encryptedUsername = theAccessor.encrypt(_username);
		
		ibKeyRecovery.recoveryInitialize(_logApiData, devLogs, _username, _phoneNumber, uuid, serverEnvironment,
				theAccessor, thePreferences, theFileUtils, _callback);
	}
	
	public void finishRecovery(boolean _logApiData, String _password,
			String _verifCode, BasicBinaryCallback _callback)
	{	
		theAccessor.onLog("IBKey", 2, "finishRecovery() start");

		ibKeyRecovery.validateRecovery(_logApiData, _verifCode, uuid, _password,
				theAccessor, thePreferences, theFileUtils, _callback);
	}
	
	//Manual reporting call
	public void reportToServer(boolean _logApiData, String _accountId,
			final PhoneReportCallback _callback)
	{		
		theAccessor.onLog("IBKey", 2, "reportToServer() start");

		ibKeyReporting.reportToServer(_logApiData, _accountId, uuid, _callback);
	}
	
	public void initDataRead(boolean _logApiData, String _jsonData,
			final DataDeliveryInitCallback _callback)
	{				
		theAccessor.onLog("IBKey", 2, "initDataRead() start");
		
		ibKeyDataDelivery.initDataRead(_logApiData, _jsonData, _callback);
	}
	
	public void completeDataRead(boolean _logApiData, String _jsonData,
			final DataDeliveryCompleteCallback _callback)
	{				
		theAccessor.onLog("IBKey", 2, "completeDataRead() start");

		ibKeyDataDelivery.completeDataRead(_logApiData, _jsonData, _callback);
	}
	
	public void startUUIDRecovery(boolean _logApiData, String _username,
			String _pin, final BasicBinaryCallback _callback)
	{		
		theAccessor.onLog("IBKey", 2, "startUUIDRecovery() start");

		encryptedUsername = theAccessor.encrypt(_username);
				
		ibKeyRecovery.startUUIDRecovery(_logApiData, devLogs, _username, _pin, uuid, serverEnvironment,
				theAccessor, thePreferences, _callback);
	}
	
	/** 
    * Reset the storage for the key in the device (cache and file)
    * 
    * @param _logApiData - should be turned true, if API data should be logged
    * @return true on success, false otherwise
    */
	public boolean resetActivationData(boolean _logApiData)
    {
		theAccessor.onLog("IBKey", 2, "resetActivationData() start");
		
		return PhoneAuthUtils.phoneAuthResetStorage(_logApiData,
				thePreferences, theFileUtils, theAccessor);

    }
    
    /** 
    * Reset the report time for the key in the device (cache and file)
    * 
    */
    public void resetReportTime()
    {
    	theAccessor.onLog("IBKey", 2, "resetReportTime() start");
    	
    	PhoneAuthUtils.phoneAuthResetReportTime(thePreferences, theAccessor);
    }
    
   /** 
  * Checks if the app has an activation key stored on it
  * 
  * @return true or false
  */
    public boolean isAppActivated(boolean _logApiData, IPlatformAccessor theAccessor, FileUtils theFileUtils)
	{
    	theAccessor.onLog("IBKey", 1, "isAppActivated() called");

		Preferences thePreferences = new Preferences();
    	thePreferences.initialize(theAccessor);

		// The preference is the cache for the activation state. Only when it is absent does the
		// method fall back to the activation file, and it then writes the preference so later
		// calls, including isAppActivatedLite, can read it. Any stored text other than "true"
		// (ignoring case) parses as false.
		String isActivated = thePreferences.fetchStringValue(getAppActivatedKey());
		boolean retval = false;
		if (isActivated != null) 
		{
			//If pref found, set to constant we need
			 retval = Boolean.parseBoolean(isActivated);
			 theAccessor.onLog("IBKey", 1, "isAppActivated returns " + retval + " (saved value)");
		} else {
			//If no pref found, check for file existence directly
			try {
				String activationFileText = theFileUtils.readFile("encryptedTestStorage");
				if(activationFileText != null && activationFileText.length()>0) {
					retval = true;
					theAccessor.onLog("IBKey", 2, "Activation file exists, setting " +
						getAppActivatedKey() + " preference to true");
					thePreferences.storeStringValue(getAppActivatedKey(), "true");
				} else {
					theAccessor.onLog("IBKey", 2, "Activation file is null or length < 1, " +
						"setting " + getAppActivatedKey() + " preference to false");
					thePreferences.storeStringValue(getAppActivatedKey(), "false");
				}
			} catch (Exception e) {
				theAccessor.onLog("IBKey", 2, "Exception while reading activation file," +
					" setting " + getAppActivatedKey() + " preference to false");
				thePreferences.storeStringValue(getAppActivatedKey(), "false");
			}
		}

		return retval;
	}
    
    public static boolean isAppActivatedLite(boolean _logApiData, IPlatformAccessor _theAccessor)
    {
    	_theAccessor.onLog("IBKey", 1, "isAppActivatedLite() called");

    	//Simply check the isAppActivated pref made by above method
		Preferences thePreferences = new Preferences();
		thePreferences.initialize(_theAccessor);
    	String isActivated = thePreferences.fetchStringValue(IBKey.getAppActivatedKey());
		// This reads the preference only and never touches the file. It returns false until
		// isAppActivated or an activation flow has stored the value.
		boolean retval = (isActivated!=null && Boolean.parseBoolean(isActivated)==true);
		
		_theAccessor.onLog("IBKey", 1, "isAppActivatedLite returns " + retval);
		return retval;
    }

	/**
	 * For use with iB Mobile SDK Integration, to retrieve data from SSOManager results map
	 * Note: This method must be called statically, for example IBKey.isIbKeyActivated(_map)
	 * @param _map Map of data, such as returned in CallbackCoordinator completed SSOManager results map
	 * @return Status of activation
	 */
	public static boolean isIbKeyActivated(Map _map)
	{
		// A null map is treated as "false". A missing key becomes the string "null", which also
		// parses as false.
		return isIbKeyActivated(_map != null ? String.valueOf(_map.get(getAppActivatedKey())) : Boolean.FALSE.toString());
	}

	/**
	 * For use with iB Mobile SDK Integration, to retrieve data from SSOManager results map
	 * Note: This method must be called statically, for example IBKey.isIbKeyActivated("true")
	 * @param _appActivatedValue String representation of app activated value <tt>true</tt> or <tt>false</tt>
	 * @return Status of activation
	 */
	public static boolean isIbKeyActivated(String _appActivatedValue)
	{
		return Boolean.parseBoolean(_appActivatedValue);
	}
	
	public static boolean hasAssociatedDebitCard(boolean _logApiData, IPlatformAccessor _theAccessor)
	{
		Preferences pref = new Preferences();
		pref.initialize(_theAccessor);
		
		// A missing or empty preference gives false. Otherwise any value other than "true"
		// (ignoring case) also gives false.
		String associatedDebitCardStatus = pref.fetchStringValue("HAS_ASSOCIATED_DEBIT_CARD");
		if(associatedDebitCardStatus != null && !associatedDebitCardStatus.isEmpty())
		{
			return Boolean.parseBoolean(associatedDebitCardStatus);
		}
		else
		{
			_theAccessor.onLog("IBKey", 2, "No preference with key hasAssociatedDebitCard was found, returning false");
			return false;
		}
	}
	
	public static boolean isDirectDebitEnabled(boolean _logApiData, IPlatformAccessor _theAccessor)
	{
		if(_logApiData)
		   _theAccessor.onLog("IBKey", 1, "isDirectDebitEnabled() called");
	   
	   	Preferences pref = new Preferences();
	   	pref.initialize(_theAccessor);
	   	
	   	String ddExistsStatus = pref.fetchStringValue("DIRECT_DEBIT_AVAILABLE");
	    if(ddExistsStatus != null && !ddExistsStatus.isEmpty())
	    {
	   		return Boolean.parseBoolean(ddExistsStatus);
	    }
	    else
	    {
	   		_theAccessor.onLog("IBKey", 2, "No preference with key DIRECT_DEBIT_AVAILABLE was found, returning false");
	   		
	   		return false;
	    }
	}
	
	public void updateMerchantList(boolean inputApiData, BasicBinaryCallback bcb)
	{
		ibKeyDebitCard.updateMerchantList(inputApiData, bcb);
	}
	
	public ArrayList getDCMerchantsLocal(boolean inputApiData, IPlatformAccessor _theAccessor)
	{
		try
		{
			if(inputApiData)
			   _theAccessor.onLog("IBKey", 1, "getDCMerchantsLocal() called");

			Preferences pref = new Preferences();
			pref.initialize(_theAccessor);

			ArrayList returnList = new ArrayList();

			String merchantsString = pref.fetchStringValue("DC_MERCHANTS");
			// Returns an empty list when nothing is stored. Returns null when the stored JSON is
			// malformed or a merchant lacks NAME, TIMEOUT or TRANSLATE_NAME, so callers must
			// handle both cases.
			if(merchantsString != null && !merchantsString.isEmpty())
			{
				JSONArray JSONmerchants = new JSONArray(merchantsString);

				for (int i = 0; i < JSONmerchants.length(); i++)
				{
					JSONObject merchant = JSONmerchants.getJSONObject(i);
					returnList.add(new DebitCardMerchant(merchant.getString("NAME"),
							merchant.getInt("TIMEOUT"),
							merchant.getBoolean("TRANSLATE_NAME")));
				}

				return returnList;
			}
			else
			{
				_theAccessor.onLog("IBKey", 4, "No debit card merchants found in storage.");

				return returnList;
			}
		}
		catch(Exception e)
		{
            _theAccessor.onLog("IBKey", 4, "getDCMerchantsLocal() hit an exception in execution");
            // The static logger uses the instance accessor field here, not the parameter.
            theAccessor.onLogError("IBKey", "exception", e);
            return null;
		}
	}
	
	
	// checks if a report is needed to be sent to server
	public boolean reportNeeded(boolean inputApiData, IPlatformAccessor theAccessor)
	{
		return ibKeyReporting.reportNeeded(inputApiData, theAccessor);
	}

	public static ArrayList getStoredDebitCards(boolean inputApiData, IPlatformAccessor _theAccessor)
	{
		try
		{
			if(inputApiData)
				_theAccessor.onLog("IBKey", 1, "getStoredDebitCards() called");

			Preferences pref = new Preferences();
			pref.initialize(_theAccessor);

			ArrayList returnList = new ArrayList();

			String cardsString = pref.fetchStringValue("DEBIT_CARDS");
			if(cardsString != null && !cardsString.isEmpty())
			{
				JSONArray cardsJson = new JSONArray(cardsString);

				for (int i = 0; i < cardsJson.length(); i++)
				{
					// Each stored card is a two-element array: the id as a string at index 0 and a
					// boolean at index 1.
					JSONArray card = cardsJson.getJSONArray(i);
					returnList.add(new DebitCard(card.getString(0), card.getBoolean(1)));
				}

				return returnList;
			}
			else
			{
				_theAccessor.onLog("IBKey", 4, "No debit cards found in storage. getStoredPRNs() should not be called unless you have ensured that hasAssociatedDebitCard = true");

				return returnList;
			}
		}
		catch(Exception e)
		{
            _theAccessor.onLog("IBKey", 4, "getStoredDebitCards() hit an exception in execution");
            _theAccessor.onLogError("IBKey", "Exception: ", e);
            return null;
		}
	}
	
	public void getContactUsHTMLIBKeyMode(boolean inputApiData, String _pin, String _type,
			ContactHTMLCallback contactHTMLCallback)
	{
		ibKeyCore.getContactUsHTMLIBKeyMode(inputApiData, _pin, serverEnvironment, uuid, _type,
				theAccessor, thePreferences, theFileUtils, contactHTMLCallback);
	}	

	public boolean isUuidChanged(boolean _logApiData)
	{
		boolean isUuidChanged = false;
		
		try
		{
			// uuidStatus returning false is read as a changed UUID. An algorithm exception reports
			// the UUID as unchanged.
			if(!IBKeyCore.uuidStatus(_logApiData, uuid, theAccessor, this, thePreferences))
			{
				isUuidChanged = true;
			}
		} catch (Exception e) {
			if (!(e instanceof NoSuchAlgorithmException)) throw e;
			theAccessor.onLogError("IBKey", "NoSuchAlgorithmException exception while calling IBKeyCore.uuidStatus()", e);
			return false;
		}		

		return isUuidChanged;
	}
	
	// check debit card balance
	public void checkDCBalance(boolean inputApiData, String cardID, String pin,
			String merchantID, DebitCardBalanceCallback dCBC) {
		ibKeyDebitCard.checkDCBalance(inputApiData, cardID, pin, merchantID,
				uuid, theAccessor, thePreferences, theFileUtils, dCBC);
	}
	
	public void pushNotificationTest(boolean inputApiData, String _pin, BasicBinaryCallback bbc)
	{
		ibKeyCore.pushNotificationTest(inputApiData, _pin, uuid, theAccessor, thePreferences, theFileUtils, bbc);
	}
	
	/**
	 * Get a list of Direct Debit account transactions from the server.
	 * 
	 * @param _logApiData 		Extended logging
	 * @param _accountID 		Accounts that the transaction is applicable to. 
	 * @param _startData 		Index of first result to return. 1 is first result. 
	 * @param _maxCount 		Maximum number of results to be returned by request. 
	 * @param _filter 			Filter on the original enumeration of the request (WAITING, APPROVED, etc.) All available is -1. 
	 * @param _callback 		Completion callback to be invoked with status. 
	 */
	public void directDebitsGetTransactions(boolean _logApiData, String _accountID, int _startData, int _maxCount, int _filter, DirectDebitsAccountCallback _callback)
	{
		// The arguments are passed on with start index before account ID, which is a different
		// order from this method's signature.
		ibKeyDirectDebits.directDebitsGetTransactions(_logApiData, _startData, _accountID, _maxCount, _filter, _callback);
	}
	
	/**
	 * Same call as directDebitsGetTransactions, except it uses local storage for the account list.
	 * 
	 * @param _logApiData 		Extended logging
	 * @param _startData 		Index of first result to return. 1 is first result. 
	 * @param _maxCount 		Maximum number of results to be returned by request. 
	 * @param _filter 			Filter on the original enumeration of the request (WAITING, APPROVED, etc.) All available is -1. 
	 * @param _callback 		Completion callback to be invoked with status. 
	 */
	public void directDebitsGetTransactionsCached(boolean _logApiData, int _startData, int _maxCount, int _filter, DirectDebitsAccountCallback _callback)
	{
		ibKeyDirectDebits.directDebitsGetTransactionsCached(_logApiData, _startData, _maxCount, _filter, _callback);
	}
	
	/**
	 * Get details of a Direct Debit authorization based off of its original enumeration value.
	 * 
	 * @param _logApiData 		Extended logging
	 * @param _accountId 		Account that the transaction is applicable to. 
	 * @param _enum 			Original enumeration value of the request. 
	 * @param _callback 		DirectDebitGetRequestCallback which is called when the transaction completes with either non-null error state (see KeyCallbackError 
	 * for more info) or a non-null DirectDebitsEntry. 
	 */
	public void directDebitsGetRequestById(boolean _logApiData, String _accountId, long _enum, DirectDebitsGetRequestCallback _callback)
	{
		// The enum value travels as its decimal string, for example 42 becomes "42".
		ibKeyDirectDebits.directDebitsGetRequestById(_logApiData, _accountId, Long.toString(_enum), _callback);
	}
	
	/**
	 * Get details of a Direct Debit authorization based off of its original enumeration value, using the locally stored account.
	 * 
	 * @param _logApiData 		Extended logging
	 * @param _enum	 			Original enumeration value of the request. 
	 * @param _callback 		DirectDebitGetRequestCallback which is called when the transaction completes with either non-null error state (see KeyCallbackError for 
	 * more info) or a non-null DirectDebitsEntry. 
	 */
	public void directDebitsGetRequestByIdCached(boolean _logApiData, long _enum, DirectDebitsGetRequestCallback _callback)
	{
		ibKeyDirectDebits.directDebitsGetRequestByIdCached(_logApiData, Long.toString(_enum), _callback);
	}
	
	public void checkScanDetailsById(boolean _logApiData, String _accountId, long _enum, CheckScanDetailsCallback _callback)
	{
		ibKeyDirectDebits.getCheckImages(_logApiData, _accountId, _enum, _callback);
	}

	public void checkScanDetailsByIdCached(boolean _logApiData, long _enum, CheckScanDetailsCallback _callback)
	{
		ibKeyDirectDebits.getCheckImagesCached(_logApiData, _enum, _callback);
	}
	
	/**
	 * Approve a specified Direct Debit transaction based on the transaction's original enumeration value. 
	 * 
	 * @param _logApiData 		Extended logging
	 * @param _accountId 		Account that the transaction is applicable to. 
	 * @param _enum 			Original enumeration value of the transaction. 
	 * @param _iBSOptions 		Additional options for the approval (can be null). 
	 * @param _callback 		Basic callback that will be invoked upon completion. 
	 */
	public void directDebitsApproveTransaction(boolean _logApiData, String _accountId, long _enum, long[] _iBSOptions, BasicBinaryCallback _callback)
	{
		ibKeyDirectDebits.directDebitsApproveTransaction(_logApiData, _accountId, Long.toString(_enum), _iBSOptions, _callback);
	}
	
	/**
	 * Reject a specified Direct Debit transaction based on the transaction's original enumeration value. 
	 * 
	 * @param _logApiData 		Extended logging
	 * @param _accountId 		Account that the transaction is applicable to. 
	 * @param _enum 			Original enumeration value of the transaction. 
	 * @param _callback 		Basic callback that will be invoked upon completion. 
	 */
	public void directDebitsRejectTransaction(boolean _logApiData, String _accountId, long _enum, BasicBinaryCallback _callback)
	{
		ibKeyDirectDebits.directDebitsRejectTransaction(_logApiData, _accountId, Long.toString(_enum), _callback);
	}
	
	public void checkScanSend(boolean inputApiData, String _amount, String _currency, double phoneBatteryLevel, byte[] _front, byte[] _back, BasicCallback _callback) {
		if(ibKeyCheckScan == null) {
			ibKeyCheckScan = new IBKeyCheckScan(this);
		}
		
		ibKeyCheckScan.send(inputApiData, _amount, _currency, phoneBatteryLevel, _front, _back, _callback);
	}
	
	public void checkScanGetResult(boolean inputApiData, CheckScanResultCallback _callback) {
		// Results can be fetched only after checkScanSend has created the handler. Before that,
		// this fails with ERROR.
		if(ibKeyCheckScan == null) {
			_callback.fail(KeyCallbackError.ERROR);
		} else {
			ibKeyCheckScan.details(inputApiData, _callback);
		}
	}
	
	/**
	 * Checks whether the check scan feature is enabled in the SDK configuration for the device.
	 * @param _logApiData
	 * @param _theAccessor
	 */
	public static boolean isCheckScanEnabled(boolean _logApiData, IPlatformAccessor _theAccessor)
	{
		if(_logApiData)
			_theAccessor.onLog("IBKey", 1, "isCheckScanEnabled() called");
		
		Preferences pref = new Preferences();
		pref.initialize(_theAccessor);
		
		String checkScanExistsStatus = pref.fetchStringValue("CHECK_SCAN_AVAILABLE");
		if(checkScanExistsStatus != null && !checkScanExistsStatus.isEmpty())
		{
			return Boolean.parseBoolean(checkScanExistsStatus);
		}
		else
		{
			_theAccessor.onLog("IBKey", 2, "No preference with key CHECK_SCAN_AVAILABLE was found, returning false");
			
			return false;
		}
	}
	
	/**
	 * Get the check scan accounts associated with this device from app storage.
	 * If a backup does not exist, null is returned.
	 * 
	 * @return	the stored check scan accounts
	 */
	public static CheckScanAccount[] getCheckScanAccountsLocal(boolean _logApiData, IPlatformAccessor _theAccessor) {
		try {
			if(_logApiData)
				_theAccessor.onLog("IBKey", 1, "getCheckScanAccountsLocal() called");
			
			Preferences pref = new Preferences();
			pref.initialize(_theAccessor);
			
			String accsBackupString = pref.fetchStringValue("CHECK_SCAN_ACCOUNTS");
			// Returns null, not an empty array, both when no backup exists and when parsing fails.
			if(accsBackupString != null && !accsBackupString.isEmpty())
			{
				JSONArray jsonAccs =  new JSONArray(accsBackupString);
				CheckScanAccount[] accounts = new CheckScanAccount[jsonAccs.length()];
				for(int i=0; i<accounts.length; ++i) {
					accounts[i] = CheckScanAccount.fromJSON(jsonAccs.getJSONObject(i));
				}
				
				return accounts;
			}
			else
			{
				_theAccessor.onLog("IBKey", 4, "No check scan accounts found in storage.");
				
				return null;
			}
		} catch(Exception e) {
			_theAccessor.onLogError("IBKey", "getCheckScanAccountsLocal() exception: ", e);
			
			return null;
		}
	}
	
	/**
	 * Gets the disclaimer html from the app backup
	 * @param _logApiData
	 * @param _theAccessor
	 */
	public static String getDisclaimerHtmlLocal(boolean _logApiData, IPlatformAccessor _theAccessor) {
		try {
			if(_logApiData)
				_theAccessor.onLog("IBKey", 1, "getDisclaimerHtmlLocal() called");
			
			Preferences pref = new Preferences();
			pref.initialize(_theAccessor);
			
			String backupDisclaimerHtml = pref.fetchStringValue("CHECK_SCAN_DISCLAIMER_HTML");
			if(backupDisclaimerHtml != null && !backupDisclaimerHtml.isEmpty())
			{
				return backupDisclaimerHtml;
			}
			else
			{
				_theAccessor.onLog("IBKey", 3, "No Disclaimer found in storage.");
				
				return null;
			}
		} catch(Exception e) {
			_theAccessor.onLogError("IBKey", "getDisclaimerHtmlLocal() exception: ", e);
			
			return null;
		}
	}
	
	/**
	 * Checks if the disclaimer has been reviewed.
	 * @param _accessor
	 */
	public static boolean checkScanDisclaimerReviewedLocal(IPlatformAccessor _accessor) {
		return IBKeyCheckScan.disclaimerReviewedLocal(_accessor);
	}

	public String getAccountManagementURL(boolean logApiData)
	{
		return ibKeyCore.getAccountManagementURL(serverEnvironment);
	}	
	
	public static String pingIBKeyHosts(IPlatformAccessor _theAccessor) 
	{
		return IBKeyCore.pingIBKeyHosts(_theAccessor);
	}

	public static String getAppActivatedKey() {
		return "IBK_APP_ACTIVATED";
	}

	/**
	 * Indicates whether Activation with Session ID is enabled as stored in SDK preferences.
	 * Falls back to enabled if not found.
	 */
	public static boolean getActivateWithSessionIdEnabled(IPlatformAccessor _theAccessor)
	{
		Preferences thePreferences = new Preferences();
		thePreferences.initialize(_theAccessor);

		// The override takes priority over the value set from server configuration. Each stored
		// value means enabled only when it equals 1. When neither value is stored, the feature
		// defaults to enabled.
		Integer overrideValue = thePreferences.fetchIntValue("ACTIVATE_WITH_SESSION_ID_ENABLED_OVERRIDE");
		if (overrideValue != null) {
			return overrideValue == 1;
		} else {
			Integer valueFromConfig = thePreferences.fetchIntValue("ACTIVATE_WITH_SESSION_ID_ENABLED");
			return valueFromConfig != null ? valueFromConfig == 1 : true;
		}
	}

	/**
	 * Overrides activation with session id; null removes the override.
	 * @param enabledOverride
	 */
	public static void setActivateWithSessionIdEnabledOverride(Boolean enabledOverride, IPlatformAccessor _theAccessor)
	{
		Preferences thePreferences = new Preferences();
		thePreferences.initialize(_theAccessor);

		// Passing null removes the override, so the configured value applies again. Otherwise true
		// stores 1 and false stores 0.
		if (enabledOverride == null) {
			thePreferences.removeValue("ACTIVATE_WITH_SESSION_ID_ENABLED_OVERRIDE");
		} else {
			thePreferences.storeIntValue("ACTIVATE_WITH_SESSION_ID_ENABLED_OVERRIDE", enabledOverride ? 1 : 0);
		}
	}
	
	//Parse a prefix from a given URL string.
	//If the URL is https://ssoHostLive/sso/AndroidKey-1?data=12345,
	//  The prefix will be: https://ssoHostLive/sso/AndroidKey-1/
	//NOTE: If an invalid URL is given here, a MalformedURLException will be thrown.
	public static String getPrefix(String _url) throws MalformedURLException{
		URL urlObj = new URL(_url);
		return urlObj.getProtocol() + "://" + urlObj.getAuthority() + "/" +
				urlObj.getPath().split("/")[1] + "/";
	}

	public boolean checkResponseForErrors(final String _serverResponse)
	{
		final JSONObject jsonObj;

		try
		{
			jsonObj = new JSONObject(_serverResponse);
		}
		catch (JSONException e)
		{
			// A response that is not parseable JSON counts as an error. The parsed object is used
			// only for this check; the lookups below work on the raw string.
			return true;
		}
		
		// Keys are checked in a fixed order: ERROR, error, ERROR_CD, error_cd. Only the first key
		// found decides the result, so a later key with a real error is ignored once an earlier
		// one exists. An empty value or "NONE" in any letter case counts as no error.
		if (IBKeyHTTPClient.jsonPropExists(_serverResponse, "ERROR", theAccessor)) {
			return (!IBKeyHTTPClient.getJSONValue(_serverResponse, "ERROR", theAccessor).isEmpty() && !IBKeyHTTPClient.getJSONValue(_serverResponse, "ERROR", theAccessor).toUpperCase().equals("NONE"));
		}
		if (IBKeyHTTPClient.jsonPropExists(_serverResponse, "error", theAccessor)) {
			return (!IBKeyHTTPClient.getJSONValue(_serverResponse, "error", theAccessor).isEmpty() && !IBKeyHTTPClient.getJSONValue(_serverResponse, "error", theAccessor).toUpperCase().equals("NONE"));
		}
		if (IBKeyHTTPClient.jsonPropExists(_serverResponse, "ERROR_CD", theAccessor)) {
			return (!IBKeyHTTPClient.getJSONValue(_serverResponse, "ERROR_CD", theAccessor).isEmpty() && !IBKeyHTTPClient.getJSONValue(_serverResponse, "ERROR_CD", theAccessor).toUpperCase().equals("NONE"));
		}
		if (IBKeyHTTPClient.jsonPropExists(_serverResponse, "error_cd", theAccessor)) {
			return (!IBKeyHTTPClient.getJSONValue(_serverResponse, "error_cd", theAccessor).isEmpty() && !IBKeyHTTPClient.getJSONValue(_serverResponse, "error_cd", theAccessor).toUpperCase().equals("NONE"));
		}

		return false;		
	}

	/**
	 * Unlike the string overload, this one ignores "error_cd" and treats an empty value as an
	 * error, because only "NONE" (ignoring case) is accepted. A null object counts as no error.
	 * getString throws JSONException when a key is present but its value is null.
	 */
	public boolean checkResponseForErrors(final JSONObject _jsonObject) throws JSONException
	{		
		if (_jsonObject == null)
			return false;
				
		if(_jsonObject.has("ERROR"))
		{
			if(!_jsonObject.getString("ERROR").equalsIgnoreCase("NONE"))
				return true;
		}
		
		if(_jsonObject.has("error"))
		{
			if(!_jsonObject.getString("error").equalsIgnoreCase("NONE"))
				return true;
		}
		
		if(_jsonObject.has("ERROR_CD"))
		{
			if(!_jsonObject.getString("ERROR_CD").equalsIgnoreCase("NONE"))
				return true;
		}
		
		return false;
	}

	public String getResponseError(final String _serverResponse)
	{
		final JSONObject jsonObj;

		try
		{
			jsonObj = new JSONObject(_serverResponse);
		}
		catch (JSONException e)
		{
			return "INVALID_JSON_RESPONSE";
		}
		
		if (IBKeyHTTPClient.jsonPropExists(_serverResponse, "ERROR", theAccessor)) {
			return IBKeyHTTPClient.getJSONValue(_serverResponse, "ERROR", theAccessor);
		}
		if (IBKeyHTTPClient.jsonPropExists(_serverResponse, "error", theAccessor)) {
			return IBKeyHTTPClient.getJSONValue(_serverResponse, "error", theAccessor);
		}
		if (IBKeyHTTPClient.jsonPropExists(_serverResponse, "ERROR_CD", theAccessor)) {
			return IBKeyHTTPClient.getJSONValue(_serverResponse, "ERROR_CD", theAccessor);
		}
		if (IBKeyHTTPClient.jsonPropExists(_serverResponse, "error_cd", theAccessor)) {
			return IBKeyHTTPClient.getJSONValue(_serverResponse, "error_cd", theAccessor);
		}

		// A response that has none of the error keys returns this sentence instead of a code.
		// generalErrorInterpreter maps it to SERVER_ERROR.
		return "This function should not be called without first calling checkResponseForErrors";
	}

	public static String getResponseError(final JSONObject _jsonObject)
	{	
		// The lookup order matches checkResponseForErrors, and the result is null when no key is
		// found. A null object throws NullPointerException.
		if (_jsonObject.has("ERROR")) {
			return _jsonObject.optString("ERROR");
		}
		if (_jsonObject.has("error")) {
			return _jsonObject.optString("error");
		}
		if (_jsonObject.has("ERROR_CD")) {
			return _jsonObject.optString("ERROR_CD");
		}
		if (_jsonObject.has("error_cd")) {
			return _jsonObject.optString("error_cd");
		}
		
		return null;
	}

	public static KeyCallbackError generalErrorInterpreter(final String _errorCode)
	{
		KeyCallbackError err = null;
		
		// A null code and any code not listed below both map to SERVER_ERROR, so the caller always
		// receives a non-null error.
		if (_errorCode == null) {
			err = KeyCallbackError.SERVER_ERROR;
			return err;
		}
		
		switch (_errorCode) {
			case "HTTP_CONNECTION_FAILED":
				err = KeyCallbackError.HTTP_CONNECTION_FAILED;
				break;
			case "CONNECTION_TIMED_OUT":
				err = KeyCallbackError.CONNECTION_TIMED_OUT;
				break;
			case "INVALID_JSON_RESPONSE":
				err = KeyCallbackError.INVALID_JSON_RESPONSE;
				break;
			case "INVALID_TOKEN_FOR_USER":
				err = KeyCallbackError.INVALID_USER_TOKEN;
				break;
			case "UNKNOWN_USER":
				err = KeyCallbackError.SE_UNKNOWN_USER;
				break;
			case "SMS_NOT_VALIDATED":
				err = KeyCallbackError.SE_SMS_NOT_VALIDATED;
				break;
			case "WEB_SERVER_ERROR":
				err = KeyCallbackError.SE_WEB_SERVER_ERROR;
				break;
			case "APP_NOT_CURRENTLY_ACTIVE":
				err = KeyCallbackError.APP_NOT_ACTIVE;
				break;
			case "LOCKED_OUT":
				err = KeyCallbackError.SE_USER_LOCKED_OUT;
				break;
			default:
				err = KeyCallbackError.SERVER_ERROR;
				break;
		}
		
		return err;
	}
	
	public void updateAuthAndOtherURLS(JSONObject responseBody) throws JSONException{
		if(responseBody.has("MGMT_URL")){
			mgmtUrl = responseBody.getString("MGMT_URL");
		}
		if(responseBody.has("AUTH_URL")){
			authUrl = responseBody.getString("AUTH_URL");
		}
		if(responseBody.has("RECOVERY_AUTH_URL")){
			recoveryAuthUrl = responseBody.getString("RECOVERY_AUTH_URL");
		}
		if(responseBody.has("BACKUP_URL")){
			String backup = responseBody.getString("BACKUP_URL");
			// The backup URL is stored only when it differs from the current management URL and
			// from this fixed host, so the preference is never overwritten by either of those
			// values. Because mgmtUrl is set earlier in this method, the comparison uses the value
			// from this same response when it is present.
			if(!Objects.equals(backup, mgmtUrl) && !Objects.equals(backup, "https://auth.example/sso/AuthenticatorMgr")) {
				theAccessor.storePrefStringValue("PROD_BACKUP_URL", backup);
			}
		}
		// A missing IBKEY_FEATURES object leaves the stored session-id flag as it is. A present
		// object whose "qrcode" is absent or not boolean stores 0, because optBoolean defaults to
		// false.
		JSONObject features = responseBody.optJSONObject("IBKEY_FEATURES");
		if (features != null) {
			boolean qrCode = features.optBoolean("qrcode");
			thePreferences.storeIntValue("ACTIVATE_WITH_SESSION_ID_ENABLED", qrCode ? 1 : 0);
		}
	}

	/**
	 * Get the IBKey uid, creating if it does not exist.
	 * 
	 * @param _theAccessor
	 * @return uid as hex string
	 */
	public static String getOrCreateIbKeyUid(IPlatformAccessor _theAccessor)
	{
		String ibKeyUid = _theAccessor.fetchPrefStringValue("HASHED_1_UUID");

		// The uid is created only when the stored value is null or empty. If creation throws, the
		// result is still the empty or null value that was fetched.
		if (!TextUtils.isEmpty(ibKeyUid))
			return ibKeyUid;

		try {

			Preferences thePreferences = new Preferences();
    		thePreferences.initialize(_theAccessor);

			// Create uid
			PhoneAuthUtils.phoneAuthSaveHUUID(false, _theAccessor.getUUID(), thePreferences, _theAccessor);

			ibKeyUid = _theAccessor.fetchPrefStringValue("HASHED_1_UUID");

		} catch (Exception e) {
            _theAccessor.onLog("IBKey.getOrCreateIbKeyUid", 4, "phoneAuthSaveHUUID() hit an exception in execution");
            _theAccessor.onLogError("IBKey.getOrCreateIbKeyUid",  "Exception: ", e);
		}

		return ibKeyUid;
	}

	public static boolean toggleBrokeSerialNum() {
		// Flips a process-wide static flag and returns the new value, so calling this twice
		// restores the original state.
		IBKeyCore.s_breakSerialNumber = !IBKeyCore.s_breakSerialNumber;

		return IBKeyCore.s_breakSerialNumber;
	}

	public static boolean validateQRCodeSessionId(String sessionId) {
		return IBKeyUtils.validateQRCodeSessionId(sessionId);
	}

}
