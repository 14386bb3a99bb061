/*
 * Encrypts raw bytes into token encryption data and decrypts such data back, both selected by a
 * session token type.
 */
package com.connection.util;

import com.connection.auth2.XYZSessionTokenEncryptionData;
import com.connection.auth2.XYZSessionTokenType;

public interface ISecurityProvider
{
	/** Symmetric to {@link #encryptData(byte[], XYZSessionTokenType)}. */
	XYZSessionTokenEncryptionData decryptData( XYZSessionTokenEncryptionData data, XYZSessionTokenType type);
	XYZSessionTokenEncryptionData encryptData( byte[] data, XYZSessionTokenType type);
}
