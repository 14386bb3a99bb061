/*
 * Base for authentication protocol messages, plus the big-endian XDR-style helpers that subclasses
 * use to write and read their fields. Ints take 4 bytes and longs 8. Strings and byte arrays are a
 * 4-byte length followed by the data, padded with zeros to a multiple of 4. Subclasses supply the
 * class and message IDs, serialization and processMessage. A user name received in a message is
 * never stored; it only triggers an error log.
 */
package com.connection.auth2;

import com.connection.util.BaseUtils;
import com.connection.util.ILog;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

public abstract class AuthenticationMessage
{
	public AuthenticationMessage(ILog loger)
	{		
		m_loger = loger;
	}
	
	public abstract int messageClassID();
	public abstract int messageID();
	public int authProgress() { return 0; }
	public abstract byte[] toByteArray();
	/**
	 * Only checks the value: any non-null name logs an error, and calling it with null does
	 * nothing.
	 */
	public void userName(String userName) 
	{
		if (BaseUtils.isNotNull(userName)) 
		{
			logger().err(String.format("Error: Received %s with userName in it - this is not expected", getClass().getSimpleName()));
		}
	}
	public abstract void processMessage(AuthenticationProtocol ap, AuthenticationProtocol.IMessageProcessor processor)throws UnsupportedEncodingException;
	public String toString()
	{
		return toMsgString();
	}

	/**
	 * Always true, so subclasses' extended logging always runs.
	 */
	public static boolean extendedAuthLog()
	{
		return true;
	}
	
	public ILog logger()
	{		
		return m_loger;
	}

	/**
	 * Most significant byte first. For example, 773 (0x305) becomes 0, 0, 3, 5.
	 */
	public static byte[] intToBytes(int a)
	{
		return new byte[]{ (byte)( (a >> 24) & 0xFF), (byte)( (a >> 16) & 0xFF), (byte)( (a >> 8) & 0xFF), (byte)( (a) & 0xFF)};
	}

	public static byte[] longToBytes(long a)
	{
		return new byte[]{
				(byte)( (a >> 56) & 0xFF),
				(byte)( (a >> 48) & 0xFF),
				(byte)( (a >> 40) & 0xFF),
				(byte)( (a >> 32) & 0xFF),
				(byte)( (a >> 24) & 0xFF),
				(byte)( (a >> 16) & 0xFF),
				(byte)( (a >> 8) & 0xFF),
				(byte)( (a) & 0xFF)
			};
	}

	public static int bytesToInt(byte[] b)
	{
		// Masking each byte with 0xff stops sign extension, so a byte 0xFF contributes 255 rather
		// than -1.
		return ((b[0] & 0xff) << 24) | ((b[1] & 0xff) << 16) | ((b[2] & 0xff) << 8) | (b[3] & 0xff);
	}

	public static long bytesToLong(byte[] b)
	{
		return ((long)(b[0] & 0xff) << 56) | ((long)(b[1] & 0xff) << 48) | 
				((long)(b[2] & 0xff) << 40) | ((long)(b[3] & 0xff) << 32) | 
				((long)(b[4] & 0xff) << 24) | ((long)(b[5] & 0xff) << 16) | 
				((long)(b[6] & 0xff) << 8)  | ((long)(b[7] & 0xff));
	}

	public static int xdr_int(final InputStream is)
		throws IOException
	{
		final byte[] b = new byte[4];
		is.read(b, 0, 4);
		return bytesToInt(b);
	}

	public static void xdr_int(final OutputStream os, int value)
		throws IOException
	{
		os.write(intToBytes(value));
	}

	public static long xdr_long(final InputStream is)
		throws IOException
	{
		final byte[] b = new byte[8];
		is.read(b, 0, 8);
		return bytesToLong(b);
	}

	public static void xdr_long(final OutputStream os, long value)
		throws IOException
	{
		os.write(longToBytes(value));
	}

	public static String xdr_string(final InputStream is)
		throws IOException
	{
		final byte[] b = new byte[4];
		is.read(b, 0, 4);
		final int size = bytesToInt(b);
		final byte[] sb = readSized(is, size);
		final String s = new String(sb, "US-ASCII");
		// Skips the padding so the next field starts on a 4-byte boundary. For example, size 5
		// gives remains 1, so 3 pad bytes are read.
		final int remains = size % 4;
		if (remains > 0)
		{
			is.read(b, 0, 4-remains);
		}
		return s;
	}

	public static void xdr_string(final OutputStream os, String a_s)
		throws IOException
	{
		// A null string is written as an empty one: length 0, no data and no padding.
		final String s = a_s == null ? "" : a_s;
		final byte[] sbb = s.getBytes("US-ASCII");
		xdr_int(os, sbb.length);
		os.write(sbb);
		final int remains = sbb.length % 4;
		if (remains > 0)
		{
			os.write(new byte[]{0,0,0,0}, 0, 4-remains);
		}
	}

	public static byte[] xdr_bytes(final InputStream is)
		throws IOException
	{
		final byte[] b = new byte[4];
		is.read(b, 0, 4);
		final int size = bytesToInt(b);
		final byte[] sb = readSized(is, size);
		final int remains = size % 4;
		if (remains > 0)
		{
			is.read(b, 0, 4-remains);
		}
		return sb;
	}

	private static byte[] readSized(final InputStream is, final int size)
		throws IOException
	{
		// A negative length can only come from a corrupt or truncated header.
		if (size < 0)
		{
			throw new IOException("Invalid length: " + size);
		}
		// The buffer is capped at 4096 bytes, so a large declared size allocates memory only as
		// data actually arrives. The loop keeps reading until size bytes arrive or the stream
		// ends.
		final byte[] buf = new byte[Math.min(size, 4096)];
		final ByteArrayOutputStream out = new ByteArrayOutputStream(buf.length);
		int remaining = size;
		while (remaining > 0)
		{
			final int n = is.read(buf, 0, Math.min(buf.length, remaining));
			if (n < 0)
			{
				throw new EOFException("Expected " + size + " bytes, got " + (size - remaining));
			}
			out.write(buf, 0, n);
			remaining -= n;
		}
		return out.toByteArray();
	}

	public static void xdr_bytes(final OutputStream os, byte[] a_b)
		throws IOException
	{
		// A null array is written as length 0 with no padding, matching the null-string case.
		final byte[] b = a_b == null ? new byte[0] : a_b;
		xdr_int(os, b.length);
		os.write(b);
		final int remains = b.length % 4;
		if (remains > 0)
		{
			os.write(new byte[]{0,0,0,0}, 0, 4-remains);
		}
	}

	public String toMsgString()
	{
		// Every message renders as the fixed text "0001|"; no fields are included.
		return new StringBuffer().append("0001").append("|").toString();
	}

	public int m_messageClassID;

	public final ILog m_loger;
}
