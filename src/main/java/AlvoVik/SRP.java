/*
 * Holds SRP login parameters and session values as strings encrypted through the
 * IPlatformAccessor. Each setter encrypts its argument before storing it, and each getter decrypts
 * on read, so the accessor must be set before any getter or setter runs. The constructor assigns
 * the accessor first and then seeds the protocol defaults from srpInitParameters. Large-number
 * values are kept as hexadecimal text and converted to and from BigInteger at the getter and
 * setter boundary.
 */
package AlvoVik;

import java.math.BigInteger;

/*
 * SRP configuration class
 */
public final class SRP {
	/**
	 * These public fields hold ciphertext from theAccessor, not plain values, so reading them
	 * directly skips the decryption the getters apply.
	 */
	public String N;
	public String bits;
	public String g;
	public String hash;
	public String proto;
	public String username;
	public String password;
	public String A;
	public String a;
	public String B;
	public String salt;
	public String K;
	public String M1;
	public String M2;
	public String M2Padded;
	public IPlatformAccessor theAccessor;

	public String getN() {
		return theAccessor.decrypt(N);
	}

	public void setN(final String paramString) {
		N = theAccessor.encrypt(paramString);
	}

	public String getG() {
		return theAccessor.decrypt(g);
	}

	public void setG(final String paramString) {
		g = theAccessor.encrypt(paramString);
	}

	public String getHash() {
		return theAccessor.decrypt(hash);
	}

	public void setHash(final String paramString) {
		hash = theAccessor.encrypt(paramString);
	}

	public String getProto() {
		return theAccessor.decrypt(proto);
	}

	public void setProto(final String paramString) {
		proto = theAccessor.encrypt(paramString);
	}

	public String getUsername() {
		return theAccessor.decrypt(username);
	}

	public void setUsername(final String paramString) {
		username = theAccessor.encrypt(paramString);
	}

	public String getPassword() {
		return theAccessor.decrypt(password);
	}

	public void setPassword(final String paramString) {
		password = theAccessor.encrypt(paramString);
	}

	/**
	 * Reads field A, decrypts it and parses the text as base 16; a decrypted string that is not
	 * valid hex makes BigInteger throw NumberFormatException.
	 */
	public BigInteger get_a() {
		return new BigInteger(theAccessor.decrypt(A), 16);
	}

	/**
	 * Stores into field A as lowercase hex with no prefix, so 255 becomes "ff" before encryption,
	 * and get_a parses that back to 255.
	 */
	public void set_a(final BigInteger paramBigInteger) {
		A = theAccessor.encrypt(paramBigInteger.toString(16));
	}

	public BigInteger getB() {
		return new BigInteger(theAccessor.decrypt(B), 16);
	}

	public void setB(final BigInteger paramBigInteger) {
		B = theAccessor.encrypt(paramBigInteger.toString(16));
	}

	public String getSalt() {
		return theAccessor.decrypt(salt);
	}

	public void setSalt(final String paramString) {
		salt = theAccessor.encrypt(paramString);
	}

	public BigInteger getK() {
		return new BigInteger(theAccessor.decrypt(K), 16);
	}

	public void setK(final BigInteger paramBigInteger) {
		K = theAccessor.encrypt(paramBigInteger.toString(16));
	}

	public BigInteger getM1() {
		return new BigInteger(theAccessor.decrypt(M1), 16);
	}

	public void setM1(final BigInteger paramBigInteger) {
		M1 = theAccessor.encrypt(paramBigInteger.toString(16));
	}

	public BigInteger getM2() {
		return new BigInteger(theAccessor.decrypt(M2), 16);
	}

	public void setM2(final BigInteger paramBigInteger) {
		M2 = theAccessor.encrypt(paramBigInteger.toString(16));
	}

	public String getM2Padded() {
		return theAccessor.decrypt(M2Padded);
	}

	/**
	 * Returns field a as decrypted text with no numeric parsing, unlike get_a, which works on
	 * field A.
	 */
	public String getA() {
		return theAccessor.decrypt(a);
	}

	public void setA(final String paramString) {
		a = theAccessor.encrypt(paramString);
	}

	/**
	 * Generic init values, stored only in encrypted form
	 * 
	 * @param paramIPlatformAccessor accessor used to encrypt and decrypt the values
	 */
	public SRP(final IPlatformAccessor paramIPlatformAccessor)

	{
		// Assigned first because every following line encrypts through it.
		theAccessor = paramIPlatformAccessor;
		bits = theAccessor.encrypt(String.valueOf(srpInitParameters.bits));
		N = theAccessor.encrypt(srpInitParameters.N);
		g = theAccessor.encrypt(srpInitParameters.g);
		hash = theAccessor.encrypt(srpInitParameters.hash);
		proto = theAccessor.encrypt(srpInitParameters.proto);
	}

	/**
	 * Static defaults that the SRP constructor reads; since these fields are mutable, changing
	 * them affects only SRP objects created afterwards.
	 */
	public static abstract class srpInitParameters {

		public static String N = "d4c7f8a2b32c11b8fba9581ec4ba4f1b04215642ef7355e37c0fc0443ef756ea2c6b8eeb755a1c723027663caa265ef785b8ff6a9b35227a52d86633dbdfca43";
		/**
		 * The only non-string default; the constructor turns it into text with String.valueOf
		 * before encrypting it.
		 */
		public static int bits = 2048;
		public static String g = "2";
		public static String hash = "SHA-1";
		public static String proto = "6";

	}
}
