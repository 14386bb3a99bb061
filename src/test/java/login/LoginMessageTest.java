package login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.connection.auth2.ClientVersionRange;
import com.connection.auth2.MobileAuthParams;
import com.lannelor.handydsa.TwsApp;
import com.lannelor.shared.app.BaseTwsPlatform;
import com.lannelor.shared.interfaces.SharedFactory;

import messages.MapIntToString;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The "A" login message that Control.login sends first, as it goes on the wire. */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(application = TwsApp.class)
public class LoginMessageTest {

    /** Credentials are encrypted by the app's Client, made once the platform is up, as the app's start does. */
    @Before
    public void startPlatform() {
        SharedFactory.initPlatformIfNeeded(BaseTwsPlatform.PlatformContext.TwsApp);
        SharedFactory.getClient();
    }

    private static String frame(UserCredentials credentials, boolean competing) {
        MobileAuthParams authParams = new MobileAuthParams().authProtocolBitMask(5).versionRange(new ClientVersionRange(38, 41));
        LoginMessage message = LoginMessage.createLoginMessage(credentials, 1234L, competing, "tag", false, null, authParams,
                false, null, false, null, null, false);
        String frame = message.encodeMessage();
        assertTrue(frame.startsWith("8=FIX.4.1\0019="));
        return frame;
    }

    private static MapIntToString sent(UserCredentials credentials, boolean competing) {
        return MapIntToString.parse(frame(credentials, competing));
    }

    @Test
    public void carriesRoutingClientIdAuthMaskAndVersionRange() {
        MapIntToString tags = sent(new UserCredentials("Alice", "secret"), false);
        assertEquals("A", tags.getStr(35));
        assertTrue(tags.getStr(320).length() > 0);
        // user name lower-cased, routed to the default farm (the parser keeps no tag 96: FIX raw data)
        assertTrue(frame(new UserCredentials("Alice", "secret"), false).contains("\00196=Salice/17/iserver\001"));
        assertEquals("5", tags.getStr(7079));
        assertEquals("0", tags.getStr(7500));
        assertEquals("1234", tags.getStr(7999));
        assertEquals("2", tags.getStr(7042));
        assertEquals("38..41", tags.getStr(8285));
        // compact login: no user name field, and the password never travels
        assertFalse(tags.containsKey(7001));
        assertFalse(tags.values().contains("secret"));
    }

    @Test
    public void competingAndSimulatedTradingChangeTheirFields() {
        MapIntToString tags = sent(new UserCredentials("bob", "pw", null, true), true);
        assertEquals("1", tags.getStr(7500));
        assertEquals("4", tags.getStr(7042));
    }
}
