package utils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class TarArchive {

	public OutputStream m_outputStream;

	public TarArchive(OutputStream os) {
		m_outputStream = os;
	}

	public void addToArchive(byte[] arr, String name) throws IOException {
		add(new ByteArrayInputStream(arr), arr.length, name, 0);
	}

	public void addToArchive(InputStream is, long fileSize, String name)
			throws IOException {
		add(is, fileSize, name, 0);
	}

	public final void add(InputStream is, long fileSize, String name,
			long modificationTime) throws IOException {
		byte[] header = createHeader(name, fileSize, modificationTime);
		m_outputStream.write(header);
		m_outputStream.flush();
		appendInputStreamData(is);
		is.close();
	}

	public void closeArchive() throws IOException {
		byte[] hEnd = new byte[512];
		m_outputStream.write(hEnd);
		m_outputStream.write(hEnd);
		m_outputStream.flush();
		m_outputStream.close();
	}

	public final void appendInputStreamData(InputStream is) throws IOException {
		byte[] buffer = new byte[512];
		int n, m;
		while ((n = is.read(buffer)) != -1) {
			// a short read is topped up, so only the last block is padded with zeros
			while (n < buffer.length && (m = is.read(buffer, n, buffer.length - n)) != -1)
				n += m;
			m_outputStream.write(buffer);
			m_outputStream.flush();
			fill(buffer, (byte) 0);
		}
	}

	public static byte[] createHeader(String name, long fileSize,
			long modificationTime) {
		byte[] hBuff = new byte[512];
		byte[] nameBytes = new byte[100];
		byte[] modeBytes = {};
		byte[] uidBytes = {};
		byte[] fileSizeBytes = new byte[12];
		byte[] lastModificationTimeBytes = new byte[12];
		byte[] checkSumBytes = new byte[8];

		// Header structure
		// Offset Length Contents
		// 0 100 File name (null-terminated)
		// 100 8 File mode (octal)
		// 108 8 Owner's numeric user ID
		// 116 8 Group's numeric user ID
		// 124 12 File size in bytes (octal base)
		// 136 12 Last modification time in numeric Unix time format (octal)
		// 148 8 Checksum for header block
		// 156 1 Link indicator (file type)
		// 157 100 Name of linked file
		// 257 6 UStar indicator "ustar" then NUL
		// 263 2 UStar version "00"
		// 265 32 Owner user name
		// 297 32 Group user name
		// 329 8 Device major number
		// 337 8 Device minor number
		// 345 155 Filename prefix

		// Put file name
		copy(nameBytes, name.getBytes(), 0);
		copy(hBuff, nameBytes, 0);

		// Put file mode
		copy(hBuff, new byte[] {}, 100);

		// Put owner id
		copy(hBuff, modeBytes, 108);

		// Put group id
		copy(hBuff, uidBytes, 116);

		// Put file size
		String s = toUnsignedString(fileSize, 3);
		fill(fileSizeBytes, (byte) 32); // Put spaces
		copy(fileSizeBytes, s.getBytes(), 11 - s.length());
		copy(hBuff, fileSizeBytes, 124);

		// Put Last modification time
		s = toUnsignedString(modificationTime, 3);
		fill(lastModificationTimeBytes, (byte) 32); // Put spaces
		copy(lastModificationTimeBytes, s.getBytes(), 11 - s.length());
		copy(hBuff, lastModificationTimeBytes, 136);

		// Type flag
		hBuff[156] = 0x30;

		// Put checksum;
		fill(checkSumBytes, (byte) 32); // Put spaces
		copy(hBuff, checkSumBytes, 148);
		calculateChecksum(hBuff, checkSumBytes);
		copy(hBuff, checkSumBytes, 148);

		return hBuff;
	}

	public static void fill(byte[] arr, byte b) {
		for (int i = 0; i < arr.length; i++) {
			arr[i] = b;
		}
	}

	public static void copy(byte[] dst, byte[] src, int init) {
		for (int i = 0; i < src.length; i++) {
			if (init + i >= dst.length) {
				break;
			}
			dst[init + i] = src[i];
		}
	}

	public static void calculateChecksum(byte[] buffer, byte[] target) {
		int sum = 0;
		for (int i = 0; i < buffer.length; i++) {
			sum += buffer[i];
		}
		String s = Integer.toOctalString(sum);
		copy(target, s.getBytes(), 6 - s.length());
		target[target.length - 1] = 0;
	}

	/**
	 * Digit characters for radixes up to 36
	 */
	public final static char[] digits = { '0', '1', '2', '3', '4', '5', '6',
			'7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f', 'g', 'h', 'i', 'j',
			'k', 'l', 'm', 'n', 'o', 'p', 'q', 'r', 's', 't', 'u', 'v', 'w',
			'x', 'y', 'z' };

	/**
	 * Converts the specified {@code long} argument to an unsigned string
	 * representation in the base 2^{@code shift}.
	 */
	public static String toUnsignedString(long i, int shift) {
		char[] buf = new char[64];
		int charPos = 64;
		long radix = 1 << shift;
		long mask = radix - 1;
		do {
			buf[--charPos] = digits[(int) (i & mask)];
			i >>>= shift;
		} while (i != 0);
		return new String(buf, charPos, (64 - charPos));
	}

}
