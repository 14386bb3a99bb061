/*
 * Holds one login's user names as hex ciphertext keyed by the security seed from Control, and its
 * password encrypted separately through CoreSettings, together with the token list, demo-email
 * credentials and paper and GDPR flags that the login flow reads. Getters decrypt on every call
 * and the name setters encrypt on every call, so the name fields are written here only through
 * encrypt. Static helpers sort a login into demo, shared demo or paper and build routing user
 * names. Control.instance() must already hold its seed before any name is stored or read, because
 * encrypt and decrypt fetch the seed each time.
 */
package login;

import com.lannelor.shared.persistent.MiscUrlStorage;
import com.connection.auth2.AuthenticationHandler;
import com.connection.auth2.EncryptedDataAndType;
import com.connection.auth2.LoadedTokenData;
import com.connection.auth2.LoadedTokenDataList;
import com.connection.connect.IUserCredentials;
import com.connection.util.BaseUtils;
import com.connection.util.KsmaCrypt;
import com.ib.utils.IbCommonUtils;

import control.Control;

import java.io.Serializable;

import utils.Base64;
import utils.CoreSettings;

/** A key-value pair of user name and passwords. where the password is encrypted so dumps will not contain plaintext passwords.
 * 
 * All the strings stored in this class (m_login m_demoUserName and m_paperUserName) are encrypted strings. You can but your demo and paper users in the same list and then, based on user choice, ask with the proper function which
 * credentials to use on login  */
public class UserCredentials implements IUserCredentials, Serializable {
	
	/**
	 * Hex ciphertext from encrypt, or null when the login passed in was null, as for NULL;
	 * loginName, sUserName and isDemoUser decrypt it on each call.
	 */
	public String m_login;					// account to login into with the data center
	public String m_demoUserName;		// if there is demo account - it will be added to credentials
	public String m_paperUserName;	// if there is paper account - it will be added to credentials
	/**
	 * The constructor swaps a null argument for an empty list, so clearTokenData can call clear
	 * without a null check.
	 */
	public LoadedTokenDataList m_loadedTokenData;
	public String m_userNameFromAlias; // the user has used alias to log on, and this is the original name

	public UserCredentialsForDemoEmail m_userCredentialsForDemoEmail;
	
	/** true if paper (simulated) trading was selected for the login */
	public boolean m_isSimulatedTradingSelected;
	/**
	 * Final, and only the six-argument constructor takes a value for it; the shorter constructors
	 * pass false.
	 */
	public final boolean m_autoLoginAfterFreeTrial;
	/**
	 * Encrypted by CoreSettings, not by encrypt, so it is read back only through password and
	 * fullLengthPassword and replaced only by the constructor and resetPassword.
	 */
	public EncryptedDataAndType m_password;  // password for the data center
	
	/**
	 * Boxed, so the setter can store null even though the constructor always stores true or false.
	 */
	public Boolean m_gdprAllowed;
	
	/**
	 * These instances are built while the class initialises, which already calls encrypt, so
	 * Control must supply its seed before this class is first used. isNewSharedDemoUser,
	 * isFreeUser and isNull compare against them by reference, so a new object with the same names
	 * does not match.
	 */
	public static final UserCredentials EDEMO = new UserCredentials("edemo", "demouser"); // base demo account
	public static final UserCredentials SIMULATED_TRADE_SHARED_DEMO = new UserCredentials("demo_tws", "demo1234");
	public static final UserCredentials FREE = new UserCredentials("", "");
	/** non null object, but has null values */
	public static final UserCredentials NULL = new UserCredentials(null, null);
	
	/**
	 * isDemoUser scans this array and compares decrypted login names.
	 */
	public static final UserCredentials [] DEMOUSER_LIST = new UserCredentials[] {
		EDEMO
		, new UserCredentials("pdemo", "demouser")
		, new UserCredentials("fdemo", "demouser")
		, new UserCredentials("fxdemo", "demouser")
		, new UserCredentials("idemo", "demouser")
		, new UserCredentials("pmdemo", "demouser")
		, new UserCredentials("mcdemo", "demouser")
		, new UserCredentials("mdemo", "demouser")
		, new UserCredentials("cdemo", "demouser")
	};
	

	/**
	 * This check and the two below return false when the token list is null.
	 */
	public boolean hasPermanentData() {
		LoadedTokenDataList tokenData = tokenData();
		return tokenData != null && tokenData.hasPernament();
	}
	public boolean hasTstData() {
		LoadedTokenDataList tokenData = tokenData();
		return tokenData != null && tokenData.hasTst();
	}
	public boolean hasStData() {
		LoadedTokenDataList tokenData = tokenData();
		return tokenData != null && tokenData.hasSt();
	}
	
	/** if there are short tokens, the short token hashes of the tokens should be also present */
	public boolean canBeUpgradedToShortTokenHashes() {
		// Each clause passes when that kind of token is absent or when it carries a short token
		// hash, so an empty list gives true. tokenData is dereferenced only after the matching
		// hasXData call has shown it is not null.
		LoadedTokenDataList tokenData = tokenData();
		return (!hasStData() || BaseUtils.isNotNull(tokenData.st().shortTokenHash()))
				&& (!hasPermanentData() || BaseUtils.isNotNull(tokenData.pernament().shortTokenHash()))
				&& (!hasTstData() || BaseUtils.isNotNull(tokenData.tst().shortTokenHash()));
	}
	@Override
	public boolean isSimulatedTradingPaperUser() {
		// Decrypts both names before comparing them: a paper name equal to the login, for example
		// both "abc", does not count as a paper user.
		return !BaseUtils.isNull(m_paperUserName) 
				&& !BaseUtils.equals(decrypt(m_paperUserName), decrypt(m_login));
	}
	@Override
	public boolean isSimulatedTradingSharedDemoUser() {
		return !BaseUtils.isNull(m_demoUserName) && !BaseUtils.equals(decrypt(m_demoUserName), decrypt(m_login)); 
	}
	@Override
	public String loginName() {
	    return decrypt(m_login);	
	}
	@Override
	public String demoUserName() {
	    return decrypt(m_demoUserName);	
	}
	public String paperUserName() {
	    return decrypt(m_paperUserName);	
	}
	
	public String userNameFromAlias() {
		return decrypt(m_userNameFromAlias);
	}
	
	public String loginOrNameFromAlias() {
		// The original name behind an alias wins over the login whenever it is set.
		return decrypt(BaseUtils.isNotNull(m_userNameFromAlias) ? m_userNameFromAlias : m_login);
	}
	public String demoEmail() {
		return m_userCredentialsForDemoEmail != null ? m_userCredentialsForDemoEmail.email() : null;
	}
	
	public String paperOrLoginOrNameFromAlias() {
		// Returns the paper name only when this is a paper user and Control reports a prod-like
		// paper account; otherwise it falls back to the alias name or the login.
		return isSimulatedTradingPaperUser() && Control.instance().userAccountTypes().isProdLikePaperAccount() ? paperUserName() :  loginOrNameFromAlias();
	}
	
	@Override
    public void demoUserName(String value) {
		m_demoUserName = encrypt( value ); 
	}
	@Override
	public void paperUserName(String value) {
		m_paperUserName = encrypt( value );	
	}
	public void userNameFromAlias(String value) {
		m_userNameFromAlias = encrypt( value );	
	}


	/** Constructs a new UserCredentials object with a null token and non-simulated trading. */
	public UserCredentials(String login, String password) {
		this(login, password, null, false);
	}

	public UserCredentials(String login, String password, LoadedTokenDataList loadedTokenData, boolean isSimulatedTradingSelected) {
		this(login, password, loadedTokenData, isSimulatedTradingSelected, false);
	}

	public UserCredentials(String login, String password, LoadedTokenDataList loadedTokenData, boolean isSimulatedTradingSelected, boolean gdprAllowed) {
		this(login, password, loadedTokenData, isSimulatedTradingSelected, false, gdprAllowed);
	}

	/**
	 * All other constructors chain down to this one, and the boolean gdprAllowed is autoboxed into
	 * the Boolean field.
	 */
	public UserCredentials(String login, String password, LoadedTokenDataList loadedTokenData, boolean isSimulatedTradingSelected, boolean autoLoginAfterFreeTrial, boolean gdprAllowed) {
		m_login = encrypt(login);
		m_loadedTokenData = loadedTokenData == null ? new LoadedTokenDataList() : loadedTokenData;
		m_password = CoreSettings.encrypt(password);
		m_isSimulatedTradingSelected = isSimulatedTradingSelected;
		m_autoLoginAfterFreeTrial = autoLoginAfterFreeTrial;
		m_gdprAllowed = gdprAllowed;
	}
	

	/**
	 * Gives false for null creds and then applies the same two checks as
	 * paperOrLoginOrNameFromAlias.
	 */
	public static boolean isSimulatedTradingLoginWithLiveUser(IUserCredentials creds) {
		return creds != null && creds.isSimulatedTradingPaperUser()
				&&  Control.instance().userAccountTypes().isProdLikePaperAccount();
	}
	
	public static boolean isNewSharedDemoUser(UserCredentials creds) {
		// The shared demo instance matches by reference before any names are decrypted.
		if (creds == SIMULATED_TRADE_SHARED_DEMO) {
			return true;
		} else {
			boolean isOldUserWithFreeEmail = isLegacyDemoUserWithEmail(creds);
			// A legacy shared-demo user with an email always counts. Otherwise the login name must
			// equal the shared demo name, and the demo-user email feature must be disabled.
			return  !isOldUserWithFreeEmail 
						? BaseUtils.equals(creds.loginName(), SIMULATED_TRADE_SHARED_DEMO.loginName()) && !MiscUrlStorage.isDemoUserEmailEnabled() 
						: isOldUserWithFreeEmail;
		}
	}
	
	public static boolean isLegacyDemoUserWithEmail(UserCredentials creds) {
		return creds == null 
					? false 
					: BaseUtils.equals(creds.loginName(), SIMULATED_TRADE_SHARED_DEMO.loginName()) && BaseUtils.isNotNull(creds.demoEmail());
	}
	
	/** truncated at 8 characters if required */
	@Override
	public String password() {
		String decrypted = CoreSettings.decrypt(m_password);
		// Truncates only when long passwords are not allowed: "abcdefghij" becomes "abcdefgh",
		// while null or strings of eight characters or fewer are returned unchanged.
		return !AuthenticationHandler.allowLongPwd() && BaseUtils.isNotNull(decrypted) && decrypted.length() > 8 ? decrypted.substring(0, 8) :decrypted; 
	}
	/** reset the password - put some random numberrs */
	@Override
	public void resetPassword() {
		// The seed is turned into its decimal string form before it is encrypted.
		String randomPassword = String.valueOf( IbCommonUtils.createSecureSeed());
		m_password = CoreSettings.encrypt(randomPassword);
	}
	/**  the password as it was originally entered, i.e. it is not truncated at 8 characters */
	public String fullLengthPassword() {
		return CoreSettings.decrypt(m_password);
	}
	
	/** Returns true if this is a demo user. */
	public boolean isDemoUser() {
	    return isDemoUser(decrypt(m_login));
	}
	
	/**
	 * A null login gives false, and the match is exact and case-sensitive.
	 */
	public static boolean isDemoUser( String login) {
		boolean present = false;
	    if (login != null) {
			for( UserCredentials user : DEMOUSER_LIST)  {	    	
			    if (user.loginName().equals( login)) { 
			    	present = true;
			    	break;
			    }
			}
	    } 
		return present;
	}
	
	@Override
    public LoadedTokenData prefferedSoftToken() {
		return  BaseUtils.preferredToken(m_loadedTokenData);	
	}
	@Override
	public String sUserName() {
	    // An uppercase "S" prefix followed by the plaintext login.
	    return  "S" + decrypt(m_login);
	}
	
	/**
	 * Example: "john.doe" with mkUser "m1" gives "Sjohn.doe/17/m1", while a name containing "@" is
	 * sent as "b64:" plus its Base64 form, followed by "/17/m1".
	 */
	public static String conmanRoutingUserName(String fixUsername, String mkUser) {
		StringBuilder strFix =  new StringBuilder();
		
		boolean s = !isNeededUserNameEncoding(fixUsername);
		if (s) {
			strFix.append("S").append(fixUsername);
		} else  {
			strFix.append(encodebUserNameB64(fixUsername));
		}
		strFix.append("/").append(17).append("/").append(mkUser);
		return strFix.toString();
	}
	
	public static String encodebUserNameB64(String fixUsername) {
		String encoded = Base64.encode(fixUsername);
		return "b64:" + encoded;
	}
	
	public void clearTokenData() {
		m_loadedTokenData.clear();
	}
	public static boolean isNeededUserNameEncoding(  String username) {
		return !isAlphaNumericUserName(username);
	}
	public static boolean isAlphaNumericUserName(String username) {
		// The "+" rejects an empty string; only letters, digits, dot, underscore and hyphen are
		// accepted.
		return username.matches("[a-zA-Z0-9._-]+");
	}

	public static boolean containsEmailSpecialCharacterOnceBetweenOtherCharacters(String emailCandidate) {
	    // Exactly one "@" with at least one other character on each side: "a@b" gives true, while
	    // "@b" and "a@b@c" give false.
	    String  emailRegex = "^[^@]+@[^@]+$";
	    return emailCandidate != null && emailCandidate.matches(emailRegex);
	}
	public static boolean isAllowedUsernameCharacter(char c) {
		// Together the two bounds accept only printable ASCII without the space, for example "~"
		// but not " " or a tab.
		return Character.toLowerCase(c) > ' ' && c < 127;
	}

	@Override
	public String toString(){
		// Names appear as ciphertext unless secret logging is on; the password is never printed,
		// and tokens are shown only as a count.
		boolean logAuthSecrets = AuthenticationHandler.logAuthSecrets();
		StringBuilder sb = new StringBuilder("UserCredentials[m_login=");
		sb.append(logAuthSecrets ? decrypt(m_login) : m_login).append( m_isSimulatedTradingSelected ? ";PAPER" : ";LIVE");
		sb.append( BaseUtils.isNotNull( m_paperUserName) ? ";m_paperUserName=" + (logAuthSecrets ? decrypt(m_paperUserName) : m_paperUserName): "" );  
		sb.append( BaseUtils.isNotNull( m_userNameFromAlias) ? ";m_userNameFromAlias=" + (logAuthSecrets ? decrypt(m_userNameFromAlias) : m_userNameFromAlias): "");  
		sb.append(m_userCredentialsForDemoEmail != null ? ";DEMO=" + m_userCredentialsForDemoEmail : "");
		sb.append(m_loadedTokenData != null ? ";loadedTokenData=" + m_loadedTokenData.size(): "");
		sb.append("]");
		return sb.toString();
	}

	public static String encrypt(String st) {
		if (st == null) {
			return null;
		}
		// Hex encoding keeps the ciphertext a printable String, and null passes through both ways
		// as null.
		return KsmaCrypt.bytesToHex( KsmaCrypt.encrypt( st, Control.instance().securitySeed()));
	}
	public static String decrypt(String st) {
		if (st == null) {
			return null;
		}
		return KsmaCrypt.decrypt( KsmaCrypt.hexToBytes( st), Control.instance().securitySeed() );
	}
	public static boolean isNull(UserCredentials creds) {
		// NULL is matched by reference, so a separately built object with null fields does not
		// count.
		return creds == null  || creds == NULL;	
	}
	
	public boolean autoLoginAfterFreeTrial() {
		return m_autoLoginAfterFreeTrial;
	}
	public Boolean gdprAllowed() {
		return m_gdprAllowed;
	}
	public void gdprAllowed(Boolean gdprAllowed) {
		m_gdprAllowed = gdprAllowed;
	}
	
	public boolean isFreeUser() {
		// Reference identity: a new UserCredentials("", "") is not a free user.
		return this == FREE;
	}

	@Override
	public boolean isSimulatedTradingSelected() {
		return m_isSimulatedTradingSelected;
	}
	
	@Override
	public LoadedTokenDataList tokenData() {
		return m_loadedTokenData;
	}
    
    public UserCredentialsForDemoEmail userCredentialsForDemoEmail() {
    	return m_userCredentialsForDemoEmail;
    }
    
    public void userCredentialsForDemoEmail(UserCredentialsForDemoEmail userCredentialsForDemoEmail) {
    	m_userCredentialsForDemoEmail = userCredentialsForDemoEmail;
	}
}
