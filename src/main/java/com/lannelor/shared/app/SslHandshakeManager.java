/*
 * Process-wide, static registry of certificates the user accepted for each host, plus one listener
 * slot for reporting certificate problems. saveAccepted appends to a host's list, isAccepted tests
 * membership with List.contains, and okCertificate removes every certificate stored under a key.
 */
package com.lannelor.shared.app;

import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class SslHandshakeManager {

    public static Map s_accepted= new HashMap();

    public static ISSLHandshakeListener s_listener;

    public static boolean certificateProblem(String host, X509Certificate cert, String errorMsg) {
        ISSLHandshakeListener listener = s_listener;
        if( listener != null ) {
            // The listener, if any, is read once into a local, so a concurrent listener(...) call
            // cannot null it between check and call.
            listener.certificateProblem(host, cert, errorMsg);
        }
        // Returns true whether or not a listener was registered.
        return true;
    }

    //--------------------------------------------------------------------------------------------------------------------
    public static void saveAccepted( String host, X509Certificate cert) {
        // A host's list is created on its first accept. Accepting the same certificate twice
        // stores it twice.
        List certs= (List)s_accepted.get(host);
        if(certs== null) {
            certs= new ArrayList();
            s_accepted.put(host, certs);
        }
        certs.add(cert);
    }

    public static void okCertificate(String tag) {
        s_accepted.remove(tag);
    }

    public static boolean isAccepted( String host, X509Certificate cert) {
        List certs= (List)s_accepted.get(host);
        // False when nothing was ever accepted for the host.
        return certs !=null && certs.contains(cert);
    }
    //--------------------------------------------------------------------------------------------------------------------

    public static void listener(ISSLHandshakeListener listener) {
        s_listener= listener;
    }

    //--------------------------------------------------------------------------------------------------------------------

    public interface ISSLHandshakeListener {
        public void certificateProblem(String host, X509Certificate cert, String errorMsg);
    }

}
