package com.lannelor.shared.web;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.lannelor.shared.R;
import com.lannelor.shared.i18n.L;
import com.lannelor.shared.interfaces.SharedFactory;
import com.connection.util.BaseUtils;
import com.connection.util.ILog;

import java.io.File;

import utils.ICallback;
import utils.WrapperLogger;

/**
 * Receives the system broadcast sent when any download finishes, reacts only to the download whose
 * ID it was created with, then unregisters itself and either opens the file or reports the
 * failure.
 */
public class OpenDownloadedContentBcastReceiver extends BroadcastReceiver {

	public final long m_downloadId;
	public final ICallback m_downloadCallBack;
	public final ILog m_logger;
	
	/**
	 * Class constructor.
	 * @param p_downloadId used download ID
	 * @param p_downloadCallBack optional callback. Can be null
	 * @param parentLogger parent logger used for logging
	 */
	public OpenDownloadedContentBcastReceiver(long p_downloadId,ICallback p_downloadCallBack,ILog parentLogger) {
		m_downloadId = p_downloadId;
		m_downloadCallBack = p_downloadCallBack;
		// The hash code is added to the logger name so that log lines from several receivers
		// waiting at the same time can be told apart.
		m_logger = new WrapperLogger(parentLogger,loggerName()+'@'+hashCode());
		m_logger.log(".constructor. DownloadId: "+p_downloadId+" downloadCallBack: "+p_downloadCallBack,true);
	}

	@Override
	// Called when a download has completed.
	// Note: This method will be called on the UI thread.
	public void onReceive(Context context,Intent intent) {
		// The same receiver may get other intents; anything but a download-complete broadcast is
		// ignored.
		if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(intent.getAction())) {
			// Defaults to 0 when the extra is missing, which only matches a receiver created with
			// download ID 0.
			long l_downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID,0);
			m_logger.log(".onReceive downloadId: "+l_downloadId,true);
			// The system sends this broadcast for every finished download, so downloads started
			// elsewhere pass through here and are ignored.
			if (l_downloadId==m_downloadId) { // This is our downloaded content
				// The awaited download is done, so this receiver is no longer needed
				SharedFactory.getTwsApp().instance().unregisterReceiver(this);
				DownloadManager.Query downloadRequestQuery = new DownloadManager.Query();
				downloadRequestQuery.setFilterById(l_downloadId);
				DownloadManager manager = (DownloadManager)context.getSystemService(Context.DOWNLOAD_SERVICE);
				// The cursor is closed by try-with-resources on every path, including when an
				// exception is thrown.
				try (Cursor l_cursor = manager.query(downloadRequestQuery)) {
					// An empty cursor means the download manager no longer has a row for this ID.
					if (l_cursor.moveToFirst()) {
						int l_status = l_cursor.getInt(l_cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS));
						if (DownloadManager.STATUS_SUCCESSFUL==l_status) { // Everything OK
							String l_mediaType = l_cursor.getString(l_cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_MEDIA_TYPE));
							String l_localUrl = l_cursor.getString(l_cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_LOCAL_URI));
							// Only the last path segment is kept. The file is looked up again
							// under the public Downloads directory below, so this relies on the
							// download having been saved there.
							String l_fileName = Uri.parse(l_localUrl).getLastPathSegment();
							m_logger.log(".onReceive Local URI: "+l_localUrl);
							m_logger.log(".onReceive File name : "+l_fileName);
							// Mime type is derived from the file name; the media type reported by the download manager is the fallback.
							String l_mimeType = com.lannelor.shared.util.BaseUIUtil.getMimeType(l_fileName);
							// For example, a local URI ending in "report.pdf" resolves to the file
							// "report.pdf" directly inside the public Downloads directory.
							File l_file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),l_fileName);
							m_logger.log(".onReceive Downloaded file path: "+l_file.getAbsolutePath()+" size: "+l_file.length(),true);
							// Expose the downloaded file to other applications through the FileProvider
							Uri l_uri = FileProvider.getUriForFile(context,"com.lannelor.fileprovider",l_file);
							// For example, if no mime type can be derived from "data.xyz", the
							// media type reported by the download manager is used instead.
							String l_mime = BaseUtils.isNotNull(l_mimeType)?l_mimeType:l_mediaType;
							onSuccess(context,l_uri,l_mime);
						} else if (DownloadManager.STATUS_FAILED==l_status) { // Some error happened
							long l_reasonCode = l_cursor.getLong(l_cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_REASON));
							onFail(context,L.getString(R.string.DOWNLOAD_FAILED),"Reason code: "+l_reasonCode);
						} else { // Other statuses are invalid
							onFail(context,L.getString(R.string.DOWNLOAD_FAILED),"Download status is: "+l_status);
						}
					} else {
						onFail(context,L.getString(R.string.DOWNLOAD_FAILED),"Download with requested id: "+l_downloadId+" was not found. See code explanation in android.app.DownloadManager class");
					}
				} catch (Exception e) {
					m_logger.err("Exception occurred",e);
					onFail(context,L.getString(R.string.DOWNLOAD_FAILED),"Unpredicable fail. Exception occurred: "+e.getMessage());
				}
			}
		}
	}
	
	/**
	 * Notifies the callback about success and opens the downloaded file.
	 * @param context context to open another activity
	 * @param p_uri URI of downloaded file
	 * @param p_mime file's mime
	 */
	public void onSuccess(Context context,Uri p_uri,String p_mime) {
		m_logger.log(".onSuccess URI:"+p_uri+" mimeType: "+p_mime,true);
		// The callback is notified before the viewer is started, so it is told about success even
		// if opening the file fails.
		if (null!=m_downloadCallBack) { // Execute callback
			m_downloadCallBack.done("OK");
		}
		// Open downloaded file for user
		openFileUri(context,p_uri,p_mime);
	}
	
	/**
	 * Method for opening downloaded content for the user.
	 * You can override this method in your subclasses, to implement other than default functionality.
	 * @param context context to open another activity
	 * @param p_uri URI of file. E.g. file://..., or content://...
	 * @param p_mimeType file's mime
	 */
	public void openFileUri(Context context,Uri p_uri,String p_mimeType) {
		// Read permission is granted on the URI because a content URI from the FileProvider cannot
		// be read by the receiving app without it.
		com.lannelor.shared.util.BaseUIUtil.openUrlExternallyIfPossible(context,p_uri,Intent.FLAG_GRANT_READ_URI_PERMISSION,p_mimeType,m_logger);
	}
	
	/**
	 * Notifies the callback about failure and shows the title as a toast, if set.
	 * @param context context used for the toast
	 * @param p_title text shown to the user
	 * @param p_message failure details
	 */
	public void onFail(Context context,String p_title,String p_message) {
		m_logger.err(".downloadFailed. "+p_message);
		if (null!=m_downloadCallBack) { // Execute callback
			// The callback gets the technical details, while the user only sees the localized
			// title.
			m_downloadCallBack.fail(p_message);
		}
		// Passing a null title reports the failure to the callback and the log without showing a
		// toast.
		if (BaseUtils.isNotNull(p_title)) {
			// The toast is posted on the UI thread when needed, so onFail can also be called from
			// a background thread.
			com.lannelor.shared.util.BaseUIUtil.invokeInUiThreadIfNeeded(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(context,p_title,Toast.LENGTH_LONG).show();					
				}
			});
		}
	}
	
	/**
	 * @return name used for the logger
	 */
	public String loggerName() {
		// Subclasses can override this to give their log lines a different prefix.
		return "OpenDownloadedContentBcastReceiver";
	}

}
