/*
 * Downloads remote files into a cache that subclasses manage, collapses requests for the same URL
 * while one is running, and revalidates cached copies by ETag. The URL-keyed downloadFile marks
 * the URL as running and may ask the subclass for stored metadata. The final downloadFile then
 * picks one of three outcomes: a full download, an ETag check, or finishing at once. Network work
 * runs on a fixed thread pool through the IFileDownloadAgent, and received bytes go to cacheFile,
 * whose completion runnable notifies the weakly held callbacks on the UI thread. Each branch, once
 * its answer arrives, ends in removeQuery, so the URL can be requested again.
 */
package ixrivik;

import torvenia.PairedTorveNia;

import android.content.Context;

import com.lannelor.shared.app.BaseTwsPlatform;
import com.lannelor.shared.interfaces.SharedFactory;
import com.connection.dumper.ThreadDumpable;
import com.connection.util.BaseUtils;

import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import utils.S;

public abstract class BaseRemoteFileDownloader {
     public final ExecutorService m_executorService;
     /**
      * Taken once, when the object is built, from the shared app instance.
      */
     public final Context m_context = SharedFactory.getTwsApp().instance().getApplicationContext();
     /**
      * Holds WeakReference wrappers, so a subscriber registered here does not stay alive because
      * of this list. The copy-on-write list lets the UI-thread notification loop run while
      * callbacks are being added or removed.
      */
     public final List m_callbacks = new CopyOnWriteArrayList();
     /**
      * URLs with a request in flight, used to drop duplicate calls; the check-and-add in
      * downloadFile is done under a lock on this list.
      */
     public final List m_runningQueries = new CopyOnWriteArrayList();
     public final IFileDownloadAgent m_downloadAgent;

     public BaseRemoteFileDownloader(final String threadTaskName, int queueSize, IFileDownloadAgent downloadAgent) {
          // A fixed pool of queueSize threads, each created as a ThreadDumpable carrying
          // threadTaskName. Executors.newFixedThreadPool throws IllegalArgumentException when
          // queueSize is zero or negative.
          this.m_executorService = Executors.newFixedThreadPool(queueSize, new ThreadFactory() {
               public Thread newThread(Runnable r) {
                    return new ThreadDumpable(r, threadTaskName);
               }
          });
          this.m_downloadAgent = downloadAgent;
     }

     /**
      * Asked only for metadata that has a non-null etag; returning false ends the request with no
      * network call.
      */
     public abstract boolean etagCheckNeeded(RemoteFileMetaData fileMetaData);

     /**
      * Must store the bytes and then run onCached, because only that runnable sends onNewFile to
      * subscribers.
      */
     public abstract void cacheFile(String url, String fileName, String etag, byte[] bytes, Runnable onCached);

     /**
      * Runs on a pool thread just before the ETag request is sent.
      */
     public abstract void onEtagChecked(RemoteFileMetaData fileMetaData);

     /**
      * Must eventually call callback.onResult; until it does, the URL stays in m_runningQueries
      * and later downloadFile calls for it are ignored.
      */
     public abstract void getFileMetaDataFromDatabase(String url, String fileName, MetaFileCallback callback);

     /**
      * Does nothing by default; called when no usable metadata exists for the file, before it is
      * downloaded again.
      */
     public void clearCache(String fileName) {
     }

     /**
      * Matches by identity against the referents, so the same object is added only once; entries
      * whose referents were collected are then pruned.
      */
     public void registerCallback(IRemoteFileDownloadCallback callback) {
          Iterator iterator = this.callbacks().iterator();
          boolean found = false;

          while(iterator.hasNext()) {
               WeakReference ref = (WeakReference)iterator.next();
               IRemoteFileDownloadCallback localCallback = (IRemoteFileDownloadCallback)ref.get();
               if (callback == localCallback) {
                    found = true;
                    break;
               }
          }

          if (!found) {
               this.callbacks().add(new WeakReference(callback));
          }
          // Walking indices from the end lets remove(idx) run without shifting entries that are
          // still to be visited.
          int l = this.callbacks().size();

          // drop references whose callbacks were garbage collected
          for(int idx = l - 1; idx >= 0; --idx) {
               WeakReference ref = (WeakReference)this.callbacks().get(idx);
               if (ref.get() == null) {
                    this.callbacks().remove(idx);
               }
          }

     }

     /**
      * Removes the WeakReference whose referent is this same object; nothing happens if it was
      * never registered. Cleared references are not pruned here.
      */
     public void unregisterCallback(IRemoteFileDownloadCallback callback) {
          WeakReference cbRef = null;
          Iterator iterator = this.callbacks().iterator();

          while(iterator.hasNext()) {
               WeakReference ref = (WeakReference)iterator.next();
               IRemoteFileDownloadCallback localCallback = (IRemoteFileDownloadCallback)ref.get();
               if (callback == localCallback) {
                    cbRef = ref;
                    break;
               }
          }

          if (cbRef != null) {
               this.callbacks().remove(cbRef);
          }

     }

     /**
      * Counts references, including any whose callbacks were collected but not yet pruned by
      * registerCallback.
      */
     public int subscribersCount() {
          return this.callbacks().size();
     }

     /**
      * Uses stored metadata, so a cached copy may be revalidated instead of downloaded again.
      */
     public void downloadFile(String imageURL, String fileName) {
          this.downloadFile(imageURL, fileName, false);
     }

     public void downloadFile(final String url, final String fileName, final boolean skipDatabaseMetaData) {
          // The lock makes contains and add one step, so two threads asking for the same URL
          // cannot both start a request. A second call for a URL already in flight is dropped
          // silently, even when it gives a different fileName.
          synchronized(this.m_runningQueries) {
               if (!this.m_runningQueries.contains(url)) {
                    this.m_runningQueries.add(url);
                    if (skipDatabaseMetaData) {
                         this.downloadFile((RemoteFileMetaData)null, url, fileName);
                    } else {
                         this.getFileMetaDataFromDatabase(url, fileName, new MetaFileCallback() {
                              public void onResult(List recentRecords) {
                                   // When S.isNull reports the list as absent, null is passed on,
                                   // which forces a full download; otherwise only the first record
                                   // is used.
                                   RemoteFileMetaData metaFileData = S.isNull(recentRecords) ? null : (RemoteFileMetaData)recentRecords.get(0);
                                   downloadFile(metaFileData, url, fileName);
                              }
                         });
                    }
               }
          }
     }

     /**
      * Decides what to do with a URL that has already been marked as running. Example: metadata
      * with the same URL and etag "e1", where etagCheckNeeded returns false, ends in removeQuery
      * with no network call. Null metadata leads to clearCache and then downloadRemoteFile.
      */
     public final void downloadFile(RemoteFileMetaData fileMetaData, String url, String fileName) {
          // Metadata recorded for a different URL is treated as if there were none, so the file is
          // cleared and fetched again.
          if (fileMetaData != null && !BaseUtils.equals(fileMetaData.url(), url)) {
               S.warning(String.format("IxriVik.downloadFile: local %s refers to another URL=%s", fileMetaData, url));
               fileMetaData = null;
          }

          if (fileMetaData == null) {
               this.clearCache(fileName);
          }

          // Metadata without an etag cannot be revalidated, so it also leads to a full download.
          String localEtag = fileMetaData != null ? fileMetaData.etag() : null;
          if (localEtag != null) {
               if (this.etagCheckNeeded(fileMetaData)) {
                    this.checkEtag(fileMetaData);
               } else {
                    this.removeQuery(url);
               }
          } else {
               this.downloadRemoteFile(url, fileName);
          }

     }

     /**
      * Runs on the pool. The caller has already made sure fileMetaData.etag() is not null, so the
      * equals check in processData cannot throw on the local side.
      */
     public void checkEtag(final RemoteFileMetaData fileMetaData) {
          Runnable worker = new Runnable() {
               public void run() {
                    BaseRemoteFileDownloader.this.onEtagChecked(fileMetaData);
                    m_downloadAgent.sendEtagRequest(fileMetaData.url(), fileMetaData.etag(), new PairedTorveNia.IDataProcessor() {
                         public void processData(byte[] data, String mimeType, String remoteEtag) {
                              S.log(String.format("IxriVik.checkEtag: %s(%s) local etag=%s remote etag=%s", fileMetaData.fileName(), fileMetaData.url(), fileMetaData.etag(), remoteEtag), true);
                              // A remote etag that differs from the local one, including a null
                              // remote etag, triggers a full download; that download removes the
                              // query itself when it finishes.
                              if (!fileMetaData.etag().equals(remoteEtag)) {
                                   downloadRemoteFile(fileMetaData.url(), fileMetaData.fileName());
                              } else {
                                   removeQuery(fileMetaData.url());
                              }

                         }
                    });
               }
          };
          this.m_executorService.execute(worker);
     }

     public void removeQuery(String url) {
          synchronized(this.m_runningQueries) {
               this.m_runningQueries.remove(url);
          }
     }

     /**
      * Fetches the whole file on the pool and hands non-empty bytes to cacheFile.
      */
     public void downloadRemoteFile(String url, String fileName) {
          Runnable worker = new Runnable() {
               public void run() {
                    S.log("Loading file " + fileName, true);
                    m_downloadAgent.downloadFile(url, new PairedTorveNia.IDataProcessor() {
                         public void processData(final byte[] bytes, String mimeType, final String etag) {
                              S.log(String.format("Loading file: size=%s bytes, type=%s", bytes != null ? bytes.length : "null", mimeType), true);
                              // Null or empty data is neither cached nor announced to subscribers,
                              // but the query is still removed below.
                              if (bytes != null && bytes.length > 0) {
                                   Runnable alterCallback = new Runnable() {
                                        public void run() {
                                             // Subscribers are always called on the UI thread,
                                             // whichever thread cacheFile runs onCached on.
                                             // References whose callbacks were collected are
                                             // skipped.
                                             BaseTwsPlatform.invokeInUIThread(new Runnable() {
                                                  public void run() {
                                                       Iterator iterator = callbacks().iterator();

                                                       while(iterator.hasNext()) {
                                                            WeakReference cb = (WeakReference)iterator.next();
                                                            IRemoteFileDownloadCallback callback = (IRemoteFileDownloadCallback)cb.get();
                                                            if (callback != null) {
                                                                 callback.onNewFile(url, fileName);
                                                            }
                                                       }

                                                  }
                                             });
                                        }
                                   };
                                   cacheFile(url, fileName, etag, bytes, alterCallback);
                              }

                              // Runs as soon as cacheFile returns, whether or not onCached has run
                              // yet, and also when no bytes arrived.
                              removeQuery(url);
                         }
                    });
               }
          };
          this.m_executorService.execute(worker);
     }

     /**
      * Forgets all in-flight URLs, so the next downloadFile for any of them starts a new request
      * even if an earlier one is still running.
      */
     public void resetRunningQueries() {
          this.m_runningQueries.clear();
     }

     public Context context() {
          return this.m_context;
     }

     public final List callbacks() {
          return this.m_callbacks;
     }

     /**
      * Called on the UI thread after a downloaded file has been handed to cacheFile and its
      * completion runnable has run.
      */
     public interface IRemoteFileDownloadCallback {
          void onNewFile(String url, String fileName);
     }

     /**
      * Both calls deliver their result through IDataProcessor.processData. For sendEtagRequest,
      * its remoteEtag argument is compared with the local etag.
      */
     public interface IFileDownloadAgent {
          void downloadFile(String url, PairedTorveNia.IDataProcessor dataProcessor);

          void sendEtagRequest(String url, String etag, PairedTorveNia.IDataProcessor dataProcessor);
     }
}
