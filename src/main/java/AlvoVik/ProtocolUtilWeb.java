/*
 * Supplies static helpers that turn a user id, a password and hex-encoded big numbers into hashes,
 * modular powers and proof digests, plus AES-GCM/CBC, RSA and scrypt wrappers. Hex strings are
 * parsed into BigIntegers, reduced to unsigned bytes with trimLeadingZero, and fed to
 * MessageDigest instances. generateK and generateM1 chain computeX, computeU and computeSK, while
 * generateM2 and verifyM2 rebuild and compare a follow-up digest. Failures are handled unevenly:
 * some methods log and return null (through the logger field or an IPlatformAccessor), others log
 * and rethrow, and the byte-digest helpers throw unchecked.
 */
package AlvoVik;

import com.lambdaworks.crypto.SCrypt;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.util.logging.Logger;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.Mac;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public abstract class ProtocolUtilWeb {
    /**
     * Shared named logger used only by hmacSHA256, generateK and computeM1; the other methods
     * report through the IPlatformAccessor passed to them.
     */
    public static final Logger logger = Logger.getLogger("ProtocolUtilWeb");

    /**
     * Strips every leading zero byte, which removes the sign byte BigInteger.toByteArray adds when
     * the top bit is set, so {0,0,5,7} gives firstNon0 = 2 and returns {5,7}. An all-zero array
     * becomes empty, and input without a leading zero is returned as the same array, not a copy.
     */
    public static byte[] trimLeadingZero(byte[] input) {
        if (input.length != 0 && input[0] == 0) {
            int len = input.length;
            int firstNon0 = 1;

            // The scan starts at index 1 because index 0 is already known to be zero.
            while (firstNon0 < len && input[firstNon0] == 0) {
                firstNon0++;
            }

            int newLength = len - firstNon0;
            byte[] newInput = new byte[newLength];
            System.arraycopy(input, firstNon0, newInput, 0, newLength);
            return newInput;
        } else {
            return input;
        }
    }

    /**
     * The second argument is the message that is authenticated, keyed by the first. The result is
     * null only when the platform lacks HmacSHA256, and a key rejected by init propagates as
     * InvalidKeyException.
     */
    public static byte[] hmacSHA256(byte[] key, byte[] key2) throws InvalidKeyException {
        Mac mac;
        try {
            mac = Mac.getInstance("HmacSHA256");
        } catch (NoSuchAlgorithmException e) {
            logger.severe("exception on hmacSHA256 " + e);
            return null;
        }

        SecretKeySpec secretKey = new SecretKeySpec(key, "HmacSHA256");
        mac.init(secretKey);
        return mac.doFinal(key2);
    }

    /**
     * N_str feeds only computeX. The remaining hex strings are forwarded by position: SB and k go
     * to computeU, and SA, k, g and salt go to computeSK. algo picks the digest, and that digest
     * object is shared by computeU and computeSK.
     */
    public static BigInteger generateK(String userId, String Password, String SA, String SB, String N_str, String g, String salt, String k, String algo) {
        BigInteger N = new BigInteger(N_str, 16);
        byte[] xVal = null;

        try {
            xVal = computeX(trimLeadingZero(N.toByteArray()), userId, Password);
        } catch (NoSuchAlgorithmException e) {
            logger.severe("computeX generateK" + e);
        }

        try {
            MessageDigest md = MessageDigest.getInstance(algo);
            // The signum 1 makes x non-negative whatever the top bit of the SHA-1 output is.
            BigInteger x = new BigInteger(1, xVal);
            BigInteger u = computeU(SB, k, md);
            // computeU has already called digest(), which resets md, so computeSK starts hashing
            // from an empty state.
            return computeSK(md, SA, k, g, salt, u, x);
        } catch (NoSuchAlgorithmException e) {
            logger.severe("generateK: exception " + e);
            return null;
        }
    }

    /**
     * Encodes both strings as US-ASCII before hashing, so non-ASCII characters are replaced and do
     * not affect the digest as distinct bytes.
     */
    public static byte[] computeX(byte[] N, String userId, String password) throws NoSuchAlgorithmException {
        return computeX(N, userId.getBytes(StandardCharsets.US_ASCII), password.getBytes(StandardCharsets.US_ASCII));
    }

    /**
     * Runs two SHA-1 passes: the inner hash covers userId, one separator byte and password, and
     * the outer hash covers N followed by that inner hash. The first digest() resets md, so the
     * outer pass does not include the earlier input.
     */
    public static byte[] computeX(byte[] N, byte[] userId, byte[] password) throws NoSuchAlgorithmException {
        MessageDigest md = MessageDigest.getInstance("SHA-1");
        md.update(userId, 0, userId.length);
        md.update((byte)58);
        md.update(password, 0, password.length);
        byte[] token_password = md.digest();
        md.update(N, 0, N.length);
        md.update(token_password, 0, token_password.length);
        return md.digest();
    }

    /**
     * Hashes the unsigned bytes of the two hex values in argument order and returns the digest as
     * a non-negative BigInteger. md must be fresh or reset, because any pending input would be
     * mixed in.
     */
    public static BigInteger computeU(String SA, String SB, MessageDigest md) {
        BigInteger SA_int = new BigInteger(SA, 16);
        BigInteger SB_int = new BigInteger(SB, 16);
        byte[] sha512_input = trimLeadingZero(SA_int.toByteArray());
        md.update(sha512_input);
        sha512_input = trimLeadingZero(SB_int.toByteArray());
        md.update(sha512_input);
        byte[] digest = md.digest();
        return new BigInteger(1, digest);
    }

    /**
     * Using the parameter names, it computes base = SB − 3·(salt^x mod N) and then base^(g + x·U)
     * mod N, and hashes the unsigned bytes of that value. The base can be negative, but
     * BigInteger.modPow still returns a value in [0, N), so the hashed value is well defined.
     * Every hex string must parse in radix 16, otherwise NumberFormatException escapes.
     */
    public static BigInteger computeSK(MessageDigest md, String g, String SB, String N, String salt, BigInteger U, BigInteger x) {
        BigInteger three = new BigInteger("3");
        BigInteger g_int = new BigInteger(g, 16);
        BigInteger SB_int = new BigInteger(SB, 16);
        BigInteger salt_int = new BigInteger(salt, 16);
        BigInteger N_int = new BigInteger(N, 16);
        BigInteger xU = x.multiply(U);
        BigInteger gToU = g_int.add(xU);
        BigInteger srpValueZeroBase = SB_int.subtract(three.multiply(salt_int.modPow(x, N_int)));
        BigInteger shaInput = srpValueZeroBase.modPow(gToU, N_int);
        byte[] sha512_input = trimLeadingZero(shaInput.toByteArray());
        md.update(sha512_input);
        byte[] digest = md.digest();
        return new BigInteger(1, digest);
    }

    public static BigInteger computeM1(String userId, String SAString, String SBString, String salt, String NString, BigInteger SA, BigInteger SB, String algo) {
        try {
            MessageDigest md = MessageDigest.getInstance(algo);
            BigInteger SA_int = new BigInteger(SAString, 16);
            BigInteger SB_int = new BigInteger(SBString, 16);
            BigInteger N = new BigInteger(NString, 16);
            BigInteger salt_int = new BigInteger(salt, 16);
            // Each single-argument digest(byte[]) call hashes its input alone and resets md, so
            // these three hashes are independent of one another and of the updates that follow.
            byte[] hashN = md.digest(userId.getBytes(StandardCharsets.US_ASCII));
            byte[] digest_salt = md.digest(trimLeadingZero(salt_int.toByteArray()));
            byte[] hashg = md.digest(trimLeadingZero(N.toByteArray()));
            // The XOR covers digest_salt.length bytes, which equals hashg's length because both
            // come from the same algorithm.
            byte[] nxorgdigest = CipherUtilitiesWeb.xor(digest_salt, hashg, digest_salt.length);
            // The feed order is fixed: XOR result, hash of userId, SA, SAString, SBString, then
            // SB. Any change in this order produces a different digest.
            md.update(nxorgdigest);
            md.update(hashN);
            md.update(trimLeadingZero(SA.toByteArray()));
            md.update(trimLeadingZero(SA_int.toByteArray()));
            md.update(trimLeadingZero(SB_int.toByteArray()));
            md.update(trimLeadingZero(SB.toByteArray()));
            byte[] digest = md.digest();
            return new BigInteger(1, digest);
        } catch (NoSuchAlgorithmException e) {
            logger.severe("Exception from computeM1 : " + e);
            return null;
        }
    }

    /**
     * Recomputes the digest with SA in the M1 position and skDigestBi in the K position, then
     * compares it as 40-digit lowercase hex. 40 hex digits is 20 bytes, so a longer algo output
     * makes padWithZeroesToLength40 throw. The string comparison is case-sensitive, and a null on
     * either side returns false.
     */
    public static boolean verifyM2(String m2String, String SAString, BigInteger SA, BigInteger skDigestBi, String algo, IPlatformAccessor paccess) {
        BigInteger m2Test = generateM2(SAString, SA, skDigestBi, algo, paccess);
        return m2String != null && m2Test != null && m2String.equals(padWithZeroesToLength40(m2Test.toString(16)));
    }

    /**
     * Returns g^a mod N as lowercase hex with no leading zeros, so the length varies with the
     * value.
     */
    public static String generateA(BigInteger a, String g, String N) {
        BigInteger g_int = new BigInteger(g, 16);
        BigInteger N_int = new BigInteger(N, 16);
        BigInteger SA = g_int.modPow(a, N_int);
        return SA.toString(16);
    }

    /**
     * Works like generateK but logs through paccess, uses CipherUtilitiesWeb.trim on N, and passes
     * the resulting value into computeM1 by position (userId, SB, k, g, salt, N, sk). Any
     * exception in the hashing chain is logged and yields null.
     */
    public static BigInteger generateM1(String userId, String Password, String SA, String SB, String N_str, String g, String salt, String k, String algo, IPlatformAccessor paccess) {
        BigInteger N = new BigInteger(N_str, 16);
        byte[] xVal = null;

        try {
            xVal = computeX(CipherUtilitiesWeb.trim(N.toByteArray()), userId, Password);
        } catch (Exception e) {
            paccess.onLogError("IBKey CryptoUtils", "computeX generateM1", e);
        }

        try {
            MessageDigest md = MessageDigest.getInstance(algo);
            BigInteger x = new BigInteger(1, xVal);
            BigInteger u = computeU(SB, k, md);
            BigInteger sk = computeSK(md, SA, k, g, salt, u, x);
            return computeM1(userId, SB, k, g, salt, N, sk, algo);
        } catch (Exception e) {
            paccess.onLogError("IBKey CryptoUtils", "generateM1 exception", e);
            return null;
        }
    }

    /**
     * Hashes A, K and M1 in that order, each reduced by CipherUtilitiesWeb.trim, and returns the
     * digest as a non-negative BigInteger. Any failure, including bad hex in SA, is logged and
     * returns null.
     */
    public static BigInteger generateM2(String SA, BigInteger M1, BigInteger K, String algo, IPlatformAccessor paccess) {
        try {
            MessageDigest sha1 = MessageDigest.getInstance(algo);
            BigInteger A = new BigInteger(SA, 16);
            sha1.update(CipherUtilitiesWeb.trim(A.toByteArray()));
            sha1.update(CipherUtilitiesWeb.trim(K.toByteArray()));
            sha1.update(CipherUtilitiesWeb.trim(M1.toByteArray()));
            byte[] digest = sha1.digest();
            return new BigInteger(1, digest);
        } catch (Exception e) {
            paccess.onLogError("IBKey CryptoUtils", "generateM2 exception", e);
            return null;
        }
    }

    /**
     * Builds an RSA public key from the modulus and exponent and encrypts the ASCII password after
     * CipherUtilitiesWeb trim and pad, using PKCS#1 v1.5. The ciphertext is returned as lowercase
     * hex without leading zeros.
     */
    public static String encryptWithModulusAndExponent(String password, BigInteger modulus, BigInteger exponent) throws InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        PublicKey publicKey = CipherUtilitiesWeb.generatePublicKeyFromModAndExp(modulus, exponent);
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, publicKey);
        byte[] missingBytes = cipher.doFinal(CipherUtilitiesWeb.pad(CipherUtilitiesWeb.trim(password.getBytes(StandardCharsets.US_ASCII))));
        return new BigInteger(1, missingBytes).toString(16);
    }

    /**
     * Left-pads with zeros to 40 characters, so "abc" becomes 37 zeros followed by "abc". Input
     * longer than 40 characters makes substring throw StringIndexOutOfBoundsException.
     */
    public static String padWithZeroesToLength40(String input) {
        String prefix = "0000000000000000000000000000000000000000";
        return prefix.substring(input.length()) + input;
    }

    /**
     * Reads the challenge as decimal and returns uppercase hex, so "255" gives "FF". A null
     * challenge becomes the text "null" and fails to parse with NumberFormatException.
     */
    public static String challengeToQuestion(String challenge) {
        BigInteger decVal = new BigInteger("" + challenge, 10);
        String hexVal = decVal.toString(16);
        return hexVal.toUpperCase();
    }

    /**
     * Hashes the strings one after another as a single stream, encoding each with the platform
     * default charset. The HMAC names map to the plain digest with no key. An empty argument list
     * or an unknown name throws InvalidParameterException, and the result is lowercase hex without
     * leading zeros.
     */
    public static String messageDigestMultiple(String algo, String... digestibleContents) throws NoSuchAlgorithmException {
        MessageDigest digestComputer;
        algo = algo.toUpperCase();
        if (digestibleContents.length == 0) {
            throw new InvalidParameterException("Empty digestibleContents");
        }

        switch (algo) {
            case "SHA256":
            case "SHA-256":
            case "HMACSHA256":
                digestComputer = MessageDigest.getInstance("SHA-256");
                break;
            case "SHA384":
            case "SHA-384":
            case "HMACSHA384":
                digestComputer = MessageDigest.getInstance("SHA-384");
                break;
            case "SHA512":
            case "SHA-512":
            case "HMACSHA512":
                digestComputer = MessageDigest.getInstance("SHA-512");
                break;
            case "HMACSHA1":
            case "SHA1":
            case "SHA-1":
                digestComputer = MessageDigest.getInstance("SHA-1");
                break;
            case "MD5":
            case "HMACMD5":
                digestComputer = MessageDigest.getInstance("MD5");
                break;
            default:
                throw new InvalidParameterException("Invalid hash");
        }

        for (String content : digestibleContents) {
            digestComputer.update(content.getBytes());
        }

        byte[] digest = digestComputer.digest();
        return new BigInteger(1, digest).toString(16);
    }

    public static String messageDigestFromBytes(String algo, byte[]... digestibleContents) {
        return messageDigestFromBytesBI(algo, digestibleContents).toString(16);
    }

    /**
     * Uses the same algorithm table as messageDigestMultiple but first strips leading zero bytes
     * from each array, so {0,1} and {1} hash the same. NoSuchAlgorithmException escapes unchecked
     * through sneakyThrow, so callers do not have to declare it.
     */
    public static BigInteger messageDigestFromBytesBI(String algo, byte[]... digestibleContents) {
        try {
            MessageDigest digestComputer;
            algo = algo.toUpperCase();
            if (digestibleContents.length == 0) {
                throw new InvalidParameterException("Empty digestibleContents");
            }

            switch (algo) {
                case "SHA256":
                case "SHA-256":
                case "HMACSHA256":
                    digestComputer = MessageDigest.getInstance("SHA-256");
                    break;
                case "SHA384":
                case "SHA-384":
                case "HMACSHA384":
                    digestComputer = MessageDigest.getInstance("SHA-384");
                    break;
                case "SHA512":
                case "SHA-512":
                case "HMACSHA512":
                    digestComputer = MessageDigest.getInstance("SHA-512");
                    break;
                case "HMACSHA1":
                case "SHA1":
                case "SHA-1":
                    digestComputer = MessageDigest.getInstance("SHA-1");
                    break;
                case "MD5":
                case "HMACMD5":
                    digestComputer = MessageDigest.getInstance("MD5");
                    break;
                default:
                    throw new InvalidParameterException("Invalid hash");
            }

            for (byte[] content : digestibleContents) {
                digestComputer.update(trimLeadingZero(content));
            }

            byte[] digest = digestComputer.digest();
            return new BigInteger(1, digest);
        } catch (NoSuchAlgorithmException e) {
            // sneakyThrow always throws itself; the throw keyword here only satisfies the
            // compiler's return-path check.
            throw sneakyThrow(e);
        }
    }

    /**
     * A null key or salt logs at level 3 and returns null. Any listed cipher failure also returns
     * null, so callers must check for it.
     */
    public static String getAESEncryptedValue(String key, String stringToEncrypt, String salt, IPlatformAccessor paccess) {
        if (key == null) {
            paccess.onLog("ProtocolUtil", 3, "key must not be null");
            return null;
        } else if (salt == null) {
            paccess.onLog("ProtocolUtil", 3, "salt must not be null");
            return null;
        } else {
            byte[] aes256Key = null;
            byte[] iv = null;
            Cipher cipher = null;
            SecretKeySpec skeySpec = null;

            try {
                aes256Key = CipherUtilitiesWeb.getHashForAlgo("SHA-256", key.getBytes(StandardCharsets.UTF_8));
                // Only the first 16 bytes of the hash become the key, so the cipher runs as
                // AES-128.
                skeySpec = new SecretKeySpec(aes256Key, 0, 16, "AES");
            } catch (Exception e) {
                paccess.onLogError("ProtocolUtil", "exception", e);
            }

            if (skeySpec == null) {
                return null;
            } else {
                byte[] secretBytes = null;

                try {
                    cipher = Cipher.getInstance("AES/GCM/NoPadding");
                    paccess.onLog("ProtocolUtil", 0, "AES Encrypt with AES/GCM/NoPadding");
                    iv = CipherUtilitiesWeb.getHashForAlgo("SHA-256", salt.getBytes(StandardCharsets.UTF_8));
                    // The IV is the first 16 bytes of the salt's hash, and the tag length is 128
                    // bits. Decryption has to derive exactly the same IV, as mode 2 of
                    // getDecryptedAESValueForFile does.
                    GCMParameterSpec paramSpec = new GCMParameterSpec(128, iv, 0, 16);
                    cipher.init(Cipher.ENCRYPT_MODE, skeySpec, paramSpec);
                    // Plaintext bytes use the platform default charset here, while decryption
                    // decodes as UTF-8.
                    secretBytes = cipher.doFinal(stringToEncrypt.getBytes());
                } catch (InvalidKeyException | InvalidAlgorithmParameterException | NoSuchAlgorithmException | NoSuchPaddingException | BadPaddingException | IllegalBlockSizeException e) {
                    paccess.onLogError("ProtocolUtil", "exception", e);
                    secretBytes = null;
                }

                // doFinal output includes the GCM tag, and the whole thing is encoded with the
                // accessor's URL-safe Base64.
                return secretBytes == null ? null : paccess.encodeBase64URLSafe(secretBytes);
            }
        }
    }

    /**
     * Unlike the encrypt helper, this method throws instead of returning null: a
     * NullPointerException for a null key or salt, and every crypto exception after logging it.
     */
    public static String getDecryptedAESValueForFile(String key, String salt, String stringToDecrypt, Integer mode, IPlatformAccessor paccess) throws UnsupportedEncodingException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        if (key == null) {
            paccess.onLog("ProtocolUtil", 3, "key must not be null");
            throw new NullPointerException("getDecryptedAESValueForFile(...) - key must not be null");
        } else if (salt == null) {
            paccess.onLog("ProtocolUtil", 3, "salt must not be null");
            throw new NullPointerException("getDecryptedAESValueForFile(...) - salt must not be null");
        } else {
            byte[] aes256Key = null;
            byte[] iv = null;
            Cipher cipher = null;
            SecretKeySpec skeySpec = null;

            try {
                aes256Key = CipherUtilitiesWeb.getHashForAlgo("SHA-256", key.getBytes(StandardCharsets.UTF_8));
                skeySpec = new SecretKeySpec(aes256Key, 0, 16, "AES");
            } catch (Exception e) {
                paccess.onLogError("ProtocolUtil", "exception", e);
                throw e;
            }

            // Only mode 2 selects GCM, and null or any other value falls through to CBC. Both
            // branches derive the key and IV the same way.
            if (mode != null && mode == 2) {
                try {
                    paccess.onLog("ProtocolUtil", 0, "AES Decrypt with AES/GCM/NoPadding");
                    cipher = Cipher.getInstance("AES/GCM/NoPadding");
                    iv = CipherUtilitiesWeb.getHashForAlgo("SHA-256", salt.getBytes(StandardCharsets.UTF_8));
                    GCMParameterSpec paramSpec = new GCMParameterSpec(128, iv, 0, 16);
                    cipher.init(Cipher.DECRYPT_MODE, skeySpec, paramSpec);
                    byte[] recoveredBytes = cipher.doFinal(paccess.decodeBase64URLSafe(stringToDecrypt));
                    return new String(recoveredBytes, StandardCharsets.UTF_8);
                } catch (NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeyException | InvalidAlgorithmParameterException | IllegalBlockSizeException | BadPaddingException | UnsupportedEncodingException e) {
                    paccess.onLogError("ProtocolUtil", "exception", e);
                    throw e;
                }
            } else {
                try {
                    paccess.onLog("ProtocolUtil", 0, "AES Decrypt with AES/CBC/PKCS5Padding");
                    cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
                    iv = CipherUtilitiesWeb.getHashForAlgo("SHA-256", salt.getBytes(StandardCharsets.UTF_8));
                    // CBC uses the same 16 IV bytes as GCM, so a value encrypted in one mode
                    // cannot be read with the other mode's branch.
                    IvParameterSpec ivspec = new IvParameterSpec(iv, 0, 16);
                    cipher.init(Cipher.DECRYPT_MODE, skeySpec, ivspec);
                    byte[] recoveredBytes = cipher.doFinal(paccess.decodeBase64URLSafe(stringToDecrypt));
                    return new String(recoveredBytes, StandardCharsets.UTF_8);
                } catch (NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeyException | InvalidAlgorithmParameterException | IllegalBlockSizeException | BadPaddingException | UnsupportedEncodingException e) {
                    paccess.onLogError("ProtocolUtil", "exception", e);
                    throw e;
                }
            }
        }
    }

    /**
     * isRestOnly only adds an extra log line and does not change the result. The salt is the user
     * id in UTF-8, and the pin uses the platform default charset.
     */
    public static BigInteger getPinStretched(boolean isRestOnly, String pin, String userid, IPlatformAccessor paccess) throws GeneralSecurityException {
        if (isRestOnly) {
            paccess.onLog("ProtocolUtil", 1, "getPinStretched() called");
        }

        byte[] passwordBytes = pin.getBytes();
        byte[] saltBytes = userid.getBytes(StandardCharsets.UTF_8);
        long time1 = System.currentTimeMillis();
        // scrypt runs with cost 1024, block size 8 and parallelism 1, and produces 64 bytes.
        byte[] pinStretchedBytes = SCrypt.scrypt(passwordBytes, saltBytes, 1024, 8, 1, 64);
        long time2 = System.currentTimeMillis();
        paccess.onLog("ProtocolUtil", 1, "time taken to stretch pin = " + (time2 - time1) + "ms");
        // The bytes are read as signed two's complement, so the result is negative whenever the
        // first byte's high bit is set.
        return new BigInteger(pinStretchedBytes);
    }

    /**
     * Removes all leading '0' characters from a hex string, so "00a1" becomes "a1" and "000"
     * becomes the empty string. A string without a leading '0' is returned unchanged.
     */
    public static String srpTrim(String s) {
        if (s.length() != 0 && s.charAt(0) == '0') {
            int len = s.length();
            int firstNon0 = 0;

            while (firstNon0 < len && s.charAt(firstNon0) == '0') {
                firstNon0++;
            }

            return s.substring(firstNon0);
        } else {
            return s;
        }
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The unchecked cast is erased at runtime, so the original checked exception propagates
        // unchanged.
        throw (T) thrown;
    }
}
