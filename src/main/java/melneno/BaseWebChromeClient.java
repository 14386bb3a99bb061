/*
 * Receives JavaScript console messages from a WebView through WebChromeClient.onConsoleMessage.
 * Each message is tagged with "JBC:" and its line number, then passed to a different call on S
 * depending on its level.
 */
package melneno;

import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;

import com.lannelor.shared.app.ADeviceInfo;
import com.lannelor.shared.util.BaseUIUtil;

import utils.S;

/**
 * WC connector for javascript logging
 */
public class BaseWebChromeClient extends WebChromeClient {
    @Override
    public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
        final String msg = String.format(
                "JBC: %s line=%s",
                BaseUIUtil.obfuscateUserMentionsForLog(consoleMessage.message()),
                consoleMessage.lineNumber());
        // DEBUG goes to S.log when ADeviceInfo.isDailyOrDev() is true and to S.debug otherwise.
        // TIP passes that same check as the flag argument.
        switch (consoleMessage.messageLevel()) {
            case DEBUG:
                if (ADeviceInfo.isDailyOrDev()) {
                    S.log(msg, true);
                } else {
                    S.debug(msg);
                }
                break;
            case ERROR:
                S.err(msg);
                break;
            case WARNING:
                S.warning(msg);
                break;
            case LOG:
                S.log(msg, true);
                break;
            case TIP:
                S.log(msg, ADeviceInfo.isDailyOrDev());
                break;
        }
        // Returning true tells the WebView that the client handled the message. This happens for
        // every level.
        return true;
    }
}
