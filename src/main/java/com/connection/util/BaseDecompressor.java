/*
 * Base for decompressors over a compressed byte array: subclasses wrap m_byteStream in an
 * inflating stream through getInflaterStream(), and decompress() copies that stream's output into
 * a caller's buffer. Instances come from the static factory, which initFactory() must install
 * before createDecompressor() is called.
 */
package com.connection.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import utils.S;

public abstract class BaseDecompressor implements IDecompressor
{
	public final ByteArrayInputStream m_byteStream;

	public static IDecompressorFactory s_factory;
	
	/**
	 * s_factory is used without a check, so calling this before initFactory() throws
	 * NullPointerException.
	 */
	public static IDecompressor createDecompressor( byte[] compressedData)
	{
		return s_factory.createDecompressor( compressedData);
	}
	
	public BaseDecompressor( byte[] compressedData)
	{
		m_byteStream = new ByteArrayInputStream( compressedData);
	}

	@Override
	public void skip( int num)
	{
		try
		{
			// Advances the raw compressed input; a failure is logged, not thrown.
			m_byteStream.skip( num);
		}
		catch( Exception e)
		{
			S.err( "Error: could not skip bytes - " + e);
		}
	}

	@Override
	public int decompress( ByteArrayOutputStream out) throws IOException
	{
		try (InputStream inStream = getInflaterStream())
		{
			// transfer data
			byte[] readBuff = new byte[128];
			int len = inStream.read( readBuff);
			if( len != -1)
			{
				out.write( readBuff, 0, len);
			}
			
			// read the rest of data
			int len2 = 0;
			// Copying stops once available() returns 0 or read() reaches end of stream; the result
			// is the total written, e.g. 128 + 40 = 168.
			while( inStream.available() != 0 && len2 != -1)
			{
				len2 = inStream.read( readBuff);
				if( len2 != -1)
				{
					len += len2;
					out.write( readBuff, 0, len2);
				}
			}
			return len;
		}
		catch (IOException e)
		{
			S.err( "Error decompressing: " + e );
			// Rethrown after logging so the caller still sees the failure.
			throw e;
		}
	}

	public abstract InputStream getInflaterStream();

	public ByteArrayInputStream byteStream()
	{
		return m_byteStream;
	}
	
	public static void initFactory( IDecompressorFactory factory)
	{
		s_factory = factory;
	}
	
	public interface IDecompressorFactory
	{
		IDecompressor createDecompressor( byte[] compressedData);
	}
}
