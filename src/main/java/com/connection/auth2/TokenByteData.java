/*
 * Wraps token bytes together with a tag saying whether they are in storage form or PC-ready form.
 * The constructor copies the given array, so later changes to the caller's array do not reach this
 * object, and a null array stays null. EMPTY_READ is the shared empty result, with null bytes and
 * STORAGE.
 */
package com.connection.auth2;

public class TokenByteData {

    public enum ENCRYPTION {
        STORAGE,
        PC_READY
    }
    
    //------------------------------------------------------------------------
    public static TokenByteData EMPTY_READ = new TokenByteData(null, ENCRYPTION.STORAGE);

    //------------------------------------------------------------------------
    public final byte[]     m_bytes;
    public final ENCRYPTION m_encryption;
    
    //------------------------------------------------------------------------
    public TokenByteData( byte[] token, ENCRYPTION enc ) {
        m_encryption = enc;
        
        if ( token != null ) {
            m_bytes =  new byte[token.length];
            System.arraycopy( token, 0, m_bytes, 0, m_bytes.length );
        }
        else {
            m_bytes = null;
        }
    }
    
    //------------------------------------------------------------------------
    public boolean     empty() { return m_bytes == null || m_bytes.length == 0; }
    /**
     * Returns the held array itself rather than a copy, so every caller shares the same bytes.
     */
    public byte[]      bytes() { return m_bytes; }
    public ENCRYPTION encryption() { return m_encryption; }

    //------------------------------------------------------------------------
    @Override
    public String toString() {
        // Only the length is printed, never the bytes, so the token's contents stay out of logs.
        return "ByteData: len:" + (m_bytes == null ? "null" : m_bytes.length) + " enc:"+m_encryption;
    }
}
