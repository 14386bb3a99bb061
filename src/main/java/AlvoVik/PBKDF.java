package AlvoVik;

import java.security.GeneralSecurityException;

import javax.crypto.Mac;

/**
 * Static helpers only; abstract so it is not instantiated.
 */
public abstract class PBKDF {
    
    /**
     * Performs a PBKDF2 calculation (RFC 2898), writing the derived key into outP2.
     *
     * Mac algo -- an HMAC already initialized with the password bytes
     * byte[] saltBytes -- the salt
     * int iterationCount -- the amount of times to hash during each block of PBKDF2.
     * byte[] outP2 -- receives the derived bytes
     * int outputBytesCount -- number of derived bytes to produce
     *
     * Throws if the requested length is too long or if the Mac fails while calculating its digest.
     */
    public static void pbkdf2(Mac algo, byte[] saltBytes, int iterationCount, byte[] outP2, int outputBytesCount)
        throws GeneralSecurityException //Signals that a security exception of some sort has occurred. This class is abstract and thus cannot be instantiated, but the subclasses may be instantiated.
    { Mac digest = algo;

        // Block size of the PRF; for HMAC-SHA1 this is 20 bytes.
        int digestOutputSize = digest.getMacLength();

        // At most (2^32) - 1 blocks may be output from this operation.
        // If requested key length is too big for this maximum, we will not allow computing such a key from this
        if ((double)outputBytesCount > (Math.pow(2, 32) - 1) * digestOutputSize) {
            throw new GeneralSecurityException("Requested key length too long");
        }

        //BEGIN EXECUTE PBKDF

        //actually u and t for pbkdf algo. dk is implied by the byte output.
        byte[] u = new byte[digestOutputSize];
        byte[] t = new byte[digestOutputSize]; //result of iterative XOR for each block group

        // Salt followed by a 4-byte big-endian block index, the INT(i) in U1 = PRF(P, S ||
        // INT(i)).
        byte[] i = new byte[saltBytes.length + 4];
        // Example: 32 output bytes with a 20-byte MAC gives 2 blocks.
        int blockCount =  (int)Math.ceil(((double)outputBytesCount / (double)digestOutputSize) );
        // Example continued: 32 - 1*20 = 12 bytes are taken from the last block.
        int nBytesFinal = outputBytesCount - ( blockCount-1 )*digestOutputSize; //size of final block to use, for RFC just named 'r'.
        int k = 0;

        System.arraycopy(saltBytes, 0, i, 0, saltBytes.length );

        // Block indices start at 1, not 0, as the algorithm requires.
        for( int ib = 1 ; ib <= blockCount ; ib++ ){
            i[saltBytes.length + 0] = (byte)((ib >> 24) & 255);
            i[saltBytes.length + 1] = (byte)((ib >> 16) & 255);
            i[saltBytes.length + 2] = (byte)((ib >> 8) & 255);
            i[saltBytes.length + 3] = (byte)(ib & 255);

            digest.update(i);
            // doFinal also resets the Mac, so the next update starts a fresh HMAC with the same
            // key.
            digest.doFinal(u, 0);
            System.arraycopy(u, 0, t, 0, u.length);

            // iterationCount of 1 or less leaves T = U1; the loop adds U2..Uc.
            for( int c = 1 ; c < iterationCount ; c++ ){
                digest.update(u);
                digest.doFinal(u, 0);
                for( k = 0 ; k < u.length ; k++ ){
                    t[k] ^= u[k];
                }
            }

            // outP2 must hold at least outputBytesCount bytes or arraycopy throws.
            System.arraycopy(t, 0, outP2, (ib-1)*digestOutputSize, (ib == blockCount ? nBytesFinal : digestOutputSize ));
        }
        //END EXECUTE PBKDF
    }
    
}
