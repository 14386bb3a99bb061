package com.connection.auth2;

/**
 * Wrapper for md5 message digest functions.
 * The implementation is supplied through IFactory.
 */
@SuppressWarnings({"unused", "WeakerAccess"})
public abstract class BaseMD5DigestWrapper {
    public static BaseMD5DigestWrapper.IFactory s_factory;

    // setInstance must be called first; with no factory set, this throws NullPointerException.
    public static BaseMD5DigestWrapper instance() {
        return s_factory.instance();
    }

    public static void setInstance(BaseMD5DigestWrapper.IFactory m_factory) {
        BaseMD5DigestWrapper.s_factory = m_factory;
    }

    public interface IFactory {
        BaseMD5DigestWrapper instance();
    }

    abstract public byte[] digest(byte[] message);
}
