/*
 * Stores, fetches and deletes per-user files in an S3-style bucket through pre-signed URLs. Each
 * operation builds a string to sign and sends it in a one-element list to
 * Control.instance().requestSign. On the callback it queues the HTTP work on
 * CloudStorageTaskWorker. The queued handler checks that exactly one error-free SignResponse came
 * back, builds a URL from the base URL, bucket, path, digest, expiration time and access key, and
 * makes up to three connection attempts. Uploads are compressed and MD5-tagged first, and
 * downloads are decompressed while CountingInputStream counts raw bytes for progress. The
 * handler's cancel flag is checked between steps, and a cancel listener closes the open
 * connection.
 */
package storage.manager;

import com.connection.util.BaseUtils;
import com.ib.utils.BaseCompressor;
import com.ib.utils.BaseHttpConnection;

import control.Control;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.Hashtable;

import storage.ISignResponseProcessor;
import storage.SignRequest;
import storage.SignResponse;

import utils.ArrayList;
import utils.Base64;
import utils.S;
import utils.StringUtils;

/**
 * Keeps the access key, path prefix, paper-user flag and base URL fixed for its lifetime. All
 * three operations build the object path as a slash, that prefix, a dot, then the file name.
 */
public class S3StorageManager extends CloudStorageManager {

    /**
     * Carries the object path and the string to sign from the prepare step to the handler that
     * runs after signing.
     */
    public static class GetDataHolder {
        public String m_requestString;
        public String m_filePath;

        @Override
        public String toString() {
            return "GetDataHolder{" +
                    "requestString='" + m_requestString + '\'' +
                    ", filePath='" + m_filePath + '\'' +
                    '}';
        }

        public String filePath() {
            return m_filePath;
        }

        public void filePath(String filePath) {
            m_filePath = filePath;
        }

        public String requestString() {
            return m_requestString;
        }

        public void requestString(String requestString) {
            m_requestString = requestString;
        }
    }

    /**
     * Adds the compressed body and its Base64 MD5. These must stay the same bytes from signing
     * through upload, because the Content-Md5 header is taken from m_md5base64.
     */
    public static class PutDataHolder extends GetDataHolder {
        public byte[] m_contentToUpload;
        public String m_md5base64;


        /**
         * Prints the body length instead of the body; it reads m_contentToUpload.length, so the
         * body must be set before this is called.
         */
        @Override
        public String toString() {
            return "PutDataHolder{" +
                    "contentToUpload.len='" + m_contentToUpload.length + '\'' +
                    ", md5base64='" + m_md5base64 + '\'' +
                    '}';
        }

        public void contentToUpload(byte[] contentToUpload) {
            m_contentToUpload = contentToUpload;
        }

        public byte[] contentToUpload() {
            return m_contentToUpload;
        }

        public String md5base64() {
            return m_md5base64;
        }

        public void md5base64(String md5base64) {
            m_md5base64 = md5base64;
        }
    }

    /**
     * Appended as AWSAccessKeyId to every URL built in pathUrl.
     */
    public final String m_amazonAccessKey;
    /**
     * Prefix placed before every file name in object paths; it is computed once from the user name
     * in the constructor.
     */
    public final String m_obfuscatedUsername;
    /**
     * Passed into every SignRequest built here.
     */
    public final boolean m_usePaperUser;
    /**
     * Always begins with a scheme. The bucket and path are appended directly, and every bucket
     * here starts with a slash, so a trailing slash here would give a double slash.
     */
    public final String m_baseUrl;

    /**
     * Ten minutes, written as the fourth line of each string sent for signing.
     */
    private static final long URL_EXPIRES_TIMEOUT_IN_SECONDS = 10L * 60L;

    public S3StorageManager(String s3BaseUrl, String amazonAccessKey, String userName, boolean usePaperUser) {
        m_amazonAccessKey = amazonAccessKey;
        m_obfuscatedUsername = makeObfuscatedLogin(userName);
        m_usePaperUser = usePaperUser;
        // When localCloudAddress() is true, the base URL passed in is replaced.
        if (localCloudAddress()) {
            s3BaseUrl = "http://10.0.2.2:8080";
        }
        m_baseUrl = (s3BaseUrl.toLowerCase().startsWith("http") ? "" : "https://") + s3BaseUrl;
        S.log("S3StorageManager initialized for user " + StringUtils.encryptUserFileName(userName));
    }

    /**
     * First of two phases: it compresses and prepares on the caller's thread, then asks for a
     * signature and leaves the upload to the sign callback. An exception while preparing or
     * requesting goes to onFailure.
     */
    @Override
    public void uploadFile(final String fileName, final byte[] content, final UploadProgressHandler handler) {
        try {
            handler.incrementProgress(10);
            if (handler.isCanceled()) {
                return;
            }
            // Compression and MD5 must come before signing, because the digest is part of the
            // signed string.
            final PutDataHolder holder = preparePutDataHolder(fileName, content);
            if (handler.isCanceled()) {
                return;
            }
            Control.instance().requestSign(wrap(new SignRequest(holder.requestString(), m_usePaperUser)), new ISignResponseProcessor() {
                @Override
                public void onResponse(ArrayList response) {
                    uploadFileAsync(response, holder, handler);
                }

                @Override
                public void fail(String error) {
                    handler.onFailure(error);
                }
            });
            // On the success path the fixed increments add up to 100: 10 and 15 here, 15 in
            // ensureSingleSuccessfulSignResponse, then 30, 25 and 5 after the transfer. Download
            // and delete use the same split.
            handler.incrementProgress(15);
        } catch (Exception e) {
            S.err(e);
            handler.onFailure(e.getMessage());
        }
    }

    /**
     * Queues the upload so the network work runs on CloudStorageTaskWorker rather than inside the
     * sign callback.
     */
    public final void uploadFileAsync(final ArrayList responseList, final PutDataHolder holder, final UploadProgressHandler handler) {
        CloudStorageTaskWorker.instance().addTask(new Runnable() {
            @Override
            public void run() {
                handlePutSignResponseReceived(responseList, holder, handler);
            }
        });
    }

    /**
     * Example: fileName 'w.xml' with prefix 'p' gives path '/p.w.xml'. The string to sign is
     * 'PUT', the Base64 MD5, 'binary/octet-stream', '600' and '/cl.ibllc/p.w.xml', joined by
     * newlines.
     */
    public final PutDataHolder preparePutDataHolder(final String fileName, final byte[] content) throws IOException {
        final ByteArrayOutputStream bos = new ByteArrayOutputStream();
        final OutputStream compressedOut = BaseCompressor.instance().mkCompressedStream(bos);
        compressedOut.write(content);
        compressedOut.flush();
        // The stream must be closed before toByteArray() below, or trailing compressed data may
        // still be buffered.
        compressedOut.close();
        final PutDataHolder holder = new PutDataHolder();
        holder.filePath("/" + m_obfuscatedUsername + "." + fileName);
        holder.contentToUpload(bos.toByteArray());
        // MD5 is taken over the compressed bytes, which are the bytes sent later.
        holder.md5base64(new String(Base64.encode(md5(holder.contentToUpload()))));
        // The content type and MD5 here must equal the Content-Type and Content-Md5 headers set in
        // handlePutSignResponseReceived.
        holder.requestString("PUT\n" + holder.md5base64() + "\nbinary/octet-stream\n" + String.valueOf(URL_EXPIRES_TIMEOUT_IN_SECONDS) + "\n" + "/cl.ibllc" + holder.filePath());
        return holder;
    }

    /**
     * Runs on the worker. It validates the sign response, then PUTs the compressed body to the
     * signed URL in 1024-byte writes. A cancel at any check returns with no callback, and the
     * finally block closes whatever stream or connection is still open.
     */
    public final void handlePutSignResponseReceived(ArrayList responseList, PutDataHolder holder, UploadProgressHandler handler) {
        if (handler.isCanceled()) {
            return;
        }
        final SignResponse response = ensureSingleSuccessfulSignResponse(responseList, handler);
        if (response == null) {
            return;
        }
        OutputStream os = null;
        BaseHttpConnection conn = null;
        int responseCode = -1;
        try {
            final int length = holder.contentToUpload().length;
            // Uses the same fixed bucket that was placed in the signed string.
            final String uri = fileUrl(holder.filePath(), response.digest(), "/cl.ibllc", response.expirationTime());
            // The full URL holds the signature and is logged only when logUrls() allows; otherwise
            // only the path is logged.
            S.log("S3: Opening URL connection to upload " + (logUrls() ? uri : holder.filePath()), true);
            Hashtable headerProperties = new Hashtable();
            // These two headers match the MD5 and content-type lines of the signed string.
            headerProperties.put("Content-Md5", holder.md5base64());
            headerProperties.put("Content-Type", "binary/octet-stream");

            if (handler.isCanceled()) {
                return;
            }

            handler.incrementProgress(30);
            S.log("S3: Starting file upload", true);

            // Retry
            for (int i = 0; responseCode < 0 && i < 3; i++) {
                // A new attempt starts only while responseCode is still negative, at most three
                // times. Any real status, even an error, ends the loop, and an exception leaves it
                // for the catch below.
                if (handler.isCanceled()) {
                    return;
                }

                conn = BaseHttpConnection.doUploadInstance(uri, "PUT", headerProperties);
                os = conn.getOutputStream();
                // Canceling now closes this connection, which makes a blocked write throw. The
                // catch then sees the cancel and only logs a warning.
                handler.cancelListener(connectionCloseHandler(conn));
                for (int offset = 0; offset < length; offset += 1024) {
                    if (handler.isCanceled()) {
                        return;
                    }
                    // The last chunk is shorter: for 2500 bytes the writes are 1024, 1024 and 452.
                    final int toWrite = Math.min(1024, length - offset);
                    os.write(holder.contentToUpload(), offset, toWrite);
                    // Progress counts bytes handed to the stream, so it can reach the total before
                    // the server has answered.
                    handler.relativeProgress(offset + toWrite, length, 25);
                }
                os.flush();
                if (handler.isCanceled()) {
                    return;
                }
                responseCode = conn.getResponseCode();
                try {
                    os.close();
                } catch (IOException e) {
                    // Ignore
                }
                // Set to null after closing so the finally block does not close it a second time.
                os = null;
                try {
                    conn.close();
                } catch (Exception e) {
                    // Just ignore.
                }
                conn = null;
            }
            handler.incrementProgress(25);
            // Only 200 counts as success; any other status, including -1 after three attempts, is
            // reported as a failure.
            if (responseCode != HttpURLConnection.HTTP_OK) {
                S.err("S3: Error: response code after upload = " + responseCode);
                handler.onFailure("Unexpected response code: " + responseCode);
                return;
            }
            if (handler.isCanceled()) {
                return;
            }
            handler.incrementProgress(5);
            handler.onFileUploadCompleted();
        } catch (Exception e) {
            // After a cancel, an exception from the closed connection is expected and is not
            // reported as a failure.
            if (handler.isCanceled()) {
                S.warning("S3: file upload has been cancelled");
                return;
            }
            S.err("S3: Error, can't upload: ", e);
            handler.onFailure(e.getMessage());
        } finally {
            if (os != null) {
                try {
                    os.close();
                } catch (IOException e) {
                    // ignore
                }
            }
            if (conn != null) {
                try {
                    conn.close();
                } catch (Exception e) {
                    // Just ignore.
                }
            }
        }
    }

    /**
     * Wraps close() so it can be used as a cancel listener. Exceptions from closing are dropped,
     * because the transfer is being abandoned.
     */
    public final Runnable connectionCloseHandler(final BaseHttpConnection conn) {
        return new Runnable() {
            @Override
            public void run() {
                try {
                    conn.close();
                } catch (Exception e) {
                    // Just ignore.
                }
            }
        };
    }

    /**
     * Same two-phase flow as uploadFile, but with a bucket chosen by the caller and no body to
     * prepare.
     */
    @Override
    public void downloadFile(final String fileName, final String bucket, final DownloadProgressHandler handler) {
        try {
            handler.incrementProgress(10);
            if (handler.isCanceled()) {
                return;
            }
            final GetDataHolder holder = prepareGetDataHolder(fileName, bucket);
            if (handler.isCanceled()) {
                return;
            }
            Control.instance().requestSign(wrap(new SignRequest(holder.requestString(), m_usePaperUser)), new ISignResponseProcessor() {
                @Override
                public void onResponse(ArrayList response) {
                    downloadFileAsync(response, holder, bucket, handler);
                }

                @Override
                public void fail(String error) {
                    handler.onFailure(error);
                }
            });
            handler.incrementProgress(15);
        } catch (Exception e) {
            S.err(e);
            handler.onFailure(e.getMessage());
        }
    }

    /**
     * Queues the download on CloudStorageTaskWorker, off the sign callback.
     */
    public final void downloadFileAsync(final ArrayList responseList, final GetDataHolder holder, final String bucket, final DownloadProgressHandler handler) {
        CloudStorageTaskWorker.instance().addTask(new Runnable() {
            @Override
            public void run() {
                handleGetSignResponseReceived(responseList, holder, bucket, handler);
            }
        });
    }

    /**
     * The MD5 and content-type lines are left empty. For bucket '/sd.ibllc' and path '/p.w.xml'
     * the string is 'GET', '', '', '600', '/sd.ibllc/p.w.xml', joined by newlines.
     */
    public final GetDataHolder prepareGetDataHolder(final String fileName, final String bucket) {
        final GetDataHolder holder = new GetDataHolder();
        holder.filePath("/" + m_obfuscatedUsername + "." + fileName);
        holder.requestString("GET\n\n\n" + String.valueOf(URL_EXPIRES_TIMEOUT_IN_SECONDS) + "\n" + bucket + holder.m_filePath);
        return holder;
    }

    /**
     * Downloads on the worker. A DownloadLastModifiedHandler receives only the connection's
     * last-modified time and the body is not read. Any other handler receives the whole
     * decompressed body.
     */
    public final void handleGetSignResponseReceived(final ArrayList responseList, final GetDataHolder holder, final String bucket, final DownloadProgressHandler handler) {
        if (handler.isCanceled()) {
            return;
        }
        final SignResponse response = ensureSingleSuccessfulSignResponse(responseList, handler);
        if (response == null) {
            return;
        }

        final boolean isModifiedParamsHandler = handler instanceof DownloadLastModifiedHandler;
        final DownloadLastModifiedHandler modifiedParamsHandler = isModifiedParamsHandler ? (DownloadLastModifiedHandler) handler : null;

        InputStream is = null;
        ByteArrayOutputStream combinedStream = null;
        BaseHttpConnection conn = null;
        int responseCode = -1;
        try {
            final String uri = fileUrl(holder.filePath(), response.digest(), bucket, response.expirationTime());
            S.log("S3: Opening URL connection to download " + (logUrls() ? uri : holder.filePath()), true);
            Hashtable headerProperties = new Hashtable();
            // The empty Content-Type matches the empty type line in the signed string.
            headerProperties.put("Content-Type", "");
            if (isModifiedParamsHandler && modifiedParamsHandler.fieldName() != null) {
                // The field name is sent as a request header with an empty value.
                headerProperties.put(modifiedParamsHandler.fieldName(), "");
            }

            // Retry
            for (int i = 0; responseCode < 0 && i < 3; i++) {

                // Closes the previous attempt's connection, whose status was negative, before
                // opening the next one.
                if (conn != null) {
                    try {
                        conn.close();
                    } catch (Exception e) {
                        // just ignore
                    }
                    conn = null;
                }

                if (handler.isCanceled()) {
                    return;
                }

                // Any real status, including 404 or 500, ends the loop, so only a negative code
                // leads to another attempt.
                conn = BaseHttpConnection.doDownloadInstance(uri, "GET", headerProperties);
                responseCode = conn.getResponseCode();
            }

            S.log("S3: Response code during downloading = " + responseCode);
            if (handler.isCanceled()) {
                return;
            }
            handler.incrementProgress(30);
            if (responseCode == HttpURLConnection.HTTP_OK) {
                if (isModifiedParamsHandler) {
                    if (BaseUtils.isNotNull(modifiedParamsHandler.fieldName())) {
                        modifiedParamsHandler.onFieldReceived(conn.getLastModified());
                    }
                    else {
                        S.err("S3StorageManager: no field name in request.");
                        // Without a field name, the handler gets Long.MAX_VALUE instead of a time.
                        modifiedParamsHandler.onFieldReceived(Long.MAX_VALUE);
                    }
                }
                else {
                    // Counts raw, still-compressed bytes, so progress uses the same units as
                    // getContentLength.
                    final CountingInputStream cis = new CountingInputStream(conn.getInputStream());
                    is = BaseCompressor.instance().mkUncompressedStream(cis);
                    combinedStream = new ByteArrayOutputStream();
                    handler.cancelListener(connectionCloseHandler(conn));
                    final byte[] buffer = new byte[1024];
                    int last = 0;
                    // Length of the compressed body, used as the total in relativeProgress.
                    int length = conn.getContentLength();
                    // Reading stops at end of stream or on cancel; the cancel case is handled by
                    // the check after the loop.
                    for (int r = 0; ((r = is.read(buffer)) >= 0) && !handler.isCanceled(); ) {
                        if (handler.isCanceled()) {
                            return;
                        }
                        combinedStream.write(buffer, 0, r);
                        // Progress is reported only when the raw count has changed, since a
                        // decompressed read can be served without new input.
                        if (last != cis.count()) {
                            handler.relativeProgress(cis.count(), length, 25);
                            last = cis.count();
                        }
                    }
                    if (handler.isCanceled()) {
                        return;
                    }
                    handler.incrementProgress(25);

                    S.log("S3: Download is complete", true);
                    // Closing a ByteArrayOutputStream keeps its bytes, so toByteArray below still
                    // returns the full content.
                    combinedStream.close();
                    if (handler.isCanceled()) {
                        return;
                    }
                    handler.incrementProgress(5);
                    // The decoded contents go to the debug log only when debug is enabled.
                    if (S.debugEnabled()) {
                        S.debug("Watchlists download file contents \n");
                        S.debug(combinedStream.toString());
                    }
                    handler.onFileDownloadCompleted(combinedStream.toByteArray());
                }
            } else if (responseCode == HttpURLConnection.HTTP_NOT_FOUND) {
                handler.onNotFound();
            } else {

                // Any other status, including other 2xx codes, is reported as a failure.
                S.err("S3: Failed, response code was " + responseCode);
                handler.onFailure("Unexpected response code: " + responseCode);

            }

        } catch (Exception e) {
            if (handler.isCanceled()) {
                S.warning("S3: file download has been canceled");
                return;
            }
            S.err("S3: Error, could not download", e);
            handler.onFailure(e.getMessage());
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (Exception e) {
                    // just ignore
                }
            }
            if (combinedStream != null) {
                try {
                    combinedStream.close();
                } catch (Exception e) {
                    // just ignore
                }

            }
            if (conn != null) {
                try {
                    conn.close();
                } catch (Exception e) {
                    // Just ignore.
                }
            }
        }


    }

    /**
     * Builds the DELETE string inline with the fixed default bucket, so a delete never uses the
     * scanner bucket.
     */
    @Override
    public void deleteFile(final String fileName, final DeleteProgressHandler handler) {
        try {
            handler.incrementProgress(10);
            final String queryString = "DELETE\n\n\n" + String.valueOf(URL_EXPIRES_TIMEOUT_IN_SECONDS) + "\n" + "/cl.ibllc" + "/" + m_obfuscatedUsername + "." + fileName;
            if (handler.isCanceled()) {
                return;
            }
            Control.instance().requestSign(wrap(new SignRequest(queryString, m_usePaperUser)), new ISignResponseProcessor() {
                @Override
                public void onResponse(ArrayList response) {
                    deleteFileAsync(response, handler, fileName);
                }

                @Override
                public void fail(String error) {
                    handler.onFailure(error);
                }
            });
            handler.incrementProgress(15);
        } catch (Exception e) {
            S.err(e);
            handler.onFailure(e.getMessage());
        }
    }

    public final void deleteFileAsync(final ArrayList responseList, final DeleteProgressHandler handler, final String fileName) {
        CloudStorageTaskWorker.instance().addTask(new Runnable() {
            @Override
            public void run() {
                handleDeleteSignResponseReceived(responseList, handler, fileName);
            }
        });
    }

    /**
     * Sends DELETE to the signed URL with no headers. Only 204 counts as success, so a 200 goes to
     * onFailure.
     */
    public final void handleDeleteSignResponseReceived(final ArrayList responseList, final DeleteProgressHandler handler, final String fileName) {
        if (handler.isCanceled()) {
            return;
        }
        final SignResponse response = ensureSingleSuccessfulSignResponse(responseList, handler);
        if (response == null) {
            return;
        }
        BaseHttpConnection conn = null;
        int responseCode = -1;
        String uri = null;
        try {
            // Calls pathUrl with no extra parameter, the same as fileUrl.
            uri = pathUrl("/" + m_obfuscatedUsername + "." + fileName, response.digest(), "/cl.ibllc", response.expirationTime(), null);
            // Logs 'user file' instead of the path when URLs are not logged.
            S.log("S3: Opening URL connection to delete " + (logUrls() ? uri : "user file"), true);
            // Retry
            for (int i = 0; responseCode < 0 && i < 3; i++) {
                if (conn != null) {
                    try {
                        conn.close();
                    } catch (Exception e) {
                        // just ignore
                    }
                    conn = null;
                }
                if (handler.isCanceled()) {
                    return;
                }
                // doDownloadInstance is used here with the DELETE method.
                conn = BaseHttpConnection.doDownloadInstance(uri, "DELETE", null);
                responseCode = conn.getResponseCode();
            }
            handler.incrementProgress(30);
            S.log("S3: Response code during delete = " + responseCode, true);
            if (handler.isCanceled()) {
                return;
            }
            if (responseCode == HttpURLConnection.HTTP_NO_CONTENT) {
                handler.incrementProgress(25);
                if (handler.isCanceled()) {
                    return;
                }
                handler.incrementProgress(5);
                handler.onFileDeleted();
            } else {
                S.err("S3: Failed, response code was " + responseCode);
                handler.onFailure("Unexpected response code: " + responseCode);
            }
        } catch (Exception e) {
            // The cancel branch only logs and falls through to finally; no callback is made.
            if (handler.isCanceled()) {
                S.warning("S3: delete file has been cancelled");
            } else {
                S.err("S3: Error, can not delete file", e);
                handler.onFailure(e.getMessage());
            }
        } finally {
            if (conn != null) {
                try {
                    conn.close();
                } catch (Exception e) {
                    // Just ignore.
                }
            }
        }
    }

    /**
     * requestSign takes a list. Each caller puts exactly one request in it, matching the
     * one-response check in ensureSingleSuccessfulSignResponse.
     */
    public final ArrayList wrap(SignRequest r) {
        ArrayList result = new ArrayList(1);
        result.add(r);
        return result;
    }

    /**
     * Adds 15 progress even when the check then fails. It calls onFailure and returns null for a
     * list size other than one or a response carrying an error, so callers only need to return on
     * null.
     */
    public final SignResponse ensureSingleSuccessfulSignResponse(final ArrayList responseList, final BaseCancelableProgressHandler handler) {
        handler.incrementProgress(15);
        if (responseList.size() != 1) {
            handler.onFailure("Unexpected size of block responses: " + responseList.size());
            return null;
        }
        // The cast expects the sign callback to deliver SignResponse elements.
        final SignResponse response = (SignResponse) responseList.get(0);
        if (BaseUtils.isNotNull(response.error())) {
            handler.onFailure("Sign response error: " + response.error());
            return null;
        }
        return response;
    }

    public final String fileUrl(String fileName, String signature, String bucket, final long expireTime) {
        return pathUrl(fileName, signature, bucket, expireTime, null);
    }

    public final String pathUrl(String pathToFile, String signature, String bucket, final long expireTime, String anotherHeaderString) {
        StringBuilder sb = new StringBuilder(m_baseUrl);
        sb.append(bucket);
        sb.append(pathToFile);
        sb.append("?Signature=");
        sb.append(signature);
        sb.append("&Expires=");
        sb.append(expireTime);
        sb.append("&AWSAccessKeyId=");
        sb.append(m_amazonAccessKey);
        if (BaseUtils.isNotNull(anotherHeaderString)) {
            sb.append("&");
            sb.append(anotherHeaderString);
        }
        return sb.toString();
    }

    /**
     * Same bucket string that upload and delete write directly into their signed strings.
     */
    @Override
    public String defaultBucket() {
        return "/cl.ibllc";
    }

    @Override
    public String scannerBucket() {
        return "/sd.ibllc";
    }

    /**
     * Pass-through stream that counts the bytes returned by read. skip, mark and reset go straight
     * to the wrapped stream, so skipped bytes are not counted and reset does not roll the count
     * back.
     */
    public static class CountingInputStream extends InputStream {
        public InputStream m_is;
        /**
         * Held as an int, so it overflows past 2^31-1 bytes read.
         */
        public int m_count;

        public CountingInputStream(InputStream is) {
            m_is = is;
        }

        @Override
        public int read() throws IOException {
            int v = m_is.read();
            // -1 marks end of stream and is not counted.
            if (v >= 0) {
                ++m_count;
                onProgress();
            }
            return v;
        }

        @Override
        public int read(byte[] buffer, int start, int length) throws IOException {
            int count = m_is.read(buffer, start, length);
            // Only positive results are counted; 0 and -1 leave the count unchanged.
            if (count > 0) {
                m_count += count;
                onProgress();
            }
            return count;
        }

        @Override
        public int read(byte[] buffer) throws IOException {
            // Delegates to the three-argument read so each byte is counted once.
            return read(buffer, 0, buffer.length);
        }

        @Override
        public void close() throws IOException {
            m_is.close();
        }

        @Override
        public int available() throws IOException {
            return m_is.available();
        }

        @Override
        public boolean markSupported() {
            return m_is.markSupported();
        }

        @Override
        public synchronized void reset() throws IOException {
            m_is.reset();
        }

        @Override
        public synchronized void mark(int readLimit) {
            m_is.mark(readLimit);
        }

        @Override
        public long skip(long n) throws IOException {
            return m_is.skip(n);
        }

        public int count() {
            return m_count;
        }

        /**
         * Called after each counted read; it does nothing here, and a subclass can override it to
         * react to progress.
         */
        public void onProgress() {
        }
    }
}
