/*
 * Callback contract for HTTP requests: stream reading defaults to null, requests are non-download
 * by default, and implementors must handle authentication challenges.
 */
package cqe;

import java.io.IOException;
import java.io.InputStream;

import utils.ICallback;

public interface BaseHttpCallback extends ICallback
{
    default String readInputStream(InputStream response) throws IOException {
        return null;
    }
    default boolean isDownloadRequest()
    {
        return false;
    }
    boolean onAuthRequired(String wwwAuthenticateHeader);
}
