/*
 * Builds TLS socket factories whose server check combines the platform's default chain validation
 * with a match of the hostname against the names in the leaf certificate. Failures from either
 * step are collected as messages. If there are any, the handshake continues only when
 * SslHandshakeManager reports that this certificate was accepted for the host; otherwise a
 * HostnameVerificationException carrying the certificate and the messages is thrown. Certificate
 * names come from the DNS and IP subject alternative names plus every CN value of the subject.
 * Each name is turned into a case-insensitive regex that supports '*' and '?' wildcards.
 */
package com.lannelor.shared.app;

import android.net.http.X509TrustManagerExtensions;

import com.lannelor.shared.R;
import com.lannelor.shared.i18n.L;
import com.lannelor.shared.persistent.Config;
import com.connection.util.BaseUtils;

import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.Principal;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import javax.net.SocketFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import utils.S;

public abstract class HostnameVerifier {
    /**
     * When true, even a certificate with no errors goes through the user-acceptance check, so the
     * handshake fails unless that certificate was accepted for the host.
     */
    public static boolean s_simulateBadCertificate;
    
    /**
     * The hostname is captured by the trust manager, so each returned factory verifies only
     * against the host it was created for; any setup failure is rethrown as an IOException whose
     * message includes the cause.
     */
    public static SocketFactory sslSocketFactory(final String hostname) throws IOException {
        
        try {
            X509TrustManager x509TrustManager = new X509TrustManager() {
                @Override
                public void checkServerTrusted(X509Certificate[] chain, String authType) throws HostnameVerificationException {
                    final String serverHostname = hostname;
                    boolean emulator = serverHostname.equals("10.0.2.2"); //android emulator hostname
                    // Errors accumulate in order, chain failure first and then name mismatch, and
                    // later become the numbered lines of the exception message.
                    List<String> errors = new ArrayList<>();
    
                    if (!emulator) {//workaround to enable emulator
                        try {
                            checkDefaultServerTrusted(chain, authType, serverHostname);
                        } catch (CertificateException e) {
                            S.err(e);
                            errors.add(e.getMessage());
                        }
                    }
    
                    // Only the first certificate of the chain, the server's own, is compared with
                    // the host name.
                    X509Certificate x509Certificate = chain[0];
                    if (!doesCertificateHostnameMatch(x509Certificate, serverHostname)) {
                        S.log("certificate does not match hostname=" + serverHostname);
                        errors.add(L.getString(R.string.HOSTNAME_DOES_NOT_MATCH));
                    }
                    
                    // For example, a chain the platform accepts but issued for another name yields
                    // one error, the localized mismatch text, and the handshake then depends on
                    // the user having accepted this certificate for this host.
                    if(!errors.isEmpty()) {
                        throwIfNotAccepted(serverHostname, x509Certificate, errors);
                    } else if (s_simulateBadCertificate) {//disabled by default
                        throwIfNotAccepted(serverHostname, x509Certificate, errors);
                    } else {
                        S.log("got valid certificate for hostname=" + serverHostname);
                        SslHandshakeManager.okCertificate(serverHostname);
                    }
                }

                // a bad certificate passes only if the user has accepted it for this host
                public void throwIfNotAccepted(String host, X509Certificate certificate, List<String> errors) throws HostnameVerificationException {
                    // Returning normally lets the handshake go on; an empty error list reaches
                    // here only through s_simulateBadCertificate.
                    if (!SslHandshakeManager.isAccepted(host, certificate)) {
                        throw new HostnameVerificationException(certificate, errors);
                    }
                    S.log("Bad certificate, but accepted by user for hostName=" + host);
                }

                @Override
                public void checkClientTrusted(X509Certificate[] chain, String authType) {}

                @Override
                public X509Certificate[] getAcceptedIssuers() {
                    return null;
                }
            };
            
            // Null key managers and a null random source leave those to the provider's defaults;
            // only the trust manager is replaced.
            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, new TrustManager[] { x509TrustManager }, null);
            
            return sslContext.getSocketFactory();
        } catch (Exception e) {
            throw new IOException("Unable to initialize SSL Factory: " + e);
        }
    }
    
    /**
     * Validates against the system's default trust store, since the factory is initialised with a
     * null KeyStore. A plain check is tried first, and only if it fails is the hostname-aware
     * Android extension tried. Only a failure of both throws, using the inner cause's message when
     * there is one. If the factory returns no X509TrustManager at all, the method returns without
     * throwing.
     */
    public static void checkDefaultServerTrusted(X509Certificate[] chain, String authType, String hostname) throws CertificateException {
        try {
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init((KeyStore) null);
            TrustManager[] trustManagers = tmf.getTrustManagers();
            
            if (trustManagers == null)
                throw new CertificateException("Missing trust manager");
            
            for (TrustManager trustManager : trustManagers) {
                if (!(trustManager instanceof X509TrustManager))
                    continue;
                
                X509TrustManager x509TrustManager = (X509TrustManager) trustManager;
                
                CertificateException lastException = null;
                try {
                    checkServerTrusted(chain, x509TrustManager, authType);
                } catch (CertificateException e) {
                    S.err("checkServerTrusted error: " + e);
                    reportCrashlyticsEvent(e, null);
                    lastException = e;
                }
                
                if (lastException != null) {
                    try {
                        checkServerTrustedWithHost(chain, x509TrustManager, authType, hostname);
                    } catch (CertificateException e) {
                        S.err("checkServerTrustedWithHost error: " + e);
                        reportCrashlyticsEvent(e, "fallback");
                        Throwable cause = e.getCause();
                        // For example, a wrapped validation error becomes "Invalid certificate:"
                        // followed by the cause's message, with the fallback exception kept as the
                        // cause.
                        throw new CertificateException("Invalid certificate:" + (cause != null ? cause.getMessage() : e.getMessage()), e);
                    }
                }
                // Stops after the first X509TrustManager whether it passed or failed, so any
                // further managers are never consulted.
                break;
            }
        } catch (KeyStoreException e) {
            throw new CertificateException("SSL KeyStore invalid", e);
        } catch (NoSuchAlgorithmException e1) {
            throw new CertificateException("SSL server trust problem", e1);
        }
    }
    
    public static void checkServerTrusted(X509Certificate[] chain, X509TrustManager trustManagerCallback, String authType) throws CertificateException {
        trustManagerCallback.checkServerTrusted(chain, authType);
    }
    
    public static void checkServerTrustedWithHost(X509Certificate[] chain, X509TrustManager trustManagerCallback, String authType, String host) throws CertificateException {
        // Wraps the given manager in Android's X509TrustManagerExtensions so the host name is
        // passed along to the platform's chain check.
        X509TrustManagerExtensions trustManager = new X509TrustManagerExtensions(trustManagerCallback);
        trustManager.checkServerTrusted(chain, authType, host);
    }
    
    /**
     * Sends an analytics crash event only when the exception message contains "checkServerTrusted"
     * in any letter case; other failures are only logged by the caller. The username goes through
     * Analytics.encrypt before it is attached. A non-null tag is shown in parentheses, as in "SSL
     * certificate(fallback): <exception>".
     */
    public static void reportCrashlyticsEvent(Exception exception, String s) {
        if (BaseUtils.notNull(exception.getMessage()).toLowerCase().contains("checkServerTrusted".toLowerCase())) {
            Map<String, String> params = new HashMap<>();
            params.put(Analytics.Param.METHOD.id(), Analytics.encrypt(Config.INSTANCE.username()));
            params.put(Analytics.Param.ERROR.id(), String.format("SSL certificate%s: %s", BaseUtils.isNotNull(s) ? "(" + s + ")" : "", exception));
            Analytics.logCrashlyticsEvent(Analytics.Event.CRASH, exception, params);
        }
    }
    
    /**
     * Returns true at the first matching name; a certificate with no usable names, or one that is
     * not X509, never matches.
     */
    public static boolean doesCertificateHostnameMatch(Certificate cert, String hostname) {
        boolean matched = false;
        for (String h : getCertficateHostnameList(cert)) {
            S.log("Checking " + hostname + " against " + h);
            if (verifyHostname(h, hostname)) {
                matched = true;
                break;
            }
        }
        return matched;
    }
    
    public static boolean verifyHostname(String certificateHost, String hostname) {
        // Names rejected by BaseUtils.isNotNull are skipped rather than compiled, and matches()
        // requires the whole hostname to fit the pattern.
        return BaseUtils.isNotNull(certificateHost) && createPatternFromCertificateHostname(certificateHost).matcher(hostname).matches();
    }

    /**
     * Translates a certificate name into a regex: '*' becomes one label optionally followed by a
     * second, '?' one non-dot character and '.' a literal dot, and all other characters are
     * literal. For "*.example.com" the pattern is [^.]*(\.[^.]*)?\.\Qexample\E\.\Qcom\E, which
     * matches "a.example.com" and "a.b.example.com" but not "example.com".
     */
    public static Pattern createPatternFromCertificateHostname(String certificateHostname) {
        // Tracks whether a \Q...\E literal section is open: a literal character opens one if
        // needed, metacharacters close it first, and toString closes a trailing open one so
        // quoting is always balanced.
        class RegexQuotedStringBuilder {

            private StringBuilder m_patternStr = new StringBuilder();
            private boolean m_quoted = false;

            void appendChar(char ch) {
                if (!m_quoted) {
                    m_patternStr.append("\\Q");
                    m_quoted = true;
                }
                m_patternStr.append(ch);
            }

            void appendMetachars(String chars) {
                if (m_quoted) {
                    m_patternStr.append("\\E");
                    m_quoted = false;
                }
                m_patternStr.append(chars);
            }

            @Override
            public String toString() {
                String regex = m_patternStr.toString();
                if (m_quoted) {
                    regex += "\\E";
                }
                return regex;
            }
        }
        RegexQuotedStringBuilder pattern = new RegexQuotedStringBuilder();
        for (char ch : certificateHostname.toCharArray()) {
            switch (ch) {
                case '*':
                    pattern.appendMetachars("[^.]*(\\.[^.]*)?");
                    break;

                case '?':
                    pattern.appendMetachars("[^.]");
                    break;

                case '.':
                    pattern.appendMetachars("\\.");
                    break;

                default:
                    pattern.appendChar(ch);
                    break;
            }
        }
        // Matching ignores case, so "A.Example.COM" fits a lower-case certificate name.
        return Pattern.compile(pattern.toString(), Pattern.CASE_INSENSITIVE);
    }

    /**
     * Names from the SAN extension and from the subject CN go into one set, so duplicates collapse
     * and order is not kept; a certificate that is not X509 yields an empty array.
     */
    public static String[] getCertficateHostnameList(Certificate cert) {
        Set<String> hostnames = new HashSet<>();
        
        if (cert instanceof X509Certificate) {
            X509Certificate xcert = (X509Certificate) cert;
            addSubjectAlternateNames(hostnames, xcert);
            addCNNames(hostnames, xcert);
            
            S.log("getCertficateHostnameList: " + hostnames);
        }
        
        return hostnames.toArray(new String[hostnames.size()]);
    }

    /**
     * Only entries whose type is the Integer 2 (DNS name) or 7 (IP address) with a String value
     * are kept; a SAN extension that cannot be parsed is logged and adds nothing.
     */
    public static void addSubjectAlternateNames(Collection<String> hostnames, X509Certificate xcert) {
        try {
            Collection<List<?>> subjectAltNames = xcert.getSubjectAlternativeNames();
            if (subjectAltNames != null) {
                for (List<?> item : subjectAltNames) {
                    if (item.size() >= 2) {
                        Object sanType = item.get(0);
                        Object sanValue = item.get(1);
                        if ((sanType instanceof Integer) &&
                                (sanValue instanceof String)) {
                            int sanTypeVal = ((Integer) sanType).intValue();
                            if ((sanTypeVal == 2) || (sanTypeVal == 7)) {
                                hostnames.add(sanValue.toString());
                            }
                        }
                    }
                }
            }
            
        } catch (CertificateParsingException ex) {
            S.err("Certificate has an invalid SAN", ex);
        }
    }

    /**
     * Reads the subject's distinguished name string and hands it to parseName, which pulls out
     * every CN value.
     */
    public static void addCNNames(Collection<String> hostnames, X509Certificate xcert) {
        Principal principal = xcert.getSubjectX500Principal();
        if (principal != null) {
            String subjectName = principal.getName();
            if (subjectName != null) {
                parseName(hostnames, subjectName);
            }
        }
    }

    public static void parseName(Collection<String> hostnames, String name) {
        // format:
        // { attribute [ = value ] } separator attribute [ = value ] }
        // with separator = ',', ';', '/' (sometimes ':')
        // values can be quoted with '"' and with BER encoding may be contained in #.
        // names can be upper case OID or lower case description
        // values that are '\' encoded contain the \ + value
        // values of type # contain the octet string before conversion to UTF-8
        int pos = 0;
        // Each pass finds the next "CN=" at or after pos and ends the value at the next comma not
        // preceded by a backslash, or at the end of the string; the loop stops once no such comma
        // remains. For "CN=a.example.com,O=Org" it adds "a.example.com". Because "\," is unescaped
        // before splitting on commas, "CN=a\,b" still adds two names, "a" and "b", each trimmed.
        for (int pos_eq = name.indexOf("CN=", pos); (pos_eq != -1) && (pos != -1); pos_eq = name.indexOf("CN=", pos)) {
            int start = pos_eq;
            pos = name.indexOf(",", start);
            if (pos != -1) {
                while (name.charAt(pos - 1) == '\\') {
                    pos = name.indexOf(",", pos + 1);
                    if (pos == -1)
                        break;
                }
            }
            
            int ei = start + 3;
            int ep = (pos != -1) ? pos : name.length();
            int elen = ep - ei;
            String values = name.substring(ei, ei + elen).trim().replace("\\,", ",");
            String[] value = values.split(",");
            for (int j = 0; j < value.length; ++j) {
                value[j] = value[j].trim();
            }
            hostnames.addAll(Arrays.asList(value));
        }
    }

    /**
     * Carries the leaf certificate and the collected error texts so a caller can show them and
     * offer acceptance; the caller's list object is kept as passed.
     */
    public static class HostnameVerificationException extends CertificateException {
        public final X509Certificate m_certificate;
        public final List<String>     m_errors;

        /**
         * Numbers the lines only when there are two or more errors: ["a","b"] gives "1. a\n2. b",
         * ["a"] gives just "a", and an empty list gives "".
         */
        @Override
        public String getMessage() {
            
            ArrayList<String> errors = new ArrayList<>(m_errors);
            StringBuilder sb = new StringBuilder();
            int index = 0;
            for (String err : errors) {
                if (sb.length() > 0)
                    sb.append("\n");
                if (errors.size() > 1) {
                    index++;
                    sb.append(index + ". ");
                }
                
                sb.append(err);
            }

            return sb.toString();
        }

        public HostnameVerificationException(X509Certificate certificate, List<String> errors) {
            // The base message stays unset; the text comes only from the overridden getMessage.
            super();

            m_certificate = certificate;
            m_errors = errors;
        }
        
        public X509Certificate certificate() {
            return m_certificate;
        }
    }
}
