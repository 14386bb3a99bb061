/*
 * Adds AES-HMAC encryption to RecordsStorage by overriding its two string hooks: data is decrypted
 * right after loading and encrypted right before saving. Subclasses supply only the record
 * encoding. Any crypto failure reaches the caller as one of the declared exceptions.
 */
package com.lannelor.shared.persistent;

import com.connection.util.BaseUtils;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import utils.AesHmacCrypt;

public abstract class EncryptedStorage<T> extends RecordsStorage<T> {
    public EncryptedStorage(String storageKey) {
        super(storageKey);
    }

    @Override
    public String postProcessAfterLoad(String data) throws UnsupportedEncodingException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        return AesHmacCrypt.decrypt(data);
    }

    @Override
    public String preProcessBeforeSave(String data) throws UnsupportedEncodingException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        // notNull keeps a null string from reaching the encryptor; decryption on load has no such
        // guard.
        return AesHmacCrypt.encrypt(BaseUtils.notNull(data));
    }
}
