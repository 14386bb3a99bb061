/*
 * Holds the state of one login attempt: credentials, a login id taken from the millisecond clock,
 * user type, farm name, and connected, compete and redirect flags. The copy constructor and
 * localSwitchToTokens build new instances, so the source object's fields are left as they were.
 * onLoggedIn and reset move the connected flag, and regenerateId restamps the id. toString builds
 * a log line in which every login name and alias is passed through
 * StringUtils.encryptUserFileName.
 */
package amc.connection;

import com.connection.auth2.LoadedTokenDataList;
import com.connection.connect.UserType;
import com.connection.util.BaseUtils;

import login.UserCredentials;

import utils.S;
import utils.StringUtils;

public class LoginParameters {
    public UserCredentials m_userCredentials;
    public long m_loginId;
    public boolean m_connected = false;
    public boolean m_compete;
    public UserType m_userType;

    public String m_farmName;
    public boolean m_disableRedirect;

    /**
     * Uses the current time in milliseconds as the login id, so two instances made in the same
     * millisecond share an id.
     */
    public LoginParameters(UserCredentials userCredentials, boolean compete, UserType userType, boolean connected, boolean disableRedirect) {
        this(userCredentials, System.currentTimeMillis(), compete, userType, connected, disableRedirect);
    }

    public LoginParameters(UserCredentials userCredentials, long loginId, boolean compete, UserType userType, boolean connected, boolean disableRedirect) {
        m_userCredentials = userCredentials;
        m_loginId = loginId;
        m_compete = compete;
        m_userType = userType;
        // The passed connected flag is kept only when the credentials are the very
        // UserCredentials.FREE instance (reference comparison); for any other credentials the
        // field starts false.
        m_connected = m_userCredentials == UserCredentials.FREE && connected;
        m_disableRedirect = disableRedirect;
    }

    /**
     * Field-by-field copy: the credentials and user type objects are shared by reference. Unlike
     * the other constructors, this one copies m_farmName and takes m_connected as is, without the
     * FREE check.
     */
    public LoginParameters(LoginParameters loginParameters) {
        m_userCredentials = loginParameters.m_userCredentials;
        m_loginId = loginParameters.m_loginId;
        m_compete = loginParameters.m_compete;
        m_userType = loginParameters.m_userType;
        m_farmName = loginParameters.m_farmName;
        m_connected = loginParameters.m_connected;
        m_disableRedirect = loginParameters.m_disableRedirect;
    }

    public LoginParameters localSwitchToTokens(LoadedTokenDataList tokens) {
        LoginParameters switchToParams = new LoginParameters(this);
        // The new credentials keep the login name and the simulated-trading choice, pass null as
        // the second argument and carry the given tokens; this instance keeps its own credentials.
        switchToParams.m_userCredentials = new UserCredentials(m_userCredentials.loginName(), null , tokens, m_userCredentials.isSimulatedTradingSelected());
        S.log("localSwitchToTokens:" + switchToParams, true);
        return switchToParams;
    }

    /**
     * A fresh timestamp id; calling it twice within one millisecond yields the same value.
     */
    public void regenerateId() {
        m_loginId = System.currentTimeMillis();
    }

    public UserCredentials userCredentials() { return m_userCredentials; }

    public UserType userType() { return m_userType; }

    public long loginId() {
        return m_loginId;
    }

    public String farmName() { return m_farmName; }
    public void farmName(String farmName) {
        m_farmName = farmName;
    }

    public void compete(boolean compete) {
        m_compete = compete;
    }

    public boolean compete() {
        return m_compete;
    }

    public boolean connected() {
        return m_connected;
    }

    public boolean disableRedirect() {
        return m_disableRedirect;
    }

    /**
     * Marks the login done and clears compete, so compete() reads false until compete(true) is
     * called again.
     */
    public void onLoggedIn() {
        m_connected = true;
        m_compete = false;
    }

    /**
     * Only the connected flag is cleared; id, farm name and compete stay as they were.
     */
    public void reset() {
        m_connected = false;
    }

    /**
     * Dereferences m_userCredentials, so it needs non-null credentials. The farm part appears only
     * when isNotNull accepts the farm name, and the paperUser part repeats the encrypted login
     * name.
     */
    @Override public String toString() {
        return new StringBuilder()
                .append(BaseUtils.isNotNull(m_farmName) ? "farm=" + m_farmName + ";" : "")
                .append("user[trading mode=")
                .append(m_userCredentials.isSimulatedTradingSelected() ? "PAPER;" : "LIVE;")
                .append(StringUtils.encryptUserFileName(m_userCredentials.loginName()))
                .append(m_userCredentials.isSimulatedTradingPaperUser() ? " paperUser=" + StringUtils.encryptUserFileName(m_userCredentials.loginName()) + "(simulated trading)" : "")
                .append(BaseUtils.isNotNull(m_userCredentials.userNameFromAlias()) ? " user name from alias=" + StringUtils.encryptUserFileName(m_userCredentials.userNameFromAlias()) : "")
                .append(" id=" + m_loginId)
                .append(" type=" + m_userType)
                .append(" token=" + m_userCredentials.tokenData())
                .append(m_connected ? " connected" : "")
                .append(m_compete ? " compete" : "")
                .append("]")
                .toString();
    }
}
