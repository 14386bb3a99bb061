package com.connection.auth2;

/**
 * Challenge packet message: auth header followed by the encrypted data.
 */
public class ChallengePacket extends AuthHeader {
    public BString m_encrypted;

    /**
     * Header type 2 marks a challenge packet; the tag is read from the buffer by parseIt.
     */
    public ChallengePacket() { super(2, 0); }

    /**
     *  Parses the tag and the encrypted data from the buffer.
     *  @param size Number of bytes in the buffer
     *  @param buf Raw message bytes
     *  @param protocolErrors Offset of the message fields in the buffer
     *  @return Whether the buffer holds at least the length declared in the message
     */
    public boolean parseIt(int size, byte[] buf, int protocolErrors) {
        boolean truncated = true;
        // 20 bytes cover the fields read at fixed offsets: the length at 4, the tag at offset+12
        // and the data length at offset+16, plus the 4 bytes of the last.
        if (buf == null || buf.length < 20 || protocolErrors < 0 || protocolErrors > buf.length - 20) {
            return false;
        }
        byte[] b = new byte[4];
        System.arraycopy(buf, 4, b, 0, 4);
        int len = AuthMsg.bytesToInt(b);

        // The value at byte 4 is taken as the length after an 8 byte prefix; a size below len+8
        // makes the result false.
        truncated &= (size >= len + 8);

        System.arraycopy(buf, protocolErrors + 12, b, 0, 4);
        tag(AuthMsg.bytesToInt(b));

        System.arraycopy(buf, protocolErrors + 16, b, 0, 4);
        int blen = AuthMsg.bytesToInt(b);
        // When the data length does not fit the buffer or the size, m_encrypted stays unset, so
        // encryption() then throws.
        if (blen < 0 || blen > buf.length - protocolErrors - 20 || size != 20 + blen + protocolErrors) {
            return truncated;
        }

        byte[] edata = new byte[blen];
        System.arraycopy(buf, protocolErrors + 20, edata, 0, blen);

        m_encrypted = new BString(edata);
        return truncated;
    }

    public byte[] encryption() {
        return m_encrypted.data();
    }
}
