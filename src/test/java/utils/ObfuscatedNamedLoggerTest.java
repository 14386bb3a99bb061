package utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.connection.util.ILog;
import com.lannelor.handydsa.TwsApp;
import com.lannelor.shared.app.BaseTwsPlatform;
import com.lannelor.shared.interfaces.SharedFactory;
import com.lannelor.shared.util.BaseUIUtil;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** ObfuscatedNamedLogger masks user mentions in whatever it logs. */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(application = TwsApp.class)
public class ObfuscatedNamedLoggerTest {
    @Test
    public void anExceptionsMessageIsMasked() {
        SharedFactory.initPlatformIfNeeded(BaseTwsPlatform.PlatformContext.TwsApp);
        SharedFactory.getClient();
        BaseUIUtil.registerNewSecret("alice77");
        List<String> logged = new ArrayList<>();
        ILog saved = Log.s_commonLog;
        Log.s_commonLog = (ILog) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {ILog.class},
                (p, m, args) -> { if (args != null && args[0] instanceof String) logged.add((String) args[0]); return null; });
        try {
            new ObfuscatedNamedLogger("test").err(new Exception("no account for alice77"));
        } finally {
            Log.s_commonLog = saved;
            BaseUIUtil.clearSecrets();
        }
        // Exactly one String must reach the common log for one err call, so the check below looks
        // at the whole message.
        assertEquals(1, logged.size());
        assertFalse(logged.get(0), logged.get(0).contains("alice77"));
    }
}
