/*
 * Keeps one shared manager for two lists of scanners. The saved list is read once from user
 * persistent storage, where each scanner is a "name|blob" line. The cloud list is downloaded as
 * JSON by a background worker task. When the download arrives, the handler keeps only MOSAIC and
 * ADVSCAN entries and copies their payloads into saved scanners with the same name. It then writes
 * the saved list back, marks the manager synced and tells the one registered listener.
 */
package com.lannelor.shared.activity.scanners;

import com.lannelor.shared.persistent.IUserPersistentStorage;
import com.lannelor.shared.persistent.UserPersistentStorage;
import com.connection.util.StringTokenizer;

import control.Control;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import scanner.CloudScanner;
import scanner.ICloudScannerListener;

import storage.manager.CloudStorageManager;
import storage.manager.CloudStorageTaskWorker;

import utils.S;

public class CloudScannersManager {
	public static CloudScannersManager s_cloudScannersManager = null;

	public static final Object s_lock = new Object();

	public ArrayList m_cloudScannerList;
	/**
	 * Once true, getScannersFromCloud answers straight away without downloading, and nothing shown
	 * sets it back to false.
	 */
	public boolean m_synced = false;
	public boolean m_cloudScannerFailed = false;

	public CopyOnWriteArrayList m_savedScannerList;

	/**
	 * Holds a single listener, and each getScannersFromCloud call replaces it, so an earlier
	 * caller waiting on a download is no longer notified.
	 */
	public ICloudScannerListener m_listener;

	/** Static method to get instance of CloudScannersManager */
	public static CloudScannersManager instance() {
		if( s_cloudScannersManager == null ) {
			synchronized( s_lock ) {
				if( s_cloudScannersManager == null ) {
					s_cloudScannersManager = new CloudScannersManager();
				}
			}
		}

		// This runs on every instance() call, but it only loads while m_savedScannerList is null,
		// so storage is read once unless it was unavailable before.
		s_cloudScannersManager.loadScannersFromStorage();

		return s_cloudScannersManager;
	}

	/** Static method to destroy instance of CloudScannersManager */
	public static void destroy() {
		synchronized( s_lock ) {
			// The next instance() call builds a new manager with empty state, which reloads
			// storage and downloads again.
			s_cloudScannersManager = null;
		}
	}

	public final void loadScannersFromStorage() {
		IUserPersistentStorage userPersistentStorage = UserPersistentStorage.instance();

		if( m_savedScannerList == null && userPersistentStorage != null ) {
			m_savedScannerList = new CopyOnWriteArrayList();

			// For example "A|x\nB|y" gives two saved scanners, A with blob x and B with blob y.
			String scannersStr = userPersistentStorage.loadAddedCloudScanners();

			if( scannersStr != null ) {
				StringTokenizer scannerLineParser = new StringTokenizer( scannersStr, "\n" );

				while( scannerLineParser.hasMoreTokens() ) {
					// A line with fewer than two fields gives null, and that line is skipped.
					CloudScanner cs = strToCloudScanner( scannerLineParser.nextToken() );

					if( cs != null ) {
						m_savedScannerList.add( cs );
					}
				}
			}
		}
	}

	public final CloudScanner strToCloudScanner( String inStr ) {
		StringTokenizer fieldParser = new StringTokenizer( inStr, "|" );

		ArrayList fieldList = new ArrayList();

		while( fieldParser.hasMoreTokens() ) {
			fieldList.add( fieldParser.nextToken() );
		}

		// "A|x|z" gives scanner A with blob x and drops the third field, while "A" alone gives
		// null.
		if( fieldList.size() > 1 ) {
			return new CloudScanner( (String)fieldList.get( 0 ), (String)fieldList.get( 1 ) );
		} else {
			return null;
		}
	}

	/** Downloads the scanners from the cloud unless already synced, then notifies the listener. */
	public void getScannersFromCloud( ICloudScannerListener inListener ) {
		m_listener = inListener;

		if( !m_synced ) {
			CloudStorageTaskWorker.instance().addTask(
					new Runnable() {
						public void run() {
							CloudStorageManager cloudStorageManager = Control.instance().storageManager();

							if( cloudStorageManager != null ) {
								cloudStorageManager.downloadFile( "tws.scan", cloudStorageManager.scannerBucket(), new ScannerDownloadHandler() );
							} else {
								S.debug( "'getScannersFromCloud' failed since CloudStorageManager is already destroyed." );
							}
						}
					}
			);
		} else {
			// When already synced, the listener is called at once on the caller's thread with the
			// lists kept from the earlier sync.
			inListener.onReceivedCloudScanners();
		}
	}

	public final void saveToPersistent() {
		IUserPersistentStorage userPersistentStorage = UserPersistentStorage.instance();

		if( userPersistentStorage != null ) {
			StringBuffer cloudScannerStrs = new StringBuffer();	

			// n is the last index, so a newline goes only between entries; an empty list gives n =
			// -1 and stores an empty string.
			int n = m_savedScannerList.size() - 1;

			for( int i = 0; i <= n; i++ ) {
				CloudScanner cs = (CloudScanner)m_savedScannerList.get( i );

				cloudScannerStrs.append( cs.name() );
				cloudScannerStrs.append( "|" );
				cloudScannerStrs.append( cs.blob() );

				if( i < n )
					cloudScannerStrs.append( "\n" );
			}

			userPersistentStorage.storeAddedCloudScanners( cloudScannerStrs.toString() );
		}
	}

	public boolean cloudScannerFailed() {
		return m_cloudScannerFailed;
	}

	public ArrayList cloudScannerList() {
		return m_cloudScannerList;
	}

	public void removeListener( ICloudScannerListener inListener ) {
		// Compares by identity, so a listener that was already replaced by a later caller is not
		// cleared.
		if( m_listener == inListener ) {
			m_listener = null;
		}
	}

	public class ScannerDownloadHandler extends CloudStorageManager.DownloadProgressHandler {
		public void onProgressInt( int value ) {
		}

		public void onFailureInt( String msg ) {
			// m_synced stays false here, so the next getScannersFromCloud call tries the download
			// again.
			m_cloudScannerFailed = true;

			if( m_listener != null ) {
				m_listener.onCloudScannersFailure();
			}
		}

		public void onFileDownloadCompleted( byte[] data ) {
			try {
				String json = new String( data );
				org.json.JSONArray arrayOfScanner = new org.json.JSONArray( json );

				ArrayList tmpCloudScannerList = new ArrayList();

				for( int i = 0; i < arrayOfScanner.length(); i++ ) {
					JSONObject js = arrayOfScanner.getJSONObject( i );
					// Add only MOSAIC and ADVSCAN
					String type = js.getString( "type" );

					if( type.equals( "MOSAIC" ) || type.equals( "ADVSCAN" ) ) {
						CloudScanner cs = new CloudScanner( js.getString( "displayName" ), js.getString( "payload" ) );
						tmpCloudScannerList.add( cs );

						if( m_savedScannerList != null ) {
							// update existing scanner					
	
							for( Iterator it = m_savedScannerList.iterator(); it.hasNext(); ) {
								CloudScanner cs2 = (CloudScanner)it.next();
	
								// Only the first saved scanner with a matching name gets the new
								// payload, because of the break.
								if( cs2.name().equals( js.getString( "displayName" ) ) ) {
									cs2.blob( js.getString( "payload" ) );
									break;
								}
							}
						}
					}
				}
				// The cloud list is swapped in only after every entry parses, so a JSON error
				// keeps the previous list.
				m_cloudScannerList = tmpCloudScannerList;
			} catch( JSONException e ) {
				S.err( "Incoming JSON is invalid and cannot be parsed: " + e.getMessage() );
				// Reports the parse error as a failure; the return skips saving and leaves the
				// manager unsynced.
				onFailureInt( e.getMessage() );
				return;
			}

			// Runs only after every entry parsed, so the merged blobs are saved.
			if( m_savedScannerList != null ) {
				saveToPersistent();
			}

			// Valid JSON marks the manager synced and the listener is told it succeeded.
			m_synced = true;
			m_cloudScannerFailed = false;

			if( m_listener != null ) {
				m_listener.onReceivedCloudScanners();
			}
		}

		public void onNotFound() {
			// A missing file counts as a successful sync with an empty cloud list, and the saved
			// list is left unchanged.
			m_cloudScannerList = new ArrayList();
			m_synced = true;
			m_cloudScannerFailed = false;

			if( m_listener != null ) {
				m_listener.onReceivedCloudScanners();
			}
		}
	}
}
