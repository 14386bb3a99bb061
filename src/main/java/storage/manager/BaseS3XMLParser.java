/*
 * Holds the element path to object keys in an S3 bucket-listing XML reply, and a process-wide
 * factory set from outside.
 */
package storage.manager;

public abstract class BaseS3XMLParser {
	public static final String[] BUCKET_LIST_RESPONSE_ELEMENT_KEY_PATH = new String[] { "ListBucketResult", "Contents", "Key" };

	public static void setFactory(final IFactory factory) {
		s_factory = factory;
	}

	public static interface IFactory {}

	public static IFactory s_factory;
}
