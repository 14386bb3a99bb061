/*
 * Gives web app commands a context to send replies to, a logger, and tracking of outstanding
 * request ids.
 */
package com.lannelor.impact.app.web;

import com.lannelor.activity.melneno.IWebDrivenContextProvider;
import com.connection.util.ILog;

public interface IWebappToIserverBridge {


    IWebDrivenContextProvider contextProvider();

    ILog logger();

    void registerRequestIdAsSent(String requestId);
    void unregisterRequestIdAsSent(String requestId);


}
