/*
 * Encodes, decodes and handles the client side of a password-proof exchange whose messages are
 * numbered 1 to 6. fromByteArray turns incoming bytes into the string fields, and processMessage
 * then picks a handler by message ID. ID 2 brings n and g and gets an ID 3 reply with A; ID 4
 * brings salt and B and gets an ID 5 reply with the proof M1; ID 6 brings the server's result and
 * proof M2. Numbers computed on the way are kept on the shared AuthenticationProtocol, so the
 * handlers must run in that order. Outgoing bytes are 4-byte big-endian integers and
 * length-prefixed ASCII strings padded to a multiple of 4.
 */
package com.connection.auth2;

import com.connection.util.BaseLog;
import com.connection.util.BaseUtils;
import com.connection.util.BigInteger;
import com.connection.util.ILog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

import utils.BaseDeviceInfo;

public class AuthenticationMessageXYZ extends AuthenticationMessage	{
	
	/**
	 * Static, so it is shared by every instance. When set, a PASSED result in an ID 6 message is
	 * handled as NEEDSSL; simulateNeedSsl() flips it.
	 */
	public static boolean s_simulateNeedSsl = false;
	
		
	/**
	 * Selects the step: it picks the handler in processMessage, the fields printed by toMsgString
	 * and the value of authProgress. It is 0 after clear() or the one-argument constructor.
	 */
	public int m_messageID = 0;
	/**
	 * These fields hold the exchange's numbers as text. The handlers parse m_n, m_g, m_s and m_b
	 * with radix 16 and fill m_a and m_m1 for replies.
	 */
	public String m_n;
	public String m_g;
	public String m_h;
	public String m_s;
	public String m_a;
	public String m_b;
	public String m_m1;
	public String m_m2;
	/**
	 * Server's verdict in an ID 6 message. PASSED and NEEDSSL are acted on; any other value is
	 * reported as a wrong password.
	 */
	public String m_result;

	public AuthenticationMessageXYZ(ILog logger) {
		 super(logger);
	 }

	 public AuthenticationMessageXYZ(int messageID, ILog logger) {
		 super(logger);
		 m_messageID = messageID;
	 }

	 /**
	  * Returns every field, the inherited user name included, to its starting state.
	  */
	 public void clear() {
		 m_messageID = 0;
		 userName(null);
	     m_n = null;
	     m_g = null;
	     m_h = null;
	     m_s = null;
	     m_a = null;
	     m_b = null;
	     m_m1 = null;
	     m_m2 = null;
	     m_result = null;
	 }

	 public String toString() {
	      return toMsgString();
	 }

	 /**
	  * Reads the layout toByteArray writes: three header integers, which are read only to skip
	  * past them, then the message ID and ten strings starting with the user name. On an exception
	  * the error is logged and fields already read keep their new values.
	  */
	 public void fromByteArray(byte[] arr) {
	      ByteArrayInputStream dos = new ByteArrayInputStream(arr);
	      try {
	        int message_type = xdr_int(dos);
	        int msg_subtype_len = xdr_int(dos);
	        int check_const = xdr_int(dos);
	        m_messageID = xdr_int(dos);
	        userName(xdr_string(dos));
	        m_n = xdr_string(dos);
	        m_g = xdr_string(dos);
	        m_h = xdr_string(dos);
	        m_s = xdr_string(dos);
	        m_a = xdr_string(dos);
	        m_b = xdr_string(dos);
	        m_m1 = xdr_string(dos);
	        m_m2 = xdr_string(dos);
	        m_result = xdr_string(dos);
	      }
	      catch (Exception ex) {
	          BaseLog.err("AuthenticationMessageXYZ.fromByteArray: " + BaseLog.errorDetails(ex), ex);
	      }
	    }

	    /**
	     * Writes the constant 1, messageClassID() and the constant 1, then the message ID, an
	     * empty user-name string and nine value strings in the order fromByteArray reads them. For
	     * example, ID 3 with m_a "1f" and all else null gives 16 header bytes, eight empty strings
	     * of 4 bytes each, plus 8 bytes for "1f", 60 bytes in all.
	     */
	    public byte[] toByteArray() {
	        // 8000 is only the starting capacity; the stream grows as needed.
	        ByteArrayOutputStream dos = new ByteArrayOutputStream(8000);
	        try {
	          xdr_int(dos,1);
	          xdr_int(dos, messageClassID());
	          xdr_int(dos,1);
	          xdr_int(dos, messageID());
	          xdr_string(dos, "");
	          xdr_string(dos, m_n);
	          xdr_string(dos, m_g);
	          xdr_string(dos, m_h);
	          xdr_string(dos, m_s);
	          xdr_string(dos, m_a);
	          xdr_string(dos, m_b);
	          xdr_string(dos, m_m1);
	          xdr_string(dos, m_m2);
	          xdr_string(dos, m_result);
	        }
	        catch (Throwable th) {
	          BaseLog.err("AuthenticationMessageXYZ.toByteArray: " + BaseLog.errorDetails(th));
	        }

	        return dos.toByteArray();
	    }

	    /**
	     * Decodes the next 4 bytes as a big-endian signed int through bytesToInt.
	     */
	    public static int xdr_int(InputStream dis) throws IOException {
	        byte[] bytes = new byte[4];
	        dis.read(bytes,0,4);
	        return bytesToInt(bytes);
	    }

	    public static void xdr_int(OutputStream dos, int integer) throws IOException {
	        dos.write(intToBytes(integer));
	    }

	    /**
	     * Reads a 4-byte big-endian length and that many bytes as US-ASCII, then skips the zero
	     * padding up to a multiple of 4. For example, length 5 reads 5 bytes and then 4-(5%4)=3
	     * pad bytes, while length 8 reads no pad.
	     */
	    public static String xdr_string(InputStream dis) throws IOException {
	        byte[] bytes = new byte[4];

	        dis.read(bytes,0,4);
	        int strlen = bytesToInt(bytes);
	        byte[] strBytes = new byte[strlen];
	        dis.read(strBytes,0,strlen);
	        String result = new String(strBytes, "US-ASCII");
	        // The length buffer is reused to absorb the pad because the length has already been
	        // decoded.
	        int rem = strlen % 4;
	        if (rem > 0)
	          dis.read(bytes,0,4-rem);    // pad
	        return result;
	    }

	    /**
	     * Mirrors the reader. Null is written as an empty string, a zero length and no data, and
	     * characters outside US-ASCII become '?' as String.getBytes encodes them.
	     */
	    public static void xdr_string(OutputStream dos, String s) throws IOException {
	        if (s == null)
	          s = "";

	        byte[] bytes = s.getBytes("US-ASCII");
	        dos.write(intToBytes(bytes.length));
	        dos.write(bytes);
	        int rem = bytes.length % 4;
	        if (rem > 0)
	          dos.write(new byte[] {0,0,0,0},0,4-rem);  // pad
	  	}

	    /**
	     * Big-endian: bytes[0] is the most significant byte. The 0xFF masks stop negative bytes
	     * from sign-extending over the higher bits; for example, {0,0,1,0xFF} gives 256+255=511.
	     */
	    public static int bytesToInt(byte[] bytes)	{
	        return ((bytes[0] & 0xFF) << 24) |
	                ((bytes[1] & 0xFF) << 16) |
	                ((bytes[2] & 0xFF) << 8) |
	                ((bytes[3] & 0xFF));
	      }
	    
	    /**
	     * Builds "0001|", the ID and "|", then an extra "|" and each field that ID carries, each
	     * followed by "|". For example, ID 3 with m_a "1f" gives "0001|3||1f|", and IDs outside 1
	     * to 6 stop after the ID. A null field prints as "null".
	     */
	    public String toMsgString() {
		    StringBuffer sb = new StringBuffer();
		    
		    sb.append("0001");
		    sb.append("|");
	        try
	        {
	            sb.append(Integer.toString(messageID()));
	            sb.append("|");
	            if (messageID() == 1) {
	                sb.append("|");
	            } else if (messageID() == 2) {
	                sb.append("|");
	                sb.append(m_n);
	                sb.append("|");        
	                sb.append(m_g);
	                sb.append("|");
	                sb.append(m_h);
	                sb.append("|");
	            } else if (messageID() == 3) {
	                sb.append("|");
	                sb.append(m_a);
	                sb.append("|");
	            } else if (messageID() == 4) {
	                sb.append("|");
	                sb.append(m_s);
	                sb.append("|");
	                
	                sb.append(m_b);
	                sb.append("|");
	            } else if (messageID() == 5) {
	                sb.append("|");
	                sb.append(m_m1);
	                sb.append("|");
	            }
	            else if (messageID() == 6) {
	                sb.append("|");
	                sb.append(m_m2);
	                sb.append("|");
	                sb.append(m_result);
	                sb.append("|");
	            }
	        }
	        catch (Exception ex)
	        {
	            BaseLog.err("AuthenticationMessageXYZ.toMsgString: " + BaseLog.errorDetails(ex), ex);
	        }
	        return sb.toString();
	    }
	    
	    // progress in authentication: 10%, 20%, ...
		public int authProgress() {
			// ID 0 maps to 0 and any other ID n to (n+3)*10; for example, ID 2 gives 50 and ID 6
			// gives 90.
			int count = this.messageID();
			return (count == 0 ? 0 : count + 3) * 10;
		}
		    
	    /**
	     * Hands the reply to processor.process. An unknown ID is logged and process receives null.
	     * For ID 6 the handler is given the still-null resp and returns it, so process also gets
	     * null.
	     */
	    public void processMessage(AuthenticationProtocol proto, AuthenticationProtocol.IMessageProcessor processor) throws UnsupportedEncodingException {
	    	AuthenticationMessage resp = null;
	        int msgID = this.messageID();

	        if (msgID == 2)
                resp = processAuthParamsMessage(proto);
            else if (msgID == 4) 
                resp = processServerParamsMessage(proto);
            else if (msgID == 6)
                resp = processServerProofMessage(proto, processor, resp);
            else 
                BaseLog.err("Received unknown msg id " + msgID);

	        processor.process(resp);
	   }

		/**
		 * After the optional NEEDSSL simulation and the proof check, PASSED either ends
		 * authentication or hands over to token authentication. NEEDSSL asks the processor to
		 * reconnect over SSL, and every other result, FAILED included, goes to wrongPassword.
		 */
		public final AuthenticationMessage processServerProofMessage(AuthenticationProtocol proto, AuthenticationProtocol.IMessageProcessor processor, AuthenticationMessage resp) {
			String oldResult = this.result();      
			if (AuthenticationMessage.extendedAuthLog()) {
			    BaseLog.log("Received AUTH_RESULT: " + oldResult, true);
			}
			
			String result = oldResult;
			if (s_simulateNeedSsl && BaseUtils.equals( "PASSED", oldResult )) {
				result = "NEEDSSL";
			}
			// PASSED holds only with the server's proof M2 = H(A | M1 | K), which only a server knowing the verifier gives
			if (BaseUtils.equals( "PASSED", result ) && (proto.m2() == null || !proto.m2().toString(16).equalsIgnoreCase(BaseUtils.notNull(m_m2).replaceFirst("^0+", "")))) {
				result = "FAILED";
			}
			
			if (BaseUtils.equals( "PASSED", result )) {
			    if (AuthenticationMessage.extendedAuthLog()) {
			        BaseLog.log("Passed pwd authentication.", true);
			    }
			    		    
				// For example, version 5 is marked completed even when a token protocol is set,
				// while version 7 with token protocol 3 is left incomplete because token
				// authentication follows.
				int version = proto.version();
				if ( version == 5 || 
				   ( version >= 6 && proto.tokenProtocol() == 0 ) )
				{
				    proto.completed(true);
				}
				
				// resp=null - stops authentication
				if (proto.tokenProtocol() == 0) {
					proto.authenticated(true);
					resp = null;
				}
				else {
					// startTokenAuthentication sends the first token message through processor
					// itself, so resp stays null.
					proto.startTokenAuthentication(processor); //continue with secondary authentication
				}
			}
			else if (BaseUtils.equals("NEEDSSL", result)) {
				if (AuthenticationMessage.extendedAuthLog()) {
					BaseLog.log("Pwd authentication not passed. result=" + result, true);
				}
				
				proto.completed(true);
				// stop authentication process and reconnect using SSL
				processor.reconnectUsingSsl();
			}
	        else
	        {
			   if (AuthenticationMessage.extendedAuthLog()) {
			       BaseLog.log("Pwd authentication not passed. result=" + result, true);
			   }
	           proto.completed(true);
	           processor.wrongPassword();
	        }
			return resp;
		}
	    
	    /**
	     * Parses salt and B, then computes x = H(s | H(user:pass)) and u = H(A | B). From these it
	     * derives K = H((B - 3·g^x)^(ra + u·x) mod n) and M1 = H((H(n) xor H(g)) | H(user) | s | A
	     * | B | K). It needs n, g, ra and A stored by processAuthParamsMessage, so that handler
	     * must run first. K becomes the session token, M2 goes to proto and M1 goes out in an ID 5
	     * message.
	     */
	    public final AuthenticationMessage processServerParamsMessage(AuthenticationProtocol proto) throws UnsupportedEncodingException {
		    AuthenticationMessage resp;
			if (AuthenticationMessage.extendedAuthLog()) {
			    BaseLog.log("Received SERVER_PARAMS");
			}
			String serverPublicB = this.b();
	        String salt = this.s();
	        proto.b( new BigInteger (serverPublicB, 16) );
	        proto.s( new BigInteger (salt, 16) );
	                     
	        BaseSHA1DigestWrapper digest1 = BaseSHA1DigestWrapper.instance();

	        byte[] x_bytes = computeX(Util.trim(proto.s().toByteArray()), proto.userName(), proto.password());
	        BigInteger x = new BigInteger(1,x_bytes);
	        byte[] u_bytes = null;
	        BigInteger u = null;

	        digest1.update (Util.trim(proto.a().toByteArray()));
	        digest1.update (Util.trim(proto.b().toByteArray()));
	        u_bytes = digest1.digest();
	        u = new BigInteger(1,u_bytes);

	        // Constant multiplier applied to g^x before it is subtracted from B.
	        BigInteger c = new BigInteger("3");

	        BigInteger key = (proto.g().modPow(x, proto.n()));
	        BigInteger diff = (proto.b().subtract( c.multiply(key) ));
	        BigInteger exp = (proto.ra().add(u.multiply(x)));        
	                
	        digest1.update ( Util.trim(diff.modPow(exp, proto.n()).toByteArray()) );        
	        byte[] k_bytes = digest1.digest();        
	        BigInteger k = new BigInteger(1,k_bytes);
	        
			// K is logged only when secret logging is on and the build check also passes; the
			// message logs below need only the first.
			if (AuthenticationHandler.logAuthSecrets() && BaseDeviceInfo.instance().isDailyOrDevBuild() ) {
				BaseLog.log("K orig=" + k.toString(16));
			}
	                
	        proto.k( new XYZSessionToken(k) );

	        // Hashes the name from proto.userName(), which is lowercased.
	        byte[] username_bytes = digest1.digest( proto.userName().getBytes("US-ASCII") );

            // H(N) xor H(g)
            byte[] nbytes = digest1.digest( Util.trim(proto.n().toByteArray()) );
	        // xor takes nbytes.length bytes from both hashes, which match in length because the
	        // same digest produces them.
	        digest1.update(xor(nbytes, digest1.digest( Util.trim(proto.g().toByteArray()) ), nbytes.length));
                    
	        digest1.update(username_bytes);
	        digest1.update(Util.trim(proto.s().toByteArray()));
	        digest1.update(Util.trim(proto.a().toByteArray()));
	        digest1.update(Util.trim(proto.b().toByteArray()));
	        digest1.update(Util.trim(k.toByteArray()));
	        
	        BigInteger M1 =  new BigInteger(1, digest1.digest());
	        
	        // The reply sets only its ID and m_m1; the other fields stay null and are written as
	        // empty strings.
	        AuthenticationMessageXYZ amg = new AuthenticationMessageXYZ(5, logger()); 
	        amg.m1(M1.toString(16));

	        // the server's proof expected with its result: M2 = H(A | M1 | K)
	        digest1.update(Util.trim(proto.a().toByteArray()));
	        digest1.update(Util.trim(M1.toByteArray()));
	        digest1.update(Util.trim(k.toByteArray()));
	        // Kept for processServerProofMessage, which compares it with the m_m2 received in the
	        // ID 6 message.
	        proto.m2(new BigInteger(1, digest1.digest()));

	        if (AuthenticationHandler.logAuthSecrets() ) {
                            BaseLog.log(" AuthenticationMessageXYZ: " + amg , true);}
	                        
	        resp = amg;
			return resp;
		}
	    
		/**
		 * Parses n and g from the ID 2 message and draws the secret ra from Util.RNG. It stores ra
		 * and A = g^ra mod n on proto for processServerParamsMessage, then returns A in an ID 3
		 * message.
		 */
		public final AuthenticationMessage processAuthParamsMessage(AuthenticationProtocol proto) {
            AuthenticationMessage resp;
			String prime = n();
			String generator = g();
		                    
			proto.n( new BigInteger (prime, 16) );
			proto.g( new BigInteger (generator, 16) );
			proto.ra( new BigInteger (256, Util.RNG) );        
		  // Compute A = g^a % n
			proto.a( proto.g().modPow( proto.ra(), proto.n()) );

		            
			AuthenticationMessageXYZ amg = new AuthenticationMessageXYZ(3, logger()); 
			amg.a(proto.a().toString(16));
                        
			if (AuthenticationHandler.logAuthSecrets() ) {
		                BaseLog.log(" AuthenticationMessageXYZ: " + amg , true);}
            
			resp = amg;
			return resp;
		}	    
	    
		/**
		 * Computes x = H(salt | H(user:pass)).
		 */
		public static byte[] computeX(byte[] salt, String user, String pass)
				throws UnsupportedEncodingException 
		{
			// Both strings are encoded as US-ASCII; a null user or pass throws
			// NullPointerException from getBytes.
			return computeX(salt, user.getBytes("US-ASCII"), pass.getBytes("US-ASCII") );
		}
	    
        /**
         * Computes x = H(salt | H(user:pass)).
         */
		public static byte[] computeX(byte[] salt, byte[] user, byte[] pass)
		{			
			// Compute intermediate H(user:pass)
			BaseSHA1DigestWrapper digest = BaseSHA1DigestWrapper.instance();
			// The colon separates the two parts, so user "ab" with pass "c" hashes differently
			// from user "a" with pass "bc".
			digest.update(user);
			digest.update((byte) ':');
			digest.update(pass);
			
			byte[] pwHash = digest.digest();
			
			// Compute H(salt | intermediate)
			digest.update(salt);
			digest.update(pwHash);
			
			return digest.digest();
		}
		    
		/**
		 * XORs the first len bytes of both arrays; for example, 0x0F ^ 0xF0 gives 0xFF. Either
		 * array shorter than len throws ArrayIndexOutOfBoundsException.
		 */
		public static byte[] xor (byte[] n, byte[] g, int len) {
		    
			byte[] result = new byte[len];
        
			for (int idx = 0; idx < len; idx++) {
				result[idx] = (byte)(n[idx] ^ g[idx]);
			}
		        
			return result;
		}
		          
		/**
		 * Inverse of bytesToInt, most significant byte first: 511 becomes {0,0,1,0xFF} and -1
		 * becomes four 0xFF bytes.
		 */
		public static byte[] intToBytes(int num) {
			byte[] result = new byte[4];
            
			result[0] = (byte) ((num >> 24) & 0xff);
			result[1] = (byte) ((num >> 16) & 0xff);
			result[2] = (byte) ((num >> 8) & 0xff);
			result[3] = (byte) (num & 0xff);
        
			return result;
		}
	    
	    
	    
	    /**
	     * Toggles whether a PASSED result is reported as NEEDSSL.
	     */
	    public static boolean simulateNeedSsl() {
	    	s_simulateNeedSsl = !s_simulateNeedSsl;
	    	return s_simulateNeedSsl;
	    }

	    
		// set methods
	    public void a(String a) {
			this.m_a = a;
		}

	    public void setClientPublicA(String a) {
			this.m_a = a;
		}
	    
	    public void m1(String proof) {
	        this.m_m1 = proof;
	      }
	    
	    // get methods
	    public String b() {
	  	   return this.m_b;
	     }
	    
	    public String g() {
		   return this.m_g;
		}
	    
	    /**
	     * True for the ID 5 message, the one carrying M1.
	     */
	    public boolean isClientProofMsg() {
	        return m_messageID == 5;
	    }
	    
	    
	    // ----- overridden methods -----
	    public int messageClassID() { return 777; }
	    public int messageID()	{	return m_messageID;	}
	    public String n(){	return this.m_n;}
	    
	    public String result() {
	    	return m_result;
	    }

		public String s() {
			return this.m_s;
		}

}
