/*
 * Abstract HTTP connection with static helpers that build instances through the factory installed
 * by initFactory. The helpers only pick the direction flags and timeout: download sets doInput,
 * upload sets doOutput, the combined helper sets both, and the forms without a timeout pass 0.
 * close declares no checked exception, so instances fit try-with-resources without a catch.
 */
package com.ib.utils;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

public abstract class BaseHttpConnection implements AutoCloseable {

    public static BaseHttpConnection doDownloadInstance(String url,
                                                        String requestMethod,
                                                        Map requestProperties) {
        // s_factory must be installed before any helper runs, otherwise this throws
        // NullPointerException.
        return s_factory.instance(url, requestMethod, requestProperties, false, true, 0);
    }

    public static BaseHttpConnection doDownloadInstance(String url,
                                                        String requestMethod,
                                                        Map requestProperties,
                                                        int timeout) {
        return s_factory.instance(url, requestMethod, requestProperties, false, true, timeout);
    }

    public static BaseHttpConnection doUploadInstance(String url,
                                                      String requestMethod,
                                                      Map requestProperties) {
        return s_factory.instance(url, requestMethod, requestProperties, true, false, 0);
    }

    public static BaseHttpConnection doUploadInstance(String url,
                                                      String requestMethod,
                                                      Map requestProperties,
                                                      int timeout) {
        return s_factory.instance(url, requestMethod, requestProperties, true, false, timeout);
    }

    public static BaseHttpConnection doDownLoadAndUploadInstance(String url,
                                                                 String requestMethod,
                                                                 Map requestProperties,
                                                                 int timeout) {
        return s_factory.instance(url, requestMethod, requestProperties, true, true, timeout);
    }

    public abstract void close();

    public abstract InputStream getInputStream();

    public abstract InputStream getErrorStream();

    public abstract OutputStream getOutputStream();

    public abstract int getResponseCode();

    public abstract long getLastModified();

    public abstract String getResponseMessage();

    public abstract int getContentLength();

    public abstract String getHeaderField(String name);

    public abstract boolean switchToNextNetConfig();

    //static
    public static IConnectionFactory s_factory;

    /**
     * Replaces the factory for every later helper call; instances already made keep their
     * settings.
     */
    public static void initFactory(IConnectionFactory factory) {
        s_factory = factory;
    }

    /**
     * Argument order is doOutput then doInput; e.g. doDownloadInstance passes false, true to get a
     * read-only connection.
     */
    public interface IConnectionFactory {
        BaseHttpConnection instance(String url,
                                    String requestMethod,
                                    Map requestProperties,
                                    boolean doOutput,
                                    boolean doInput,
                                    int timeout);
    }
}
