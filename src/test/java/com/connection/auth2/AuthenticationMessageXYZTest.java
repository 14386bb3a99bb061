/*
 * Drives AuthenticationMessageXYZ's login handlers on an AuthenticationProtocol. The auth params
 * message (id 2) must answer with A = g^ra mod N (id 3); the server params message (id 4) must
 * answer with the client proof M1 (id 5) and store the session key; a PASSED result (id 6) whose
 * M2 does not match must not authenticate. Setup brings up the platform and client, installs a
 * pass-through security provider, a SHA-1 digest factory and a synchronous UI-thread runner, and
 * allows long passwords; restore() puts the static state back.
 */
package com.connection.auth2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import amc.encryption.SHA1DigestWrapper;

import com.connection.util.IRaltaRaFactory;
import com.connection.util.ISecurityProvider;
import com.connection.util.RaltaRaFactory;
import com.lannelor.handydsa.TwsApp;
import com.lannelor.shared.app.BaseTwsPlatform;
import com.lannelor.shared.interfaces.SharedFactory;

import java.math.BigInteger;
import java.security.MessageDigest;

import login.UserCredentials;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The password step of the login (SRP-6 with SHA-1 and k = 3, as the client computes it), checked
 * against the same values computed here with java.math.BigInteger on the 1024-bit group of RFC 5054.
 */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(application = TwsApp.class)
public class AuthenticationMessageXYZTest {
    private static final BigInteger N = new BigInteger(
            "EEAF0AB9ADB38DD69C33F80AFA8FC5E86072618775FF3C0B9EA2314C9C256576D674DF7496EA81D3383B4813D692C6E0E0D5D8E250B98BE4"
          + "8E495C1D6089DAD15DC7D7B46154D6B6CE8EF4AD69B15D4982559B297BCF1885C529F566660E57EC68EDBC3C05726CC02FD4CBF4976EAA9A"
          + "FD5138FE8376435B9FC61D2FC0EB06E3", 16);
    private static final BigInteger G = BigInteger.valueOf(2);
    private static final BigInteger K3 = BigInteger.valueOf(3);
    private static final String USER = "alice";
    private static final String PASSWORD = "password123";
    private static final BigInteger SALT = new BigInteger("BEB25379D1A8581EB5A727673A2441EE", 16);
    private static final BigInteger A_PRIVATE = new BigInteger("60975527035CF2AD1989806F0407210BC81EDC04E2762A56AFD529DDDA2D4393", 16);
    private static final BigInteger B_PRIVATE = new BigInteger("E487CB59D31AC550471E81F00F6928E01DDA08E974A004F49E61F5D105284D20", 16);

    /**
     * Static state that setup replaces, kept so restore() can put it back for later tests.
     */
    private IRaltaRaFactory m_savedFactory;
    private BaseSHA1DigestWrapper.IFactory m_savedDigest;
    private boolean m_savedAllowLongPwd;

    @Before
    public void keepTokensInPlainAndUseSha1() {
        // credentials are encrypted by the app's Client, made once the platform is up, as the app's start does
        SharedFactory.initPlatformIfNeeded(BaseTwsPlatform.PlatformContext.TwsApp);
        SharedFactory.getClient();
        // Saved only after the platform is up, so restore() returns to the state the platform
        // installed.
        m_savedFactory = RaltaRaFactory.s_factoryImpl;
        m_savedDigest = BaseSHA1DigestWrapper.s_factory;
        // the RFC's password has 11 characters: the server's auth parameters allow long passwords (else cut to 8)
        m_savedAllowLongPwd = BaseAuthenticationHandler.s_allowLongPwd;
        BaseAuthenticationHandler.s_allowLongPwd = true;
        // Installs the SHA-1 digest factory the client's hashing uses; restore() sets the saved
        // one back.
        SHA1DigestWrapper.initFactory();
        RaltaRaFactory.setFactoryImpl(new IRaltaRaFactory() {
            @Override public ISecurityProvider securityProvider() {
                return new ISecurityProvider() {
                    // Pass-through encryption keeps the session token as its plain bytes, so
                    // proto.k().sessionToken() can be compared with the key computed here.
                    @Override public XYZSessionTokenEncryptionData decryptData(XYZSessionTokenEncryptionData data, XYZSessionTokenType type) { return data; }
                    @Override public XYZSessionTokenEncryptionData encryptData(byte[] data, XYZSessionTokenType type) { return new XYZSessionTokenEncryptionData(data); }
                };
            }
            // Runs posted work at once on the test thread, so the handlers' effects are visible
            // when they return.
            @Override public void runInUIThread(Runnable r) { r.run(); }
            @Override public boolean isExtendedLogAllowed() { return false; }
        });
    }

    @After
    public void restore() {
        RaltaRaFactory.setFactoryImpl(m_savedFactory);
        BaseSHA1DigestWrapper.setFactory(m_savedDigest);
        BaseAuthenticationHandler.s_allowLongPwd = m_savedAllowLongPwd;
    }

    private static byte[] bytes(BigInteger v) {
        byte[] b = v.toByteArray();
        // Only a leading zero of a multi-byte array is removed, so zero stays the single byte {0}.
        if (b.length > 1 && b[0] == 0) {
            byte[] t = new byte[b.length - 1];
            System.arraycopy(b, 1, t, 0, t.length);
            return t;
        }
        return b;
    }

    private static byte[] sha1(byte[]... parts) throws Exception {
        MessageDigest md = MessageDigest.getInstance("SHA-1");
        for (byte[] p : parts) {
            md.update(p);
        }
        return md.digest();
    }

    private static AuthenticationProtocol protocol() {
        AuthenticationProtocol proto = new AuthenticationProtocol(new UserCredentials(USER, PASSWORD), "device", null);
        // Sets N and g directly, skipping the auth params message, for tests that start at the
        // server params step.
        proto.n(new com.connection.util.BigInteger(N.toString(16), 16));
        proto.g(new com.connection.util.BigInteger(G.toString(16), 16));
        return proto;
    }

    @Test
    public void clientPublicValueIsGToTheRandomSecretModN() {
        // The server's auth params message carries N and g as hex; the client answers with its
        // public value.
        AuthenticationMessageXYZ serverParams = new AuthenticationMessageXYZ(2, null);
        serverParams.m_n = N.toString(16);
        serverParams.m_g = G.toString(16);
        AuthenticationProtocol proto = new AuthenticationProtocol(new UserCredentials(USER, PASSWORD), "device", null);

        // The handler picks the client's random secret itself; proto.ra() reads it back to check
        // A.
        AuthenticationMessageXYZ reply = (AuthenticationMessageXYZ) serverParams.processAuthParamsMessage(proto);

        assertEquals(3, reply.messageID());
        // Compared as unpadded hex, the form toString(16) gives.
        assertEquals(G.modPow(proto.ra(), N).toString(16), reply.m_a);
    }

    @Test
    public void sessionKeyAndClientProofFollowSrp6() throws Exception {
        AuthenticationProtocol proto = protocol();
        BigInteger a = A_PRIVATE;
        BigInteger bigA = G.modPow(a, N);
        // Setting the client secret and A by hand makes the proof reproducible.
        proto.ra(new com.connection.util.BigInteger(a.toString(16), 16));
        proto.a(new com.connection.util.BigInteger(bigA.toString(16), 16));

        // the server side: verifier and public value with k = 3
        BigInteger x = new BigInteger(1, sha1(bytes(SALT), sha1((USER + ":" + PASSWORD).getBytes("US-ASCII"))));
        // x = SHA-1(salt | SHA-1(user:password)) uses the whole 11-character password, and v = g^x
        // mod N is the verifier the server keeps.
        BigInteger v = G.modPow(x, N);
        // B = 3·v + g^b mod N.
        BigInteger bigB = K3.multiply(v).add(G.modPow(B_PRIVATE, N)).mod(N);

        AuthenticationMessageXYZ serverValues = new AuthenticationMessageXYZ(4, null);
        serverValues.m_s = SALT.toString(16);
        serverValues.m_b = bigB.toString(16);
        // The reply should carry M1, and the protocol should now hold K = SHA-1(S).
        AuthenticationMessageXYZ reply = (AuthenticationMessageXYZ) serverValues.processServerParamsMessage(proto);

        // u = SHA-1(A | B) over unpadded bytes.
        BigInteger u = new BigInteger(1, sha1(bytes(bigA), bytes(bigB)));
        // Client's S = (B − 3·g^x)^(a + u·x) mod N; asserting it equals the server's (A·v^u)^b
        // checks this reference calculation before the client's output is compared with it.
        BigInteger clientS = bigB.subtract(K3.multiply(G.modPow(x, N))).mod(N).modPow(a.add(u.multiply(x)), N);
        BigInteger serverS = bigA.multiply(v.modPow(u, N)).modPow(B_PRIVATE, N);
        assertEquals(serverS, clientS);
        BigInteger key = new BigInteger(1, sha1(bytes(serverS)));

        // M1 = SHA-1(H(N) xor H(g) | H(user) | salt | A | B | K), each number as unpadded bytes.
        byte[] hN = sha1(bytes(N));
        byte[] hG = sha1(bytes(G));
        byte[] xor = new byte[hN.length];
        for (int i = 0; i < xor.length; i++) {
            xor[i] = (byte) (hN[i] ^ hG[i]);
        }
        BigInteger m1 = new BigInteger(1, sha1(xor, sha1(USER.getBytes("US-ASCII")), bytes(SALT), bytes(bigA), bytes(bigB), bytes(key)));

        assertEquals(5, reply.messageID());
        // M1 goes out as unpadded lowercase hex.
        assertEquals(m1.toString(16), reply.m_m1);
        assertEquals(key, proto.k().sessionToken());
    }

    @Test
    public void passedResultWithAWrongServerProofIsAWrongPassword() throws Exception {
        AuthenticationProtocol proto = protocol();
        proto.ra(new com.connection.util.BigInteger(A_PRIVATE.toString(16), 16));
        proto.a(new com.connection.util.BigInteger(G.modPow(A_PRIVATE, N).toString(16), 16));
        AuthenticationMessageXYZ serverValues = new AuthenticationMessageXYZ(4, null);
        serverValues.m_s = SALT.toString(16);
        // Any B does here; the test only needs the server params step to have run before the
        // result arrives.
        serverValues.m_b = G.modPow(B_PRIVATE, N).toString(16);
        serverValues.processServerParamsMessage(proto);

        // a server that doesn't know the verifier answers PASSED with a proof it can't compute
        AuthenticationMessageXYZ serverResult = new AuthenticationMessageXYZ(6, null);
        serverResult.m_result = "PASSED";
        // A proof that cannot equal the M2 the client expects.
        serverResult.m_m2 = "1234";
        String[] called = new String[1];
        // A proxy IMessageProcessor records the name of the last method called, showing which
        // outcome the handler reported.
        serverResult.processServerProofMessage(proto, (AuthenticationProtocol.IMessageProcessor) java.lang.reflect.Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[] {AuthenticationProtocol.IMessageProcessor.class},
                (p, m, args) -> { called[0] = m.getName(); return null; }), null);

        assertFalse(proto.authenticated());
        // A mismatched M2 on a PASSED result is reported through wrongPassword and leaves the
        // protocol unauthenticated.
        assertEquals("wrongPassword", called[0]);
    }
}
