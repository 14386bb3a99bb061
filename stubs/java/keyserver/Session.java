// Stand-in key server (see KeyServer): what one JSESSIONID holds between the app's requests: the user the
// SRP exchange proved, the second factor and SMS code of the enrollment, and the OCRA challenge handed out.
package keyserver;

import java.math.BigInteger;

final class Session {
    final String id;
    Directory.User user;
    BigInteger a;
    BigInteger b;
    BigInteger bPub;
    /** The SRP session key, once the client proved the password */
    BigInteger key;
    /** The second factor's code sent, and whether the login passed it (or needed none) */
    String secondFactorCode;
    boolean secondFactorPassed;
    /** The activation or recovery code sent by SMS, and whether the app gave it back */
    String smsCode;
    boolean smsCodeValid;
    String challenge;
    /** Whether a key (serial number and device) named the session's user, for the banking lists read without one */
    boolean bankingKey;

    Session(String id) {
        this.id = id;
    }

    boolean loggedIn() {
        return key != null && secondFactorPassed;
    }
}
