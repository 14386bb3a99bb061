/*
 * Plugs a zlib InflaterInputStream decompressor into BaseDecompressor, whose factory creates one
 * ADecompressor for each compressed byte array.
 */
package com.lannelor.shared.app;

import com.connection.util.BaseDecompressor;
import com.connection.util.IDecompressor;

import java.io.InputStream;
import java.util.zip.InflaterInputStream;

public class ADecompressor extends BaseDecompressor {

    /** a stream used for inflating the message */
    public final InflaterInputStream m_inflaterStream = new InflaterInputStream( byteStream() );

    public ADecompressor(byte[] input) {
        super(input);
    }

    public static class Factory implements BaseDecompressor.IDecompressorFactory {
        @Override
        public IDecompressor createDecompressor(byte[] input) {
            return new ADecompressor(input);
        }
    }

    public static void initFactory() {
        BaseDecompressor.initFactory( new Factory() );
    }

    @Override public InputStream getInflaterStream() {
        return m_inflaterStream;
    }

}
