package com.connection.auth2;

/**
 * How a stored session token was encrypted.
 */
public enum EncryptionType {
    NATIVE_API,
    FALLBACK
}
