/*
 * Declares a callback that receives a byte array, a file name and a URI.
 */
package torvenia;

public abstract class PairedTorveNia {
	public interface IDataProcessor {
		void processData(byte[] array, String fileName, String uri);
	}
}
