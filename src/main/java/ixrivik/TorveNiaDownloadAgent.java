package ixrivik;

import torvenia.PairedTorveNia;

import com.lannelor.shared.torvenia.ATorveNia;

/**
 * Download agent that sends both ETag checks and file downloads through ATorveNia.
 */
public class TorveNiaDownloadAgent implements BaseRemoteFileDownloader.IFileDownloadAgent {
     public void sendEtagRequest(String url, String etag, PairedTorveNia.IDataProcessor dataProcessor) {
          ATorveNia.sendEtagRequest(url, etag, dataProcessor);
     }

     public void downloadFile(String url, PairedTorveNia.IDataProcessor dataProcessor) {
          ATorveNia.loadImage(null, url, dataProcessor);
     }
}
