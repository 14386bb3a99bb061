package com.connection.auth2;

import java.util.Objects;

import utils.PairData;

/**
 * This class represents a pair of encryption used and data encrypted.
 */
public class EncryptedDataAndType extends PairData {
    /**
     * Either value may be null here; the getters then throw NullPointerException.
     */
    public EncryptedDataAndType(EncryptionType encryptionType, String encryptedData) {
        super(encryptionType, encryptedData);
    }

    public EncryptionType encryptionType() {
        return Objects.requireNonNull((EncryptionType)m_valOne);
    }

    public String encryptedData() {
        return Objects.requireNonNull((String)m_valTwo);
    }
}
