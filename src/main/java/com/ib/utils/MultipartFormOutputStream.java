package com.ib.utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Writes multipart/form-data parts to an output stream and uploads them over HTTP.
 */
public class MultipartFormOutputStream {

	public OutputStream m_out = null;
	public String m_boundary = null;

	/**
	 * <p>
	 * Create a new MultipartFormOutputStream.
	 * </p>
	 *
	 * @param out The OutputStream to operate on.
	 * @param boundary A String delimiter identifying the boundary between parts.
	 * @throws IllegalArgumentException Thrown if <code>out</code> is null or <code>boundary</code> is null or empty.
	 */
	public MultipartFormOutputStream(OutputStream out, String boundary) {
		if (out == null) {
			throw new IllegalArgumentException("Output stream is required.");
		}
		if (boundary == null || boundary.length() == 0) {
			throw new IllegalArgumentException("Boundary stream is required.");
		}
		m_out = out;
		m_boundary = boundary;
	}

	/**
	 * Writes the specified key/value pair.
	 *
	 * @param name Name identifying the field.
	 * @param value Value corresponding to the field.
	 * @throws IllegalArgumentException Thrown if <code>name</code> is null.
	 */
	public void writeField(String name, String value) {

		if (name == null) {
			throw new IllegalArgumentException("Name cannot be null or empty.");
		}
		if (value == null) {
			value = "";
		}

		// write it out

		writeBytes("--");
		writeBytes(m_boundary);
		writeBytes("\r\n");
		writeBytes("Content-Disposition: form-data; name=\"" + name + "\"");
		writeBytes("\r\n");
		writeBytes("\r\n");
		writeBytes(value);
		writeBytes("\r\n");
	}

	/** writes string to output stream */
	public final void writeBytes(String s) {
		try {
			// Encodes with the platform default charset; any failure is rethrown unchecked.
			m_out.write(s.getBytes());
		} catch (Throwable ex) {
			throw rethrow(ex);
		}
	}

	/** closes the output stream */
	public void close() {
		try {
			writeBytes("--");
			writeBytes(m_boundary);
			writeBytes("--");
			writeBytes("\r\n");
			m_out.flush();
			m_out.close();
		} catch (Throwable ex) {
			throw rethrow(ex);
		}
	}

	public interface IUploadAction {
		public abstract void writeOut(MultipartFormOutputStream out);
	};

	public static void upload(final String url, final Hashtable hh, final String boundary, final IUploadAction action) {
		try {
			final BaseHttpConnection uploader = BaseHttpConnection.doUploadInstance(url, "POST", hh);
			// Single-element array so the anonymous timer tasks can store an error the loop reads;
			// a value set here is preferred over the IOException caught below.
			final IOException[] err = new IOException[1]; // holds the error (including response code != 200)
			// Tries each network configuration in turn; a successful pass reaches the break, an
			// IOException before the action writes the body moves on to the next configuration.
			while (uploader.switchToNextNetConfig()) {
				final Timer timer = new Timer();
				boolean bodyStarted = false;
				try {
					final OutputStream out = uploader.getOutputStream();
					MultipartFormOutputStream formStream = new MultipartFormOutputStream(out, boundary);
					{
						try {
							bodyStarted = true;
							action.writeOut(formStream);
						} catch (Throwable ex) {
							// Even when writing the body fails, a 60 second timer is armed and the
							// terminating boundary is written before the original throwable is
							// rethrown.
							long t1 = System.currentTimeMillis();
							timer.schedule(new TimerTask() { // 60 sec timeout
								public void run() {
									// Fires only if this configuration's attempt still runs after
									// 60 seconds (the finally below cancels the timer); it then
									// sets err[0] and closes the uploader.
									if (Thread.currentThread().isAlive()) {
										IbCommonFactory.getCommonFactoryImpl().warning("upload timeout");
										err[0] = new IOException("upload timeout");
										try {
											uploader.close(); // interrupt IO
										} catch (Exception ex) {
										}
									}
								}
							}, 60000L);

							// Writes the closing boundary, then flushes and closes the
							// connection's output stream.
							formStream.close(); // write terminating boundary
							throw ex;
						}
						long t1 = System.currentTimeMillis();
						timer.schedule(new TimerTask() { // 60 sec timeout
							public void run() {
								if (Thread.currentThread().isAlive()) {
									IbCommonFactory.getCommonFactoryImpl().warning("upload timeout");
									err[0] = new IOException("upload timeout");
									try {
										uploader.close(); // interrupt IO
									} catch (Exception ex) {
									}
								}
							}

						}, 60000L);

						formStream.close(); // write terminating boundary
						// Reading the response code waits for the server; the timer above closes
						// the uploader to break out of a stalled read.
						int ht_code = uploader.getResponseCode();
						if (ht_code != 200) {
							String msg = uploader.getResponseMessage();
							throw new IOException("Response code " + ht_code + ": " + msg);
						}
						InputStream is = uploader.getInputStream();
						// The response body is not read; only a reader over the input stream is
						// opened and closed.
						new InputStreamReader(is).close();
						// Clears any error left by an earlier configuration so a later success is
						// not reported as a failure.
						err[0] = null;
						if (IbCommonFactory.getCommonFactoryImpl().extLogEnabled()) IbCommonFactory.getCommonFactoryImpl().log("Log uploaded: time = " + (System.currentTimeMillis() - t1));
					}

				} catch (IOException ex) {
					// Keeps the first recorded error, such as the timeout, instead of overwriting
					// it with the IOException that closing the uploader caused.
					if (err[0] == null) err[0] = ex;
					// Once the action has begun, its stream is read, so another configuration would send it
					// empty or cut short.
					if (!bodyStarted) continue;
				} finally {
					// Runs on success and on failure, so each configuration's timer is cancelled and
					// its connection closed before the next one is tried.
					timer.cancel();
					uploader.close();
				}
				break;
			}
			// Reached when every configuration failed, a pass failed once its body was written or a
			// timeout was recorded; the last kept error is thrown.
			if (err[0] != null) throw err[0];
		} catch (Throwable ex) {
			// Rethrows checked exceptions unchanged without declaring them.
			throw rethrow(ex);
		}
	}

	public static String createBoundary() {
		// Hex of the current time in milliseconds, for example 255 ms gives "ff", placed after
		// twenty dashes; two boundaries made in the same millisecond are equal.
		return "--------------------" + Long.toString(System.currentTimeMillis(), 16);
	}

	public static String getContentType(String boundary) {
		return "multipart/form-data; boundary=" + boundary;
	}

	public static void uploadStreamToIB_int(final String url, // IB server log
			final String username, // saved as parameter
			final InputStream stream, // data to be compressed
			final String compressedFileName,
            final IProgressListener listener
	) {
		final String boundary = createBoundary();
		final String contentType = getContentType(boundary);

		// request headers
		Hashtable hh = new Hashtable();
		hh.put("Accept", "*/*");
		hh.put("Content-Type", contentType);
		hh.put("Connection", "Keep-Alive");
		hh.put("Cache-Control", "no-cache");
		upload(url, hh, boundary, new IUploadAction() {
			public void writeOut(MultipartFormOutputStream formStream) {
				formStream.writeField("acct_id", username);
				formStream.writeStreamCompressed("my_file", "application/zip", compressedFileName, stream, listener);
			}
		});
	}

	/**
	 * uploads the compressed stream using either the external or the internal form
	 */
	public static void uploadStreamToIB(final String url, // IB server log
			final String username, // saved as parameter
			final InputStream stream, // data to be compressed
			final String compressedFileName,
			boolean external,
            final IProgressListener listener
	) throws IOException {
		if (external)
			uploadStreamToIB_ext(url, username, stream, compressedFileName, listener);
		else
			uploadStreamToIB_int(url, username, stream, compressedFileName, listener);
	}

	public static void uploadStreamToIB_ext(final String url, // IB server log
			final String username, // saved as parameter
			final InputStream stream, // data to be compressed
			final String compressedFileName,
            final IProgressListener listener
	) {

		final String boundary = createBoundary();
		final String contentType = getContentType(boundary);

		// request headers
		Hashtable hh = new Hashtable();
		hh.put("Content-Type", contentType);
		hh.put("User-Agent", "Mozilla/5.0 (Windows; U; Windows NT 5.1; en-US; rv:1.9.1.5) Gecko/20091102 Firefox/3.5.5");
		hh.put("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8");
		hh.put("Accept-Language", "en-us,en;q=0.7,ru;q=0.3");
		hh.put("Accept-Encoding", "gzip,deflate");
		hh.put("Accept-Charset", "ISO-8859-1,utf-8;q=0.7,*;q=0.7");
		hh.put("Keep-Alive", "300");
		hh.put("Connection", "Keep-Alive");
		hh.put("Cache-Control", "no-cache");
		upload(url, hh, boundary, new IUploadAction() {
			public void writeOut(MultipartFormOutputStream formStream) {
				formStream.sendIbFileCompress(username, stream, compressedFileName, "application/x-zip", listener);
			}
		});

	}

	/**
	 * Writes an acct_id field and then a my_file part holding the compressed stream; no closing
	 * boundary, which close() adds.
	 */
	public final void sendIbFileCompress(String username, InputStream stream, String compressedFileName, String contentType, IProgressListener listener) {
		// write the parameter
		// open the my_file part
		{
			writeBytes("--");
			writeBytes(m_boundary);
			writeBytes("\r\n");
			writeBytes("Content-Disposition: form-data; name=\"acct_id\"");
			writeBytes("\r\n");
			writeBytes("\r\n");
			// Unlike writeField, a null username is not replaced and fails inside writeBytes.
			writeBytes(username);
			writeBytes("\r\n");
			writeBytes("--");
			writeBytes(m_boundary);
			writeBytes("\r\n");
			writeBytes("Content-Disposition: form-data; name=\"my_file\"; filename=\"");
			writeBytes(compressedFileName);
			writeBytes("\"");
			writeBytes("\r\n");
			writeBytes("Content-Type: ");
			writeBytes(contentType);
			writeBytes("\r\n");
			writeBytes("\r\n");
		}

		// write file
		NoFlushNoCloseOutputStream nof = new NoFlushNoCloseOutputStream(m_out);
		BaseCompressor.instance().compress(stream, nof, listener);
		// The CRLF ends the part body before the next boundary.
		writeBytes("\r\n");

	}

	public void writeStreamCompressed(String name, String contentType, String compressedFileName, InputStream stream,
			IProgressListener listener) {
		if (stream == null) {
			throw new IllegalArgumentException("Input stream cannot be null.");
		}

		// write the parameter

		// open parameter part
		{
			writeBytes("--");
			writeBytes(m_boundary);
			writeBytes("\r\n");
			// The name and file name are inserted without escaping, so a quote in either breaks
			// the header.
			writeBytes("Content-Disposition: form-data; name=\"" + name + "\"" + "; filename=\"" + compressedFileName + "\"");
			writeBytes("\r\n");
			// The Content-Type header is omitted when contentType is null.
			if (contentType != null) {
				writeBytes("Content-Type: " + contentType);
				writeBytes("\r\n");
			}

			// write header/data separator
			writeBytes("\r\n");
		}

		// write file
		NoFlushNoCloseOutputStream nof = new NoFlushNoCloseOutputStream(m_out);
		BaseCompressor.instance().compress(stream, nof, listener);
		writeBytes("\r\n");
	}

	/** rethrows any throwable without declaring it */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		// The unchecked cast lets a checked exception escape through the generic throws clause;
		// the declared return type lets callers write "throw rethrow(ex)" and never returns.
		throw (T) thrown;
	}

	/**
	 * Forwards writes to m_out and ignores flush and close, so closing is left to
	 * MultipartFormOutputStream.close().
	 */
	public static class NoFlushNoCloseOutputStream extends OutputStream {

		public final OutputStream m_out;

		public NoFlushNoCloseOutputStream(OutputStream out) {
			m_out = out;
		}

		public void write(byte[] b, int off, int len) throws IOException {
			m_out.write(b, off, len);
		}

		public void write(byte[] b) throws IOException {
			m_out.write(b);
		}

		public void write(int b) throws IOException {
			m_out.write(b);
		}

		public void close() {
			// nop
		}

		public void flush() {
			// nop
		}

	}

}
