/*
 * Contract for skipping raw input bytes and decompressing into a buffer.
 */
package com.connection.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public interface IDecompressor
{
	void skip( int num);
	int decompress( ByteArrayOutputStream out) throws IOException;
}
