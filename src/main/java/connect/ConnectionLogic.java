/*
 * Connection logic that takes login, connection, SSL and hot-backup settings from Control. It also
 * sends hot-backup pings through Control.
 */
package connect;

import com.connection.connect.BaseConnectLogic;
import com.connection.connect.UserType;
import com.connection.util.BaseLog;
import com.connection.util.IntCodeText;

import control.Control;

import utils.S;

public abstract class ConnectionLogic extends BaseConnectLogic {

    public final Control control() {
        return Control.instance();
    }

    public ConnectionLogic(boolean lockPortraitScreen, boolean renderMonitorProgress) {
        super(lockPortraitScreen, renderMonitorProgress, BaseLog.instance());
    }

    @Override
    public boolean isLoggedIn() {
        return control().isLoggedIn();
    }

    @Override
    public boolean isConnected() {
        return control().isConnected();
    }

    @Override
    public boolean useSsl() {
        return control().useSsl();
    }

    @Override
    public boolean logAll() {
        return Control.logAll();
    }

    @Override
    public boolean allowHotBackup() {
        return control().allowedFeatures().allowHotBackup();
    }

    @Override
    public UserType uniteFreeUsersIfNeeded(UserType ut) {
        return UserType.uniteFreeUsers(ut);
    }

    @Override
    public String correctForSslIfNeeded(String pHost, UserType ut) {
        // The host is parsed into host and port and turned back into a string. That string is
        // returned unless SSL is enabled in the config for it.
        IntCodeText hp = parseHostPort(pHost);
        String sHostPort = getHostPortStr(hp);
        boolean useSsl = useSslInConfig(sHostPort);
        if (useSsl) {
            IntCodeText correctHp = BaseConnectLogic.correctHostPort(hp, true);
            // When SSL applies and correctHostPort gives a different host-port, the original host
            // text is kept and the port is replaced by 4001.
            if (!hp.equals(correctHp)) {
                sHostPort = hp.text() + ":4001"; // correct port
                S.log("Due SSL connection settings the Primary Host is changed from '" + pHost + "' to '" + sHostPort + "'", true);
            }
        }
        return sHostPort;
    }

    @Override
    public void sendTotBackupPingMessage(String pingServer, String hostBasename) {
        HotBackupPingMessage msg = HotBackupPingMessage.createHotBackupPingMessage(pingServer, hostBasename);
        // The ping goes out through Control's sendMessage with a null second argument.
        control().sendMessage(msg, null);
    }

    @Override
    public BaseConnectLogic.ProbedHostConfig[] probedConfig() {
        return BaseConnectLogic.ALL_CONFIGS;
    }
}
