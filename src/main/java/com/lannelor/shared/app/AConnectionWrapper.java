/*
 * Provides the Android connection wrapper that BaseConnectionWrapper builds through the factory
 * registered in initFactory. openSocket creates a socket through AConnectionLogic, connects it to
 * the SSL-corrected port within the configured timeout, records login telemetry around the
 * connect, tunes buffering and Nagle, and only then stores the socket. getInputStream turns a
 * hostname verification failure into a FinishConnectionException when SslHandshakeManager accepts
 * the certificate problem. getCertificate reads the peer's leaf certificate from the stored SSL
 * socket.
 */
package com.lannelor.shared.app;

import android.content.Context;
import android.os.PowerManager;

import com.lannelor.shared.interfaces.SharedFactory;
import com.lannelor.shared.persistent.Config;
import com.connection.connect.BaseConnectLogic;
import com.connection.connect.Connection;
import com.connection.connect.ConnectionParams;

import connect.BaseConnectionWrapper;

import control.LoginTelemetryManager;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;

import utils.S;

public class AConnectionWrapper extends BaseConnectionWrapper {
    public boolean m_hasMoreNetConfigs = true;

    public AConnectionWrapper(ConnectionParams params) {
        super(params);
    }

    public static void initFactory() {
        // The constructor reference serves as the factory, so each ConnectionParams passed to it
        // gets a new instance of this subclass.
        BaseConnectionWrapper.setFactory( AConnectionWrapper::new);
    }

    @Override
    public InputStream getInputStream() throws IOException {
        try {
            return super.getInputStream();
        } catch (IOException e) {
            // Only SSLExceptions that carry a cause are examined, and every other IOException is
            // rethrown unchanged.
            if (e instanceof SSLException && e.getCause() != null) {
                SSLException ssl = (SSLException)e;
                Throwable cause = ssl.getCause();
                S.err("got SSLException, cause=" + cause.getClass() + "  " + cause.getMessage(), cause);
                if (cause instanceof HostnameVerifier.HostnameVerificationException) {
                    HostnameVerifier.HostnameVerificationException ex = (HostnameVerifier.HostnameVerificationException)cause;
                    X509Certificate certificate = ex.certificate();
                    // The host, the certificate and the message go to SslHandshakeManager. A true
                    // result ends the connection with a FinishConnectionException wrapping the
                    // original error, while false falls through to the rethrow.
                    boolean continueWithExpiredCertificate = SslHandshakeManager.certificateProblem(connectionParams().host(), certificate, cause.getMessage());
                    if (continueWithExpiredCertificate) {
                        throw new Connection.FinishConnectionException(e);
                    }

                }
            }
            // rethrow
            throw e;
        }
    }

    /** Open socket, or if SSL, open SSL socket.
     * Open socket but do not wait for a reply yet.
     * @throws IOException*/
    @Override public void openSocket() throws IOException {
        Socket s = null;
        try {
            ConnectionParams params = connectionParams();
            if (S.extLogEnabled()) {
                S.log("AConnectionWrapper: opening socket for " + params);
            }
            s = AConnectionLogic.createSslOrPlainSocket(params);

            // The connect uses this corrected port, while telemetry below still reports
            // params.port().
            int port = BaseConnectLogic.correctPortForSslIfNeeded(params);
            InetSocketAddress endpoint = new InetSocketAddress( params.host(), port);

            if (sendTelemetry()) {
                boolean isPowerSaveModeOn = false;
                // Throwable is caught so that a failing power-service lookup only loses the flag
                // and never blocks the connect.
                try {
                    PowerManager pm = (PowerManager) SharedFactory.getTwsApp().instance().getSystemService(Context.POWER_SERVICE);
                    if (pm != null) {
                        isPowerSaveModeOn = pm.isPowerSaveMode();
                    }
                } catch (Throwable e) {
                    S.err("Failed to get isPowerSaveMode", e);
                }
                // The REST telemetry URL is passed only on a public network, and null otherwise.
                LoginTelemetryManager.getInstance().socketOpenStart(params.host(), params.port(),
                        BaseConnectLogic.instance().currentAttempt(), BaseClient.instance().loginParameters(),
                        Config.INSTANCE.isPublicNetwork() ? Config.INSTANCE.restTelemetryUrl() : null,
                        isPowerSaveModeOn);
            }
            // The long timeout from BaseConnectLogic is narrowed to int milliseconds for
            // Socket.connect.
            s.connect( endpoint, (int) BaseConnectLogic.instance().socketOpenTimeout() ); // this will throw if connection fails

            // This is reached only when connect succeeds; a failed connect throws past it.
            if (sendTelemetry()) {
                LoginTelemetryManager.getInstance().socketEnd();
            }

            if (S.extLogEnabled()) {
                S.log("AConnectionWrapper: socket opened: " + s);
            }
            // reduce latency even more
            boolean oldDelay = s.getTcpNoDelay();
            // The receive buffer is raised to at least 65535 bytes but never lowered.
            if ( s.getReceiveBufferSize() < 65535 ) {
                s.setReceiveBufferSize( 65535);
            }
            if ( !oldDelay ) {
                s.setTcpNoDelay(true);
            }
            // The socket is stored only after connecting and tuning succeed. On IOException the
            // catch closes it and rethrows, so no socket is stored.
            socket(s);
        } catch (IOException e) {
            if (s != null) {
                s.close();
            }
            throw e;
        }
    }

    /** Get the certificate used by the socket.
     * If SSL is not used then only null is returned.
     *
     * @return the first peer X509Certificate if the socket uses SSL/TLS, else null. */
    public X509Certificate getCertificate() {
        Socket s = socket();
        if (!(s instanceof SSLSocket))
            return null;
        SSLSocket sslSocket = (SSLSocket)s;
        // SSLSocket.getSession starts a handshake if none has happened yet, and yields an invalid
        // session if that handshake fails.
        SSLSession session = sslSocket.getSession();
        try {
            Certificate[] peerCertificates = session.getPeerCertificates();
            if ( peerCertificates == null || peerCertificates.length == 0) {
                S.err("ERROR: no peer's Certificates");
                return null;
            }
            // The first entry of the peer chain is the server's own certificate, not a CA
            // certificate.
            Certificate cert = peerCertificates[0];
            if (cert instanceof X509Certificate) {
                return (X509Certificate)cert;
            } else {
                return null;
            }
        } catch (SSLPeerUnverifiedException e) {
            S.err("ERROR: the peer's identity has not been verified: " + e, e);
            return null;
        }
    }

}
