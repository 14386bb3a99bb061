package com.connection.connect;

public class Data {

    public byte[] m_data;
    public int m_length = 0;
    public final boolean m_decrypted;
    public boolean m_dispatching;
    public boolean m_notifyWhenAllDispatched;

    public Data() {
        m_data = new byte[256];
        m_decrypted = false;
    }

    public Data(byte[] initial, int length) {
        this(initial, length, false);
    }

    public Data(byte[] initial, int length, boolean decrypted) {
        m_data = initial;
        m_length = length;
        m_decrypted = decrypted;
    }

    public synchronized void putBytes(byte[] buf, int length) {
        final int total = m_length + length;
        if (total > m_data.length)
            grow(total);

        System.arraycopy(buf, 0, m_data, m_length, length);
        m_length = total;

        notifyAll();
    }

    public synchronized void putByte(byte[] buf) {
        final int total = m_length + 1;
        if (total > m_data.length)
            grow(total);

        System.arraycopy(buf, 0, m_data, m_length, 1);
        m_length = total;
    }

    public final void grow(int length) {
        final byte[] newBuf = new byte[(int) (length * 1.2)];
        System.arraycopy(m_data, 0, newBuf, 0, m_data.length);
        m_data = newBuf;
    }

    public boolean wait2() {
        try {
            wait();
            return true;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }
    }

    public int getTypeLen() {
        return getTypeLen(2);
    }

    public int getTypeLen(int which) {
        int count = 0;
        for (int i = 0; i < m_length; ++i) {
            if (m_data[i] == '\u0001') { // <SOH> separator
                if (++count == which) {
                    return i + 1;
                }
            }
        }
        return 0;
    }

    public void shift(int len) {
        if (len != 0) {
            System.arraycopy(m_data, len, m_data, 0, m_length - len);

            m_length -= len;
        }
    }

    public void clear() {
        m_length = 0;
    }

    public byte[] data() {
        return m_data;
    }

    public boolean decrypted() {
        return m_decrypted;
    }

    public void dispatching(boolean dispatching) {
        this.m_dispatching = dispatching;
    }

    public boolean isDispatching() {
        return m_dispatching;
    }

    public boolean isNotifyWhenAllDispatched() {
        return m_notifyWhenAllDispatched;
    }

    public int length() {
        return m_length;
    }

    public void notifyWhenAllDispatched(boolean notifyWhenAllDispatched) {
        this.m_notifyWhenAllDispatched = notifyWhenAllDispatched;
    }

}
