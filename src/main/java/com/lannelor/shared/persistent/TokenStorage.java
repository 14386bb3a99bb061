/*
 * Stores a single login token record through the EncryptedStorage base by turning each
 * LoadedTokenData into a list of six strings and back. encodeRecord writes the user, the token
 * type id, the Base64 bytes, the timestamp, the flags and the short hash in that order, and
 * decodeRecord reads them back by position. tokenData(td) replaces the whole record list with that
 * one entry and then runs the saveMe callback given to the constructor. timestamp and
 * clearTokenData rebuild the current record and store it through tokenDataInt, which logs an
 * Exception instead of throwing it.
 */
package com.lannelor.shared.persistent;

import android.util.Base64;

import com.lannelor.shared.app.ADeviceInfo;
import com.connection.auth2.AuthenticationHandler;
import com.connection.auth2.LoadedTokenData;
import com.connection.auth2.TokenByteData;
import com.connection.auth2.XYZSessionTokenType;
import com.connection.util.BaseUtils;

import java.util.ArrayList;
import java.util.List;

import utils.S;

public class TokenStorage extends EncryptedStorage<LoadedTokenData> {

    /**
     * Callback run by saveMe() after each time the record list is replaced.
     */
    public final Runnable m_saveMe;

    public TokenStorage(final String fileName, final Runnable saveMe) {
        super(fileName);

        m_saveMe = saveMe;
    }

    @Override
    public String loggerName(final String fileName) {
        return "TokenStorage:" + fileName;
    }

    @Override
    public List encodeRecord(final LoadedTokenData recordToStore) {
        final List data = new ArrayList<>();
        data.add(recordToStore.user());
        data.add(String.valueOf(recordToStore.tokenType().id()));
        // Empty byte data is written as an empty string instead of being encoded; NO_WRAP keeps
        // the Base64 text free of line breaks.
        data.add(recordToStore.byteData().empty() ? "" : Base64.encodeToString(recordToStore.byteData().bytes(), Base64.NO_WRAP));
        final long timestamp = recordToStore.timestamp();
        data.add(S.isNull(timestamp) ? "0" : String.valueOf(timestamp));
        final long flags = recordToStore.flags();
        data.add(!S.isNull(flags) ? String.valueOf(flags) : "0");
        data.add(recordToStore.shortTokenHash());
        return data;
    }

    @Override
    public LoadedTokenData decodeRecord(final List inData) {
        // An empty list yields a disabled token with no type. A list with one to three entries
        // makes the get() calls below throw.
        if (inData.size() == 0) {
            logger().warning(".decodeRecord no items to decode. Using dummy token");
            return LoadedTokenData.createDisabled(null);
        }
        final String user = (String) inData.get(0);
        final String type = (String) inData.get(1);
        final String tokenBytes = (String) inData.get(2);
        final String timestamp = (String) inData.get(3);
        // Entries 4 and 5 are optional, so a list holding only the first four fields still
        // decodes, with flags becoming 0 and the hash becoming "".
        final String flags = inData.size() > 4 ? (String) inData.get(4) : null;
        final String shortTokenHash = inData.size() > 5 ? (String) inData.get(5) : "";

        XYZSessionTokenType tokenType = null;
        // An unparseable type id is logged and left null, and decoding goes on.
        try {
            tokenType = XYZSessionTokenType.byId(Integer.parseInt(type));
        } catch (NumberFormatException ignore) {
            logger().err("decodeRecord. Failed to decode token type:" + type);
        }

        // Without a user the record becomes a disabled token that keeps the parsed type.
        if (BaseUtils.isNull(user)) {
            logger().warning(".decodeRecord user is empty. Using dummy token");
            return LoadedTokenData.createDisabled(tokenType);
        }

        // A malformed timestamp or flags string makes Long.parseLong throw, which this method does
        // not catch.
        final long ts = BaseUtils.isNull(timestamp)  ? 0 : Long.parseLong(timestamp);
        final byte[] bytes = BaseUtils.isNull(tokenBytes) ? new byte[0] : Base64.decode(tokenBytes, Base64.NO_WRAP);
        final long tokenFlags = !BaseUtils.isNull(flags) ? Long.parseLong(flags) : 0;

        // Decoded bytes are marked as STORAGE-encrypted, which is the only encryption
        // tokenData(td) accepts.
        return new LoadedTokenData(user,
                new TokenByteData(bytes, TokenByteData.ENCRYPTION.STORAGE),
                tokenType,
                ts,
                tokenFlags,
                shortTokenHash
        );
    }

    /**
     * The first record is treated as the current token; returns null when none is loaded.
     */
    public LoadedTokenData tokenData() {
        return records().size() > 0 ? records().get(0) : null;
    }

    public void tokenData(final LoadedTokenData td) {
        // IllegalAccessError is an Error, not an Exception, so the catch in tokenDataInt does not
        // stop it.
        if (td.byteData().encryption() != TokenByteData.ENCRYPTION.STORAGE) throw new IllegalAccessError("Attempt to store non encrypted data!");
        records().clear();
        records().add(td);
        saveMe();
    }

    public void timestamp(final long timestamp) {
        final LoadedTokenData tokenData = tokenData();
        if (tokenData == null) {
            logger().err(".timestamp Attempt to set timestamp while data is null!");
            return;
        }
        // Rebuilds the record with the new timestamp; the flags are passed to this
        // constructor.
        tokenDataInt(new LoadedTokenData(tokenData.user(), tokenData.byteData(), tokenData.tokenType(), timestamp, tokenData.flags(), tokenData.shortTokenHash()), "Failed to update timestamp!");
    }

    /**
     * Stores td through tokenData(td) and logs any Exception with logMsg instead of passing it to
     * the caller.
     */
    public final void tokenDataInt(final LoadedTokenData td, final String logMsg) {
        try {
            tokenData(td);
        } catch (Exception e) {
            logger().err(".tokenDataInt " + logMsg, e);
        }
    }

    public void clearTokenData() {
        clearTokenData(tokenData());
    }

    /**
     * Keeps the user and token type but stores EMPTY_READ bytes and a timestamp of 0, using the
     * shorter constructor that takes no flags or hash. A null record does nothing.
     */
    public void clearTokenData(final LoadedTokenData currentTokenData) {
        if (currentTokenData == null) {
            return;
        }

        tokenDataInt(new LoadedTokenData(currentTokenData.user(),
                TokenByteData.EMPTY_READ,
                currentTokenData.tokenType(),
                0L
        ), "Failed to clear token data!");
    }

    public String tokenUser() {
        final LoadedTokenData tokenData = tokenData();
        return tokenData == null ? null : tokenData.user();
    }

    /**
     * True only when a record exists, is not disabled and has non-empty bytes.
     */
    public boolean hasTokenData() {
        final LoadedTokenData tokenData = tokenData();
        return !(tokenData == null || tokenData.disabled() || tokenData.byteData().empty());
    }

    public final void saveMe() {
        m_saveMe.run();
        // The stored record is logged only in daily or dev builds, or when logging of auth secrets
        // is switched on.
        if (ADeviceInfo.isDailyOrDev() || AuthenticationHandler.logAuthSecrets()) {
            logger().log(".saveMe Saved: " + tokenData(), true);
        }
    }
}
