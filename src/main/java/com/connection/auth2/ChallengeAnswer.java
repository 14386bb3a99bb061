package com.connection.auth2;

/**
 * Challenge answer message: auth header followed by the encrypted data.
 */
public class ChallengeAnswer extends AuthHeader {
    public final BString m_encrypted;

    public ChallengeAnswer(byte[] data, int tag) {
        // Header type 3 marks a challenge answer; the encrypted data follows as a length prefixed
        // byte string.
        super(3, tag);
        m_encrypted = new BString(data);
    }

    /**
     * Formats message parameters into array of bytes.
     * @return Array of bytes representing values of message parameters.
     */
    @Override
    public byte[] toBytes() {
        // The layout is the header bytes followed by the length prefixed encrypted data.
        byte[] head = super.toBytes();
        byte[] bEnc = m_encrypted.toBytes();
        byte[] bdata = new byte[head.length + bEnc.length];
        System.arraycopy(head, 0, bdata, 0, head.length);
        System.arraycopy(bEnc, 0, bdata, head.length, bEnc.length);
        return bdata;
    }
}
