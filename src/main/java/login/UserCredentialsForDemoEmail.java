/*
 * Keeps the email, password and confirmation password for an email-based paper login, each
 * encrypted through UserCredentials.encrypt at construction and decrypted by every getter call.
 * The nested enum gives each login type a short code, and findByCode maps a code back to its type.
 * Equality compares the decrypted email ignoring case, the decrypted password and the type, and
 * ignores the confirmation password and the GDPR flag.
 */
package login;

import com.connection.auth2.AuthenticationHandler;
import com.connection.util.BaseUtils;

import utils.S;

/** Support to log in to paper trading with email */
public class UserCredentialsForDemoEmail  {
    
	
    public final String m_email;
    public final String m_password;
    public final String m_passwordToConfirm;
    public Boolean m_gdprAllowed;
    public final UserEmailLoginType m_emailLoginType;
    
    public static enum UserEmailLoginType {
    	DemoEmailLogin { @Override public String code() { return "de"; }
    		@Override public String toString() { return "Demo Login"; }},
    	@Deprecated 
    	NonClientLogin {@Override public String code() { return "noc"; }
    		@Override public String toString() { return "No-Client Login"; }}; 

		/**
		 * Any code that matches neither type falls back to DemoEmailLogin rather than null: "noc"
		 * gives NonClientLogin, "xyz" gives DemoEmailLogin.
		 */
		public static UserEmailLoginType findByCode(String code) {
			for (UserEmailLoginType type : UserEmailLoginType.values()) {
				if (BaseUtils.equals(type.code(), code)) {
					return type;
				}
			}
			return DemoEmailLogin;
		}
        public abstract String code();
      }
    
    public String email() {
    	return UserCredentials.decrypt(m_email);
    }
    
    public String password() {
    	return UserCredentials.decrypt(m_password);
    }
    public String passwordToConfirm() {
    	return UserCredentials.decrypt(m_passwordToConfirm);
    }  
    
    


	public UserCredentialsForDemoEmail(String emailRaw, String passwordRaw, String passwordToConfirmRaw, Boolean gdprAllowed) {
		this(emailRaw, passwordRaw, passwordToConfirmRaw, gdprAllowed, UserEmailLoginType.DemoEmailLogin);
	}

	public UserCredentialsForDemoEmail(String emailRaw, String passwordRaw, String passwordToConfirmRaw, Boolean gdprAllowed, UserEmailLoginType emailLoginType) {
		m_email = UserCredentials.encrypt(emailRaw);
		m_password = UserCredentials.encrypt(passwordRaw);
		m_passwordToConfirm = UserCredentials.encrypt(passwordToConfirmRaw);
		m_gdprAllowed = gdprAllowed;
		m_emailLoginType = emailLoginType;
	}

	@Override
	public String toString() {
		boolean logAuthSecrets = AuthenticationHandler.logAuthSecrets();
		// Starts from the type's display name, for example "Demo Login->", and shows ciphertext
		// unless secret logging is on; the confirmation password is never printed.
		StringBuilder sb = new StringBuilder(m_emailLoginType.toString()).append("->" );
		sb.append(logAuthSecrets ? email() : m_email);
		sb.append("; pwd=");
		sb.append(logAuthSecrets ? password() : m_password);
		return sb.toString();
	}
	
	@Override
	public boolean equals(Object obj) {
		boolean rc = false;
		if (obj instanceof UserCredentialsForDemoEmail) {
			if (obj == this) {
				rc = true;
			} else {
				UserCredentialsForDemoEmail u2 = (UserCredentialsForDemoEmail)obj;
				// Both sides are decrypted so the comparison works on plaintext, with only the
				// email compared ignoring case.
				rc = S.equalsIgnoreCase(email(), u2.email()) 
						&& BaseUtils.equals(password(), u2.password())
						&& BaseUtils.equals(m_emailLoginType, u2.m_emailLoginType);
			}
		}
		return rc;
	}
	public Boolean gdprAllowed() {
		return m_gdprAllowed;
	}
	public void gdprAllowed(Boolean gdprAllowed) {
		m_gdprAllowed = gdprAllowed;
	}
	public UserEmailLoginType type() {
		return m_emailLoginType;
	}
	
}
