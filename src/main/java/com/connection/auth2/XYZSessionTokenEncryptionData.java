/*
 * Holds an encrypted session token's bytes with the kind of encryption used on them. The
 * one-argument constructor and createNative mark the data NATIVE_API, createFallback marks it
 * FALLBACK, and create takes any type. The array passed in is stored, and data returns that same
 * array.
 */
package com.connection.auth2;

import java.util.Arrays;

/**
 * data is the BigInteger sessionToken converted to bytes and encrypted. Please be aware
 * that the method {@link BigInteger#toByteArray()} returns a two's-complement representation of 
 * the given BigInteger. Please be sure that you process the returned byte[] properly if
 * you need to use this object outside of XYZSessionToken. 
 *
 */
public class XYZSessionTokenEncryptionData {
    
    //------------------------------------------------------------------------
    public final byte[] m_data; //encrypted
    public final EncryptionType m_type;

    //------------------------------------------------------------------------
    public XYZSessionTokenEncryptionData( byte[] encryptedSessionToken) {
        this( encryptedSessionToken, EncryptionType.NATIVE_API );
    }
    
    //------------------------------------------------------------------------
    public XYZSessionTokenEncryptionData( byte[] encryptedSessionToken, EncryptionType type) {
        // Keeps the caller's array without copying, so changes made to it afterwards are visible
        // through data().
        m_data = encryptedSessionToken;
        m_type = type;
    }        
    
    //------------------------------------------------------------------------
    public static XYZSessionTokenEncryptionData createNative( byte[] encryptedSessionToken) {
        return new XYZSessionTokenEncryptionData( encryptedSessionToken );
    }

    //------------------------------------------------------------------------
    public static XYZSessionTokenEncryptionData createFallback( byte[] encryptedSessionToken) {
        return new XYZSessionTokenEncryptionData( encryptedSessionToken, EncryptionType.FALLBACK  );
    }

    //------------------------------------------------------------------------
    public static XYZSessionTokenEncryptionData create( byte[] encryptedSessionToken, EncryptionType type) {
        return new XYZSessionTokenEncryptionData( encryptedSessionToken, type );
    }

    //------------------------------------------------------------------------
    public byte[] data() {
        return m_data;
    }

    //------------------------------------------------------------------------
    public boolean isFallbackEncryption() { 
        // Fallback and native checks each test one type value, so a type other than these two
        // makes both false.
        return m_type == EncryptionType.FALLBACK; 
    }

    //------------------------------------------------------------------------
    public boolean isNativeEncryption() { 
        return m_type == EncryptionType.NATIVE_API; 
    }

    //------------------------------------------------------------------------
    @Override
    public String  toString() {
        // Prints every byte of the encrypted data along with the type.
        return m_type + ":" + Arrays.toString( m_data );
    }

    //------------------------------------------------------------------------
    public EncryptionType type() {
        return m_type;
    }
}
