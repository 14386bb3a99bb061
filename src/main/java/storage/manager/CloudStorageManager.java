/*
 * Abstract entry point for cloud file storage. create picks an implementation by vendor name.
 * Subclasses download, upload and delete named files and report through the nested handler types,
 * which add completion callbacks to the progress, failure and cancel support of
 * BaseCancelableProgressHandler. Static helpers supply digest hashing, a hashed form of a login
 * and two process-wide flags.
 */
package storage.manager;

import com.connection.auth2.BaseMD5DigestWrapper;
import com.connection.auth2.BaseSHA1DigestWrapper;
import com.connection.util.BaseUtils;

import utils.S;

public abstract class CloudStorageManager {

	/**
	 * Adds file-data completion and a separate not-found callback to a download's progress
	 * handling.
	 */
	public static abstract class DownloadProgressHandler extends BaseCancelableProgressHandler {
		public abstract void onFileDownloadCompleted(final byte[] fileData);
		public abstract void onNotFound();
	}

	public static abstract class DownloadLastModifiedHandler extends DownloadProgressHandler {
		public abstract void onFieldReceived(final long fileLastModified);
		public abstract String fieldName();
	}

	public static abstract class UploadProgressHandler extends BaseCancelableProgressHandler {
		public abstract void onFileUploadCompleted();
	}

	public static abstract class DeleteProgressHandler extends BaseCancelableProgressHandler {
		public abstract void onFileDeleted();
	}

	/**
	 * Same as the five-argument create, with signinCall false.
	 */
	public static CloudStorageManager create(final String region, final String vendor, final String accessKey, final String privateKey) {
		return create(region, vendor, accessKey, privateKey, false);
	}

	public static CloudStorageManager create(final String region, final String vendor, final String accessKey, final String privateKey,
			final boolean signinCall)
	{
		// Callers must check for null: it is returned for a null vendor and for any vendor other
		// than the exact, case-sensitive string S3, which is also logged as a warning.
		if (vendor == null) {
			return null;
		}

		// The constructor takes its arguments in a different order from create: the keys first,
		// then region, then signinCall.
		if ("S3".equals(vendor))
			return new S3StorageManager(accessKey, privateKey, region, signinCall);

		S.warning("Unsupported storage vendor type provided: " + vendor);
		return null;
	}

	public abstract void downloadFile(final String fileName, final String containerName, final DownloadProgressHandler downloadHandler);
	public abstract void deleteFile(final String fileName, final DeleteProgressHandler delHandler);
	public abstract void uploadFile(final String fileName, final byte[] data, final UploadProgressHandler uploadHandler);

	public abstract String defaultBucket();
	public abstract String scannerBucket();

	/**
	 * Convenience overload that downloads from defaultBucket().
	 */
	public void downloadFile(final String fileName, final DownloadProgressHandler downloadHandler) {
		downloadFile(fileName, defaultBucket(), downloadHandler);
	}

	/**
	 * Hashes the login with SHA-1 and encodes every half-byte of the hash as a letter from 'a' to 'p'.
	 */
	public static String makeObfuscatedLogin(final String realLogin) {
		// When BaseUtils.isNull accepts the input, it is returned unchanged rather than hashed.
		if (BaseUtils.isNull(realLogin)) {
			return realLogin;
		} else {
			byte[] loginHash = sha1(realLogin.getBytes());

			StringBuffer result = new StringBuffer();
			for (int i=0; i<loginHash.length; ++i) {
				// Each byte yields two letters, high nibble first, so the result is twice the hash
				// length. The 0xF mask undoes sign extension: byte 0x3C gives 'd' then 'm', and
				// byte 0xF1 (-15) shifts to -1, masks to 15 and gives 'p' then 'b'.
				result.append((char)(((loginHash[i] >> 4) & 0xF) + 'a'));
				result.append((char)((loginHash[i] & 0xF) + 'a'));
			}
			return result.toString();
		}
	}

	/**
	 * Digest failures are logged through S.err and rethrown as an unchecked RuntimeException that
	 * carries only the message, so callers handle no checked exception.
	 */
	public static byte[] sha1(byte data[]) {
		try {
			return BaseSHA1DigestWrapper.instance().digest(data);
		} catch (final Exception e) {
			S.err(e);
			throw new RuntimeException(e.getMessage());
		}
	}

	/**
	 * Same contract as sha1, but uses the MD5 wrapper.
	 */
	public static byte[] md5(byte data[]) {
		try {
			return BaseMD5DigestWrapper.instance().digest(data);
		} catch (final Exception e) {
			S.err(e);
			throw new RuntimeException(e.getMessage());
		}
	}

	public static void localCloudAddress(final boolean isLocal) {
		s_localCloudAddress = isLocal;
	}

	public static boolean localCloudAddress() {
		return s_localCloudAddress;
	}

	public static void logUrls(final boolean logUrls) {
		s_logUrls = logUrls;
	}

	public static boolean logUrls() {
		return s_logUrls;
	}

	/**
	 * Plain static fields shared by the whole process; they are not volatile, so other threads see
	 * a change only through some other synchronization.
	 */
	public static boolean s_localCloudAddress;
	public static boolean s_logUrls;
}
