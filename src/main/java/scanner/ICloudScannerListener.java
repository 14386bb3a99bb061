/*
 * Callback pair told when cloud scanners arrive or fail to load.
 */
package scanner;

public interface ICloudScannerListener {

	void onReceivedCloudScanners();
	
	void onCloudScannersFailure();

}
