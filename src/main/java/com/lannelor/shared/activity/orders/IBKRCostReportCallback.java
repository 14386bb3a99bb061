/*
 * Turns a prepared cost-report request into a PDF download. readyToPublish posts the JSON body
 * through an SSO-authenticated callback and then opens the saved file, while an hourglass state on
 * the subscription shows progress. The hourglass state is cleared before the file is opened or an
 * error toast is shown. A download that finishes after the hourglass was dismissed leaves its file
 * unopened. Subclasses choose only the destination, through createFile.
 */
package com.lannelor.shared.activity.orders;

import android.app.Activity;

import com.lannelor.shared.R;
import com.lannelor.shared.activity.base.StatefullSubscription;
import com.lannelor.shared.i18n.L;
import com.lannelor.shared.persistent.ExternalStorageUtility;
import com.lannelor.shared.web.IBKRCostReportPDFSsoCallback;
import com.connection.util.ILog;

import java.io.File;
import java.util.HashMap;

import org.json.JSONObject;

import ssoserver.RestWebAppSsoParamsMgr;

import utils.ICallback;
import utils.NamedLogger;
import utils.S;

/**
 * Callback that downloads the Cost Report PDF through SSO and opens it.
 */
public abstract class IBKRCostReportCallback implements ICostReportCallback
{
   /**
    * Named after the runtime subclass, so log lines identify the concrete callback.
    */
   public final ILog m_logger = new NamedLogger(this.getClass().getSimpleName());
   public StatefullSubscription m_subscription;
   /**
    * The hourglass entry this callback clears; its isShowing flag decides whether a finished
    * download is still opened.
    */
   public final StatefullSubscription.HourglassState m_state;
   
   public IBKRCostReportCallback(final StatefullSubscription subscription, final StatefullSubscription.HourglassState state) {
      m_subscription = subscription;
      m_state = state;
   }

   
   @Override
   public void readyToPublish(final JSONObject jsonObject, final String fileName, final String directory)
   {
      // The activity is needed both to request SSO parameters and to open the file; without it the
      // request is dropped and reported through fail.
      final Activity activity = m_subscription.activity();
      if(activity != null)
      {
         // The same file object is passed to the download callback and opened afterwards, so both
         // refer to one target.
         final File appFile = createFile();
         final String body = jsonObject.toString();
         final HashMap requestProperties = new HashMap();

         requestProperties.put("Content-Type", "application/json");

         final IBKRCostReportPDFSsoCallback callback = new IBKRCostReportPDFSsoCallback(directory, appFile, body, requestProperties, new ICallback() {
            @Override
            public void done(Object fileObj)
            {
               File file = (File) fileObj;
               // If the hourglass was already dismissed, the PDF is neither opened nor is the
               // state cleared a second time.
               if(m_state.isShowing() == false)
               {
                  m_logger.err("Hourglass canceled, skip PDF download callback. File is saved, but not opened automatically.");
                  return;
               }                  

               m_subscription.clearStateSync(m_state);                  
               ExternalStorageUtility.openFile(appFile, activity, "application/pdf");
            }
               
            @Override
            public void fail(String errorMessage)
            {
               //show toast if request fails
               m_subscription.clearStateSync(m_state);
               // The server's message is only logged; the user sees the fixed cost-report error
               // text, unlike the outer fail, which shows the text it receives.
               S.err(errorMessage);
               m_subscription.showToast(L.getString(R.string.LYNX_COST_REPORT_ERROR2));
            }
         });

         // Starts the SSO step with the download callback; results arrive through done or fail
         // above.
         RestWebAppSsoParamsMgr.requestOrGetSsoParams(activity, RestWebAppSsoParamsMgr.SSOTypeForWebApps.REUTERS2, callback);
      }
      else
      {
         m_logger.err("Cannot request Cost Report pdf, activity is missing");
         fail(L.getString(R.string.LYNX_COST_REPORT_ERROR2));
      }
   }
   
   @Override
   public void fail(final String error)
   {
      m_subscription.clearStateSync(m_state);
      m_logger.err("Requesting Cost Report pdf failed. Error message: " + error);
      m_subscription.showToast(error);
   }
   
   /**
    * Supplies the PDF destination; it is called once per readyToPublish, and only when an activity
    * is available.
    */
   public abstract File createFile();
}
