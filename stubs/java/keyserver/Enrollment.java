// Stand-in key server (see KeyServer): the start of each flow (INIT), the SRP login and its second factor,
// the phone and SMS code of an enrollment, and the OCRA steps that activate a key, change its PIN or
// recover it.
package keyserver;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

final class Enrollment {
    private final Directory dir;

    Enrollment(Directory dir) {
        this.dir = dir;
    }

    /** A flow starts: the app's version is checked and it learns where to send the flow's requests */
    String init(Session s, Map<String, String> p, String base, String ip) {
        return Json.obj("VALID_VERSION", "3".equals(p.get("VERSION")), "MGMT_URL", base, "AUTH_URL", base,
                "RECOVERY_AUTH_URL", base, "CLIENT_IP", ip);
    }

    String srpInit(Session s, Map<String, String> p) {
        Directory.User u = dir.users.get(p.get("USER"));
        if (u == null) {
            KeyServer.log("unknown user " + p.get("USER"));
            return Json.obj("ERROR", "UNKNOWN_USER");
        }
        s.user = u;
        s.a = new BigInteger(p.get("A"), 16);
        s.b = new BigInteger(256, KeyServer.RNG);
        s.bPub = Crypto.publicB(s.b, u.verifier);
        return Json.obj("hash", "SHA-1", "N", Crypto.N_HEX, "g", "2", "proto", "6", "B", s.bPub.toString(16),
                "s", u.salt.toString(16), "lp", true);
    }

    String completeAuth(Session s, Map<String, String> p) {
        if (s.user == null) return Json.obj("ERROR", "NO_SESSION");
        BigInteger key = Crypto.sessionKey(s.a, s.bPub, s.b, s.user.verifier);
        BigInteger m1 = Crypto.m1(s.user.name, s.user.salt, s.a, s.bPub, key);
        if (!m1.equals(new BigInteger(p.get("M1"), 16))) {
            KeyServer.log("wrong password of " + s.user.name);
            return Json.obj("M2", null);
        }
        s.key = key;
        s.secondFactorPassed = s.user.secondFactor.isEmpty();
        String m2 = Crypto.m2(s.a, m1, key);
        return s.secondFactorPassed ? Json.obj("M2", m2) : Json.obj("M2", m2, "sftypes", List.of(s.user.secondFactor));
    }

    /** The chosen second factor's challenge; an SMS one sends its code */
    String secondFactorChallenge(Session s, Map<String, String> p) {
        if (s.key == null) return Json.obj("ERROR", "NO_SESSION");
        if (!s.user.secondFactor.equals(p.get("SF"))) return Json.obj("ERROR", "INVALID_TOKEN_FOR_USER");
        s.secondFactorCode = sms(s.user, "login code");
        return Json.obj("challenge", "");
    }

    String secondFactorConfig(Session s) {
        if (s.key == null) return Json.obj("ERROR", "NO_SESSION");
        return Json.obj("HAS_DYNAMIC_AUTHENTICATOR", hasKey(s.user));
    }

    String completeTwoFactor(Session s, Map<String, String> p) {
        if (s.key == null || !s.user.name.equals(p.get("USER"))) return Json.obj("ERROR", "NO_SESSION");
        s.secondFactorPassed = s.secondFactorCode != null && s.secondFactorCode.equalsIgnoreCase(p.get("RESPONSE"));
        s.secondFactorCode = null;
        return Json.obj("auth_res", s.secondFactorPassed);
    }

    /** USER_ALLOWED is 0 for a user who may enable the key */
    String isUserEnabled(Session s) {
        if (!s.loggedIn()) return Json.obj("ERROR", "NO_SESSION");
        return Json.obj("USER_ALLOWED", "0");
    }

    String getPhoneData(Session s) {
        if (!s.loggedIn()) return Json.obj("ERROR", "NO_SESSION");
        List<String> phones = new ArrayList<>();
        for (String[] ph : s.user.phones) {
            phones.add(Json.obj("PHONE_NUM", ph[0], "PHONE_TYPE", ph[1], "COUNTRY_CD", ph[2]));
        }
        return Json.value(phones);
    }

    /** The phone the activation code goes to; a new number is added to the user's phones */
    String setPhoneData(Session s, Map<String, String> p) {
        if (!s.loggedIn()) return Json.obj("ERROR", "NO_SESSION");
        String number = p.getOrDefault("PHONE_NUM", "").replaceAll("[^0-9]", "");
        String country = p.getOrDefault("COUNTRY_CODE", "");
        boolean valid = number.length() >= 7 && number.length() <= 15;
        if (!valid) return Json.obj("SET_PHONE_DATA", false, "IS_VALID_PHONE", false);
        boolean known = false;
        for (String[] ph : s.user.phones) known |= ph[0].equals(number);
        if (!known) s.user.phones.add(new String[] {number, p.getOrDefault("PHONE_TYPE", "MOBILE"), country});
        s.smsCode = sms(s.user, "activation code to " + number);
        s.smsCodeValid = false;
        return Json.obj("SET_PHONE_DATA", true, "IS_VALID_PHONE", true, "FORMATTED_NUMBER", country + " " + number);
    }

    String validateActivationCode(Session s, Map<String, String> p) {
        if (!s.loggedIn()) return Json.obj("ERROR", "NO_SESSION");
        s.smsCodeValid = s.smsCode != null && s.smsCode.equals(p.get("AC"));
        return Json.obj("RESULT", s.smsCodeValid);
    }

    /** The OCRA parameters: suite, hash, a fresh challenge and the RSA key for the PIN and device id */
    String ocraParams(Session s) {
        if (!s.loggedIn()) return Json.obj("ERROR", "NO_SESSION");
        s.challenge = Integer.toString(100_000 + KeyServer.RNG.nextInt(900_000));
        return Json.obj("ALGO", Crypto.SUITE, "HASH_ALGO", "SHA-1", "CHALLENGE", s.challenge,
                "MODULUS", Crypto.publicKey().getModulus().toString(16),
                "EXPONENT", Crypto.publicKey().getPublicExponent().toString(16));
    }

    /**
     * Activation (or recovery): the app proves the SRP key by the OCRA response to the challenge under the
     * key derived from it and its device id, and sends its PIN; the key gets a serial number. A recovery
     * replaces the user's keys on that device.
     */
    String completeSetup(Session s, Map<String, String> p, boolean recovery) {
        if (!s.loggedIn() || s.challenge == null) return Json.obj("ERROR", "NO_SESSION");
        boolean proven = recovery || s.user.secondFactor.isEmpty() ? s.smsCodeValid : true;
        String pin = Crypto.decrypt(p.getOrDefault("E_PIN", "0"));
        String deviceId = Crypto.decrypt(p.getOrDefault("E_DEVICE_ID", "0"));
        if (!proven || pin == null || deviceId == null) return Json.obj("RESULT", false);
        String ocraKey = Crypto.ocraKey(s.key, deviceId);
        String pinHash = Crypto.pinHash(pin);
        boolean ok = Crypto.ocra(ocraKey, 1, s.challenge, pinHash).equals(p.get("CHALLENGE_RESPONSE"));
        s.challenge = null;
        if (!ok) return Json.obj("RESULT", false);
        String hashed = Crypto.sha1Hex(Crypto.ascii(deviceId));
        if (recovery) dir.devices.removeIf(d -> d.user == s.user && d.hashedDeviceId.equals(hashed));
        Directory.Device d = new Directory.Device("IBK" + (dir.nextId++), s.user, hashed, ocraKey, pinHash);
        dir.devices.add(d);
        KeyServer.log((recovery ? "recovered" : "activated") + " key " + d.serial + " of " + s.user.name);
        return Json.obj("RESULT", true, "ACTIVATION_RESULT", true, "SERIAL_NO", d.serial);
    }

    /** The new PIN counts once the key answers the challenge with it */
    String pinChange(Session s, Map<String, String> p) {
        if (!s.loggedIn() || s.challenge == null) return Json.obj("ERROR", "NO_SESSION");
        String pin = Crypto.decrypt(p.getOrDefault("E_PIN", "0"));
        String challenge = s.challenge;
        s.challenge = null;
        for (Directory.Device d : dir.devices) {
            if (d.user != s.user || !d.serial.equals(p.get("SERIAL_NO")) || pin == null) continue;
            String pinHash = Crypto.pinHash(pin);
            long c = Directory.match(d, n -> Crypto.ocra(d.ocraKey, n, challenge, pinHash), p.get("CHALLENGE_RESPONSE"));
            if (c < 0) break;
            d.counter = c + 1;
            d.pinHash = pinHash;
            KeyServer.log("PIN of key " + d.serial + " changed");
            return Json.obj("RESULT", true);
        }
        return Json.obj("RESULT", false);
    }

    String phoneEnabled(Map<String, String> p) {
        boolean enabled = false;
        for (Directory.Device d : dir.devices) enabled |= d.hashedDeviceId.equals(p.get("H_UUID"));
        return Json.obj("HAS_DYNAMIC_AUTHENTICATOR", enabled, "FROM_STANDALONE", false);
    }

    /** A recovery sends its code by SMS, once the user proved the password */
    String startRecovery(Session s) {
        if (!s.loggedIn()) return Json.obj("ERROR", "NO_SESSION");
        s.smsCode = sms(s.user, "recovery code");
        s.smsCodeValid = false;
        return Json.obj("RESULT", true);
    }

    /** A response the user's key signed for a login's challenge (checked once per counter) */
    boolean checkSignedResponse(Directory.User u, String challenge, String response) {
        for (Directory.Device d : dir.devices) {
            if (d.user != u) continue;
            long c = Directory.match(d, n -> Crypto.ocra(d.ocraKey, n, challenge, d.pinHash), response);
            if (c >= 0) {
                d.counter = c + 1;
                return true;
            }
        }
        return false;
    }

    private boolean hasKey(Directory.User u) {
        for (Directory.Device d : dir.devices) if (d.user == u) return true;
        return false;
    }

    /** Sends a code by SMS, here printed */
    static String sms(Directory.User u, String what) {
        String code = Integer.toString(100_000 + KeyServer.RNG.nextInt(900_000));
        u.lastSms = code;
        KeyServer.log("SMS to " + u.name + ": " + what + " " + code);
        return code;
    }
}
