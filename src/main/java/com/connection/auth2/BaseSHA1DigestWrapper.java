/*
 * Abstract SHA-1 digest whose implementation comes from a static factory. setFactory must be
 * called before instance(), which otherwise throws a NullPointerException because s_factory starts
 * null.
 */
package com.connection.auth2;

/**
 * Wrapper for SHA-1 digest functions.
 * The implementation is supplied through IFactory.
 */
@SuppressWarnings({"unused", "WeakerAccess"})
public abstract class BaseSHA1DigestWrapper {
    // Shared by all callers, so replacing it changes what every later instance() call returns.
    public static IFactory s_factory;

    abstract public void update(byte[] input);

    abstract public void update(byte input);

    abstract public byte[] digest();

    abstract public byte[] digest(byte[] input);

    public static BaseSHA1DigestWrapper instance() {
        return s_factory.instance();
    }

    public static void setFactory(BaseSHA1DigestWrapper.IFactory factory) {
        BaseSHA1DigestWrapper.s_factory = factory;
    }

    public interface IFactory {
        BaseSHA1DigestWrapper instance();
    }
}
