/*
 * Wraps a BigInteger whose bit n marks field id n as subscribed, and converts it to and from
 * Base64 text of its two's-complement bytes. createFromBits and getBitsFromMask translate between
 * id lists and the mask. Three shared instances act as sentinels: zero to unsubscribe, -2 to
 * unsubscribe per account and -1 for do not send. The last two are never encoded.
 */
package mktdata;

import android.util.Base64;

import com.connection.util.BaseUtils;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class UDataFlagMask {
    public final BigInteger m_bigInt;

    public static final BigInteger MINUS_ONE = BigInteger.valueOf(-1);

    public static final UDataFlagMask UNSUBSCRIBE = new UDataFlagMask(BigInteger.ZERO);

    public static final UDataFlagMask UNSUBSCRIBE_PER_ACCOUNT = new UDataFlagMask(BigInteger.valueOf(-2));

    public static final UDataFlagMask DO_NOT_SEND = new UDataFlagMask(MINUS_ONE);

    public UDataFlagMask(BigInteger bigInt) {
        m_bigInt = bigInt;
    }

    /**
     * A mask that is not sendable gives an empty string; the android flag chooses between the
     * platform Base64 with NO_WRAP and utils.Base64.
     */
    public static String toBase64Stream(UDataFlagMask mask, boolean android) {
        if (!sendable(mask)) {
            return "";
        }

        byte[] maskBytes = mask.toByteArray();

        byte[] encodedBytes = android ? Base64.encode(maskBytes, Base64.NO_WRAP) : utils.Base64.encode(maskBytes);

        return new String(encodedBytes);
    }

    public static UDataFlagMask fromBase64Stream(String subsFlags) {
        if (BaseUtils.isNull(subsFlags)) {
            return null;
        }
        // Decoding always uses the platform Base64, whichever encoder produced the text.
        BigInteger bigInt = new BigInteger(Base64.decode(subsFlags, Base64.NO_WRAP));
        return new UDataFlagMask(bigInt);
    }

    public boolean matches(int field) {
        // Ids above bitLength are refused, which stops a negative mask, whose two's complement has
        // set bits without end, from matching them. A field equal to bitLength passes this check,
        // and testBit decides.
        if (field < 0 || m_bigInt.bitLength() < field) {
            return false;
        }
        return m_bigInt.testBit(field);
    }

    public static String toBase64Stream(UDataFlagMask mask) {
        return toBase64Stream(mask, true);
    }

    public byte[] toByteArray() {
        return m_bigInt.toByteArray();
    }

    public static UDataFlagMask createFromBits(FlagsHolder subscribers) {
        return createFromBits(subscribers.flags());
    }

    public static UDataFlagMask createFromBits(Collection<Integer> flags) {
        int maxBit = -1;
        for (Integer flag : flags) {
            if (flag > maxBit) {
                maxBit = flag;
            }
        }
        // An empty collection, or one holding only negative ids, returns the shared UNSUBSCRIBE
        // instance.
        if (maxBit < 0) {
            return UNSUBSCRIBE;
        }
        int reminder = maxBit % 8;

        // One byte more than the top bit needs keeps the sign bit clear. For ids {0, 9}: maxBit is
        // 9, len is 9/8 + 1 + 1 = 3, and the set bits give bytes [0, 2, 1], which read big-endian
        // as 513.
        int len = maxBit / 8 + (reminder > 0 ? 1 : 0) + 1;

        byte[] bytes = new byte[len];

        for (Integer field : flags) {
            if (field < 0) {
                continue;
            }
            int byteIdx = field / 8;
            int bitIdx = field % 8;

            bytes[len - 1 - byteIdx] |= 1 << bitIdx;
        }

        return new UDataFlagMask(new BigInteger(bytes));
    }

    public static List<Integer> getBitsFromMask(UDataFlagMask mask) {
        List<Integer> fieldIds = new ArrayList<>();

        byte[] bytes = mask.toByteArray();

        // Walks from the last, least significant byte, so ids come out in ascending order. 513
        // gives bytes [2, 1] and ids 0 then 9; zero gives [0] and an empty list.
        for (int i = bytes.length - 1; i > -1; i--) {
            for (byte j = 0; j < 8; j++) {
                boolean bit = ((bytes[i] >> j) & 1) == 1;
                if (bit) {
                    fieldIds.add((bytes.length - i - 1) * 8 + j);
                }
            }
        }

        return fieldIds;
    }

    public static boolean sendable(UDataFlagMask mask) {
        // -1 is rejected by value as well as by identity, while -2 is rejected only when it is the
        // UNSUBSCRIBE_PER_ACCOUNT object itself.
        return mask != null && mask != DO_NOT_SEND && !MINUS_ONE.equals(mask.m_bigInt) && mask != UNSUBSCRIBE_PER_ACCOUNT;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }

        if (!(obj instanceof UDataFlagMask)) {
            return false;
        }

        UDataFlagMask dataFlagMask = (UDataFlagMask) obj;

        return BaseUtils.equals(m_bigInt, dataFlagMask.m_bigInt);
    }
}
