/*
 * Adapts the shared connection logic to this app by reading and writing login hosts, login and
 * ping times, and SSL and secure-connect settings through the Config singleton, and by querying or
 * updating the client through SharedFactory. initInstance reads the hot-backup setting, sets the
 * matching feature flag, then registers a new instance with BaseConnectLogic. The static helpers
 * are used elsewhere too: createSslOrPlainSocket returns an unconnected plain or SSL socket that
 * ping and the connection wrapper then connect, and parsePrinciple turns a comma-separated
 * key=value string into a map.
 */
package com.lannelor.shared.app;

import com.lannelor.shared.interfaces.SharedFactory;
import com.lannelor.shared.persistent.Config;
import com.connection.connect.BaseConnectLogic;
import com.connection.connect.ConnectionParams;
import com.connection.util.IntCodeText;

import connect.ConnectionLogic;

import control.AllowedFeatures;
import control.Control;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;

import javax.net.SocketFactory;
import javax.net.ssl.SSLSocketFactory;

import utils.BaseDeviceInfo;
import utils.S;

public class AConnectionLogic extends ConnectionLogic {

    @Override
    public String configLastLoginHost() {
        return Config.INSTANCE.lastLoginHost();
    }

    @Override
    public void configLastLoginHost(String host) {
        Config.INSTANCE.lastLoginHost(host);
    }

    @Override
    public String redirectHost(String ipAddress) {
        return Config.INSTANCE.redirectHost(ipAddress);
    }

    public AConnectionLogic(boolean allowHotBackup) {
        // The second superclass argument comes from the device's current coverage state.
        super(allowHotBackup, BaseDeviceInfo.instance().haveCoverage());
    }

    @Override
    public long getLastLoginTime() {
        return Config.INSTANCE.lastLoginTime();
    }

    @Override
    public boolean isPaidUser() {
        return SharedFactory.getClient().isPaidUser();
    }

    /** Tries to open a socket to the given host and port, then closes it.
     *  @return true if the connection could be made, false on an I/O error */
    @Override
    public boolean ping(IntCodeText hostPort) {
        // The host comes from the pair's text and the port from its code, and SSL follows the
        // global Control setting, not the per-host Config one.
        ConnectionParams params = new ConnectionParams("PingParams", hostPort.text(), hostPort.code(),
                Control.instance().useSsl(), false);
        Socket socket = null;
        try {
            socket = AConnectionLogic.createSslOrPlainSocket(params);
            // The factory returns an unconnected socket, so the connect here with a 5000 ms
            // timeout is the actual probe.
            socket.connect(new InetSocketAddress(params.host(), params.port()), 5000); // will throw if unable to connect
            return true;
        } catch (IOException e) {
            return false;
        }
        finally {
            // The socket is closed whether or not the connect succeeded, and a failing close is
            // ignored because the result is already decided.
            if (socket != null) {
                try { socket.close(); } catch (IOException e1) {}
            }
        }
    }

    @Override public long lastPingTime() {
        return Config.INSTANCE.lastPingTime();
    }

    @Override public void pingCompleted() {
        // Stores the current wall-clock milliseconds, which lastPingTime later reads back from
        // Config.
        Config.INSTANCE.lastPingTime( System.currentTimeMillis() );
    }

    @Override public void resetCustomFarm(String host) {
        SharedFactory.getClient().serverName(host);
    }
    @Override public boolean customFarmUsed(String host) {
        return SharedFactory.getClient().customFarmUsed(host) ;
    }
    @Override public boolean useSslInConfig(String host) {
        return Config.INSTANCE.useSsl(host);
    }
    @Override public void notifyProgress(String action, String elapsed, long timeLeft) {
        SharedFactory.getClient().beginCountdown(action, elapsed, timeLeft);
    }

    public static void initInstance() {
        boolean allowHotBackupConn = Config.INSTANCE.allowHotBackup();
        // The flag is set before the instance is installed, so the feature flag and the
        // constructor argument come from the same Config value.
        if (allowHotBackupConn) {
            Control.instance().allowedFeatures().setFlag(AllowedFeatures.HOT_BACKUP);
        }
        BaseConnectLogic.instance( new AConnectionLogic(allowHotBackupConn) );
    }

    @Override
    public boolean useSecureConnect() {
        // don't use the secure connection when using SSL
        return useSsl() ? false : Config.INSTANCE.useSecureConnect();
    }

    public static Socket createSslOrPlainSocket(ConnectionParams params) throws IOException {
        // With SSL off, a plain unconnected Socket is returned and no SSL factory is built.
        if (!params.isSsl() ) {
            if (S.extLogEnabled()) {
                S.log("using plain socket", true);
            }
            return new Socket();
        }
        SocketFactory factory = sslSocketFactory(params.host());
        return factory.createSocket();
    }

    public static SocketFactory sslSocketFactory(String host) {
        try {
            // If the custom factory for this host throws IOException, the error is logged and the
            // JVM default SSLSocketFactory is used instead, so callers always get a factory.
            return HostnameVerifier.sslSocketFactory(host);
        } catch (IOException e) {
            S.err("unable to create custom sslSocketFactory (will use default SSLSocketFactory): " + e, e);
            return SSLSocketFactory.getDefault();
        }
    }

    // parse the principle: comma-separated key=value pairs; a part without '=' is joined to the previous one
    public static Map parsePrinciple(String a) {
        Map t = new HashMap();
        // The -1 limit keeps trailing empty strings, so "a=1," yields ["a=1", ""], and the empty
        // last part is then appended to "a=1".
        String[] parts = a.split(",", -1);
        for (int i = 0; i < parts.length; i++) {
            String part = parts[i];
            if (i < parts.length-1) {
                String next = parts[i + 1];
                // Example: "cn=x,y,ou=z" splits into ["cn=x","y","ou=z"], so "y" is joined as
                // "cn=xy" with its comma dropped, and i skips past it. Only one following part is
                // joined, so in "a=1,b,c" the "c" stays alone and is dropped.
                if (next.indexOf("=") < 0) {
                    i++;
                    part += next;
                }
            }
            int iEqual = part.indexOf("=");
            // Parts that still have no '=' after joining are skipped.
            if (iEqual < 0) {
                continue;
            }
            // The split is at the first '=', so a value may itself contain '='.
            String key = part.substring(0, iEqual);
            String value = part.substring(iEqual + 1);
            // A repeated key overwrites the earlier value.
            t.put( trim(key), trim(value));
        }
        return t;
    }

    public static String trim(String str) {
        // Every double quote becomes a space before trimming, so quotes at the ends disappear but
        // inner quotes remain as spaces.
        str = str.replace('"', ' ');
        return str.trim();
    }
}
