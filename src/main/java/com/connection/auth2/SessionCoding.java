/*
 * Provides static helpers that hide a 20-byte token inside 64 bytes and recover it, keyed by a
 * client pc value. encrypt and decrypt both build a pad through createPsd from an MD5 digest of a
 * fixed key string and the pc, so decrypt recovers the token only when given the same pc.
 */
package com.connection.auth2;

import com.connection.util.KsmaCrypt;

public abstract class SessionCoding {
    public static class CodingException extends Exception {
        public CodingException(String message) {
            super(message);
        }

        public CodingException(Throwable e) {
            super(e.getMessage());
        }
    }

    /**
     * Left-pads with zeros and returns the input itself when it is already long enough; {1,2} with
     * length 4 gives {0,0,1,2}.
     */
    public static byte[] addLeadingZerosIfNecessary(byte[] input, int length) {
        if (input.length >= length) {
            return input;
        }

        byte[] res = new byte[length];
        System.arraycopy(input, 0, res, length - input.length, input.length);
        return res;
    }


    public static byte[] toMD5(String str) {
        try {
            return BaseMD5DigestWrapper.instance().digest(str.getBytes());
        } catch (Exception e) {
            e.printStackTrace();
            throw SessionCoding.<RuntimeException>rethrow(new CodingException(e));
        }
    }

    // Throws a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    public static byte[] createPsd(byte[] client_pc) {
        byte[] psd = new byte[32];
        String secret_key = "gw1.gateway.example" + (char) 0 + "mobileTWS";
        System.arraycopy(toMD5(secret_key + new String(client_pc)), 0, psd, 0, 16);
        // This half depends on the clock, but encrypt and decrypt index the pad with i & 15, so
        // only the pc-derived first 16 bytes affect their output.
        System.arraycopy(toMD5(System.currentTimeMillis() + new String(client_pc)), 0, psd, 16, 16);
        return psd;
    }

    public static byte[] encrypt(byte[] token, byte[] client_pc) {
        token = addLeadingZerosIfNecessary(token, 20);
        client_pc = addLeadingZerosIfNecessary(client_pc, 8);

        byte[] swap = new byte[64];
        KsmaCrypt.nextBytes(swap);
        byte[] psd = createPsd(client_pc);

        // Token bytes 0 to 9 go to indices 1, 4, ... 28 and bytes 10 to 19 to 32, 35, ... 59;
        // every other byte keeps its random value.
        for (int i = 0; i < 10; ++i) {
            swap[1 + i * 3] = token[i];
        }
        for (int i = 10; i < 20; ++i) {
            swap[2 + i * 3] = token[i];
        }

        // Each byte has the already transformed previous byte subtracted and is then XORed with
        // the pad, so decrypt must walk from the end backwards.
        for (int i = 0; i < 63; ++i) {
            if (i > 0) {
                swap[i] = (byte) (swap[i] - swap[i - 1]);
            }
            swap[i] = (byte) (swap[i] ^ psd[i & 15]);
        }

        return swap;
    }

    public static byte[] decrypt(byte[] swap, byte[] client_pc) {
        client_pc = addLeadingZerosIfNecessary(client_pc, 8);
        byte[] bs = new byte[swap.length];
        System.arraycopy(swap, 0, bs, 0, swap.length);
        byte[] psd = createPsd(client_pc);

        // Going downwards, bs[i - 1] still holds its encoded value when added, which undoes the
        // subtraction; swap needs at least 64 bytes.
        for (int i = 63; i >= 0; --i) {
            bs[i] = (byte) (bs[i] ^ psd[i & 15]);
            if (i > 0) {
                bs[i] = (byte) (bs[i] + bs[i - 1]);
            }
        }

        byte[] res = new byte[20];
        for (int i = 19; i >= 10; --i) {
            res[i] = bs[i * 3 + 2];
        }

        for (int i = 9; i >= 0; --i) {
            res[i] = bs[1 + i * 3];
        }
        res = Util.trim(res);
        return res;
    }
}
