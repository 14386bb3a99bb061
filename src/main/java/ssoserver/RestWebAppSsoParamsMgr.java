/*
 * Caches SSO response parameters for each web app type, hands them to registered listeners, and
 * fetches new ones on a one-thread scheduled executor when nothing is cached, the cached data has
 * expired, or the session token has changed. Static maps keyed by SSOTypeForWebApps hold the weak
 * listener lists, the cached parameter pair, the request data holders and the renew back-off
 * state. A call flows from requestOrGetSsoParams, through an optional full-auth step, into a
 * callback. The callback registers the listener and atomically moves the params slot from the
 * no-data placeholder to the in-progress placeholder. The response listener built in
 * getOrCreateDataHolder then stores the result and notifies every live listener on the UI thread.
 */
package ssoserver;

import android.content.Context;

import com.lannelor.shared.activity.base.RoRwSwitchLogic;
import com.lannelor.shared.app.BaseClient;
import com.lannelor.shared.app.BaseTwsPlatform;
import com.lannelor.shared.ssoserver.AssoAuthenticator;
import com.lannelor.shared.ssoserver.ISsoResponseListener;
import com.lannelor.shared.ssoserver.SsoRequestDataHolder;
import com.lannelor.shared.util.BaseUIUtil;
import com.lannelor.shared.util.IBaseCallBack;
import com.connection.auth2.AuthenticationHandler;
import com.connection.auth2.XYZSessionToken;
import com.connection.dumper.ThreadDumpable;
import com.connection.util.BaseUtils;
import com.connection.util.ILog;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import utils.BaseDeviceInfo;
import utils.ICriteria;
import utils.NamedLogger;
import utils.PairData;
import utils.S;

import melneno.RestWebAppDescriptor;
import melneno.RestWebAppType;

/*
 * Manages SSO parameters for REST web apps, requesting them from the SSO server when needed.
 */
public abstract class RestWebAppSsoParamsMgr {
   public static final ILog s_logger = new NamedLogger("RestWebAppSsoParamsMgr");

   /**
    * Created lazily and created again when shut down or terminated; it is only read and replaced
    * inside the synchronized startSsoAuthInExecutor.
    */
   public static ScheduledExecutorService s_executorService = null;

   /**
    * The count includes weak references whose listener has already been collected, because those
    * are purged only by removeNullWeakListener.
    */
   public static int listenersCount(final SSOTypeForWebApps sSOTypeForWebApps) {
      return getSSOListeners(sSOTypeForWebApps).size();
   }
   
   /**
    * While nothing is cached or a request is in progress, the placeholder pair returns
    * NO_DATA_HOLDER, whose isValid is false.
    */
   public static SsoResponseParamsHolder getSSOResponseHolder(final SSOTypeForWebApps sSOTypeForWebApps) {
      return getSSOParamsRef(sSOTypeForWebApps).get().paramsHolder();
   }

   /**
    * Empties each type's listener list, puts NO_DATA_PLACE_HOLDER back, clears the renew flag and
    * zeroes the back-off maps; the map entries themselves stay, so the getters keep working
    * afterwards.
    */
   public static void cleanup() {
      s_logger.log(".cleanup", true);
      for (final SSOTypeForWebApps sSOTypeForWebApps : SSOTypeForWebApps.values()) {
         getSSOListeners(sSOTypeForWebApps).clear();
         resetSsoParams(sSOTypeForWebApps);
         resetDelayForSsoParametresRenew(sSOTypeForWebApps);
      }
   }

   /**
    * The static initializer adds an entry for every enum value, so this throws only if an entry
    * has been removed from the map.
    */
   public static List<WeakReference<ISsoParametersListener>> getSSOListeners(
         final SSOTypeForWebApps sSOTypeForWebApps) {
      final List<WeakReference<ISsoParametersListener>> listeners = s_mapssoParamsListeners.get(sSOTypeForWebApps);
      if (null == listeners) {
         throw new IllegalStateException("SSO listeners was not found for webapp type: " + sSOTypeForWebApps);
      }
      return listeners;
   }

   public static AtomicReference<PairSSOResponseToTime> getSSOParamsRef(
         final SSOTypeForWebApps sSOTypeForWebApps) {
      final AtomicReference<PairSSOResponseToTime> atomicReference =
            s_mapssoParameters.get(sSOTypeForWebApps);
      if (null == atomicReference) {
         throw new IllegalStateException("SSO params was not found for webapp type: " + sSOTypeForWebApps);
      }
      return atomicReference;
   }

   public static final Map<SSOTypeForWebApps, List<WeakReference<ISsoParametersListener>>> s_mapssoParamsListeners =
         new ConcurrentHashMap<>();

   public static final Map<SSOTypeForWebApps, AtomicReference<PairSSOResponseToTime>> s_mapssoParameters =
         new ConcurrentHashMap<>();

   public static final Map<SSOTypeForWebApps, SsoRequestDataHolder> s_requestDataHolderMap =
         new ConcurrentHashMap<>();

   /**
    * Back-off state for each type: the delay last computed and the time of the last renew request
    * actually released; 0 in the request map means no renew request has been made yet.
    */
   public static final Map<SSOTypeForWebApps, Long> s_lastDelayForRenewMap = new ConcurrentHashMap<>();
   public static final Map<SSOTypeForWebApps, Long> s_lastRequestForRenewMap = new ConcurrentHashMap<>();
   /**
    * Extra wait added for each further renew attempt, so the computed delay grows 1 s, 11 s, 21 s
    * and so on.
    */
   public static final long RENEW_NEXT_ATTEMPT_DELAY = TimeUnit.SECONDS.toMillis(10);

   /* These 2 const should not hold reference to SsoParamsHolder , they should have static ref to "NO DATA" */
   public static final PairSSOResponseToTime REQUEST_IN_PROGRESS_PLACE_HOLDER = new PairSSOResponseToTime(
         SsoResponseParamsHolder.NO_DATA_HOLDER, Long.MIN_VALUE);

   /**
    * This placeholder and REQUEST_IN_PROGRESS_PLACE_HOLDER have the same contents, and the code
    * tells them apart only by identity (==). Neither may be swapped for an equal new instance.
    */
   public static final PairSSOResponseToTime NO_DATA_PLACE_HOLDER = new PairSSOResponseToTime(
         SsoResponseParamsHolder.NO_DATA_HOLDER, Long.MIN_VALUE);

   static {
      // Fills the listener, params and back-off maps for every type up front, so the getters can
      // fail fast instead of creating entries on demand.
      for (SSOTypeForWebApps sSOerType : SSOTypeForWebApps.values()) {
         s_mapssoParamsListeners.put(sSOerType, new CopyOnWriteArrayList<>() );
         //hint: REQUEST_IN_PROGRESS_PLACE_HOLDER shall not be used at start
         s_mapssoParameters.put(sSOerType, new AtomicReference<>(NO_DATA_PLACE_HOLDER));
         s_lastDelayForRenewMap.put(sSOerType, 0L);
         s_lastRequestForRenewMap.put(sSOerType, 0L);
      }
   }

   public static void resetDelayForSsoParametresRenew(final SSOTypeForWebApps ssoTypeForWebApps) {
      s_lastDelayForRenewMap.put(ssoTypeForWebApps, 0L);
      s_lastRequestForRenewMap.put(ssoTypeForWebApps, 0L);
   }

   /**
    * Creates the data holder if it is missing, and clears its renew flag, so the next
    * calculateDisasterRecoveryBackOffTimerDelay returns 0.
    */
   public static void resetSsoParams(final SSOTypeForWebApps ssoTypeForWebApps) {
      s_logger.log(".resetSsoParams webapp type: " + ssoTypeForWebApps, true);
      getSSOParamsRef(ssoTypeForWebApps).set(NO_DATA_PLACE_HOLDER);
      getOrCreateDataHolder(ssoTypeForWebApps).reNew(false);
   }

   /**
    * Returns 0 outside renew mode. Trace: first renew call, last request 0 → stored delay 1000,
    * time passed is about the whole epoch, so it returns 0 and stamps now. A call 3 s later stores
    * 1000+10000=11000, and 3000 < 11000, so it returns 8000 without stamping. A call 6 s after the
    * stamp stores 21000 and returns 15000. Once time passed reaches the stored delay, it returns 0
    * and stamps again.
    */
   public static long calculateDisasterRecoveryBackOffTimerDelay(final SSOTypeForWebApps ssoTypeForWebApps) {
      final boolean isRenewMode = getOrCreateDataHolder(ssoTypeForWebApps).isRenew();
      if (!isRenewMode) {
         return 0;
      }

      final long lastRequestForRenew = S.safeUnbox(s_lastRequestForRenewMap.get(ssoTypeForWebApps), 0L);

      long proposedDelay = 0;
      if (lastRequestForRenew == 0) {
         s_lastDelayForRenewMap.put(ssoTypeForWebApps, TimeUnit.SECONDS.toMillis(1));
         proposedDelay = 0;
      } else {
         final long delayAppliedBefore =
               S.safeUnbox(s_lastDelayForRenewMap.get(ssoTypeForWebApps), 0L);
         final long newDelay = delayAppliedBefore + RENEW_NEXT_ATTEMPT_DELAY;

         s_lastDelayForRenewMap.put(ssoTypeForWebApps, newDelay);
         proposedDelay = newDelay;
      }

      final long timePassedAfterLastRequest = System.currentTimeMillis() - lastRequestForRenew;

      //update proposedDelay once if it was not zero.
      final long newProposedDelay =
            S.safeUnbox(s_lastDelayForRenewMap.get(ssoTypeForWebApps), 0L);
      if (proposedDelay != 0) {
         proposedDelay = newProposedDelay;
      }

      if (timePassedAfterLastRequest < newProposedDelay) {
         proposedDelay = proposedDelay - timePassedAfterLastRequest;
      } else {
         proposedDelay = 0;
         s_lastRequestForRenewMap.put(ssoTypeForWebApps, System.currentTimeMillis());
      }
      return proposedDelay;
   }

   /**
    * Callbacks from a server response arrive on the UI thread. onSsoParams can also be called
    * directly from requestOrGetSsoParams when cached data is reused.
    */
   public interface ISsoParametersListener {
      public enum ErrorCode {
         COMMON,
         /**
          * User needs to perform full-auth client (CID) to use this functionality.
          */
         FULL_AUTH_REQUIRED,
         /**
          * Current producti does not support this functionality and requires SSO re-authentication, probably full-auth. client (CID).
          */
         MISCONFIGURATION;
      }

      void onSsoParams(SsoResponseParamsHolder ssoParams);

      void onSsoError(String errorMsg, ErrorCode code);
   }

   /**
    * Immutable result of one SSO response: user ID, token string, and the session token it was
    * requested with, which may be null.
    */
   public static class SsoResponseParamsHolder {
      public final String m_userId;
      public final String m_xyzabToken;
      public final XYZSessionToken m_sessionToken;

      public SsoResponseParamsHolder(final String userId, final String xyzabToken, final XYZSessionToken sessionToken) {
         super();
         m_userId = userId;
         m_xyzabToken = xyzabToken;
         m_sessionToken = sessionToken;
      }

      /**
       * All fields are null, so isValid is false; both placeholders wrap this same instance.
       */
      public static SsoResponseParamsHolder NO_DATA_HOLDER = new SsoResponseParamsHolder(null, null, null);
      /**
       * Also all null, but isValid is overridden to return true.
       */
      public static SsoResponseParamsHolder NO_SSO_HOLDER = new SsoResponseParamsHolder(null, null, null) {
         @Override
         public boolean isValid() {
            return true;
         }
      };

      /**
       * Either value may come back null when the response lacks it, which makes the holder invalid
       * rather than throwing.
       */
      public static SsoResponseParamsHolder create(final Properties props, final XYZSessionToken sessionToken) {
         final String userId = props.getProperty("USERID");
         final String xyzabToken = AssoAuthenticator.findXyzabKey(props);

         return new SsoResponseParamsHolder(userId, xyzabToken, sessionToken);
      }

      /**
       * Includes the token value itself when present; the callers here log it only in daily or dev
       * builds, or when logAuthSecrets is on.
       */
      @Override
      public String toString() {
         return new StringBuilder()
               .append(BaseUtils.isNotNull(m_userId) ? m_userId : "user ID is missing")
               .append("/")
               .append(BaseUtils.isNotNull(m_xyzabToken) ? m_xyzabToken : "XYZAB token is missing")
               .toString();
      }

      public boolean isValid() {
         return BaseUtils.isNotNull(m_userId) && BaseUtils.isNotNull(m_xyzabToken);
      }
      
      public XYZSessionToken token() {
         return m_sessionToken;
      }
      
      public String userId() {
         return m_userId;
      }
      
      public String xyzabToken() {
         return m_xyzabToken;
      }
   }

   /**
    * Finds the weak reference holding the passed listener, or null if it is not registered.
    */
   public static WeakReference<ISsoParametersListener> findWeakListener(
         final List<WeakReference<ISsoParametersListener>> listeners, final ISsoParametersListener listener) {
      // Matches by identity with the referent, so an equal but distinct listener is not found, and
      // a cleared reference never matches a non-null listener; the first match is returned.
      final List<WeakReference<ISsoParametersListener>> filteredListeners =
            BaseUIUtil.filterList(listeners, (ICriteria<WeakReference<ISsoParametersListener>>) item -> {
               return item.get() == listener;
            });
      if (S.isNotNull(filteredListeners)) {
         return filteredListeners.get(0);
      } else {
         return null;
      }
   }

   /**
    * Same as the four-argument form with renew false.
    */
   public static void requestOrGetSsoParams(final Context a_context, final SSOTypeForWebApps sSOTypeForWebApps, final ISsoParametersListener listener) {
      requestOrGetSsoParams(a_context, sSOTypeForWebApps, listener, false);
   }

   /**
    * If SSO params are not in place request it from asso server as asynch request if params are already in place use
    * them and call listener.
    *
    * @param renew     if value is true SSO parameters will be re-newed on SSO server.
    */
   public static void requestOrGetSsoParams(final Context a_context, final SSOTypeForWebApps sSOTypeForWebApps,
         final ISsoParametersListener listener, final boolean renew) {
      // Runs on the UI thread, after full auth for types that need read-write access.
      final IBaseCallBack fullAuthCallBack = result -> {
         final SsoRequestDataHolder dataHolderToUse = getOrCreateDataHolder(sSOTypeForWebApps);

         // Params are reset only when switching into renew mode, so repeated renew calls do not
         // discard a request that is already running.
         if (renew && !dataHolderToUse.isRenew()) {
            s_logger.log(".requestOrGetSsoParams: renew SSO token");
            resetSsoParams(sSOTypeForWebApps);
         }
         // Stored on every call, so a non-renew call takes the holder out of renew mode and turns
         // off the back-off.
         dataHolderToUse.reNew(renew);

         // Each listener is added once and stays registered after it is served, so later responses
         // also reach it until unregisterListener is called.
         final List<WeakReference<ISsoParametersListener>> listeners = getSSOListeners(sSOTypeForWebApps);
         final WeakReference<ISsoParametersListener> ref = findWeakListener(listeners, listener);
         if (ref == null) {
            listeners.add(new WeakReference<>(listener));
         }

         final AtomicReference<PairSSOResponseToTime> ssoParamsRef = getSSOParamsRef(sSOTypeForWebApps);
         // Read before the update, so the first branch can tell this call's own NO_DATA to
         // IN_PROGRESS transition apart from a request already running.
         final PairSSOResponseToTime crntSSOParams = ssoParamsRef.get();
         final PairSSOResponseToTime newSSOParametersHolder =
               ssoParamsRef.updateAndGet((final PairSSOResponseToTime current) -> {
                  if (current == NO_DATA_PLACE_HOLDER) {
                     return REQUEST_IN_PROGRESS_PLACE_HOLDER;
                  }
                  return current;
               });

         if (crntSSOParams == NO_DATA_PLACE_HOLDER && newSSOParametersHolder == REQUEST_IN_PROGRESS_PLACE_HOLDER) {
            // This is initial call where we have NO parameters at all, so start 
            // SSO authentication request and in response we will call listener.
            s_logger.log(".requestOrGetSsoParams.fullAuthCallBack.done: first request");
            // The listener was registered above and is notified by the response handler, not here.
            startSsoAuthInExecutor(sSOTypeForWebApps);
         } else if (newSSOParametersHolder == REQUEST_IN_PROGRESS_PLACE_HOLDER ||
               newSSOParametersHolder == NO_DATA_PLACE_HOLDER) {
            //Hint: hope that we will never come here
            //leave request process, listeners will be notified after request will be completed.
            if (s_logger.extLogEnabled()) {
               // The listener is already registered, so it gets the result of the request already
               // running.
               s_logger.log(".requestOrGetSsoParams.fullAuthCallBack.done: unexpected state. Response initial value:"
                     + crntSSOParams + " Response updated value: " + newSSOParametersHolder
                     + " webapp type: " + sSOTypeForWebApps);
            }
         } else {
            // SSO has been received already (may be not yet) or was not cleaned on full auth.
            // If current K token is different then K token on which SSO was build - request SSO with new token.
            // Check the token before using it (timestamp, K token).
            if (AssoAuthenticator.checkSsoKeyTimestampExpiredAndLogIfNeeded(newSSOParametersHolder.timestamp(), "RestWebAppSsoParamsMgr.requestOrGetSsoParams")) {
               //old SSO is expired, request new SSO right away.
               startSsoExecutor(sSOTypeForWebApps); //this will put REQUEST_IN_PROGRESS_PLACE_HOLDER into params ref
            } else {
               // Reached only when the cached pair has not expired. A real pair's timestamp is its
               // receive time; the placeholders carry Long.MIN_VALUE.
               final XYZSessionToken currentTokenK = AuthenticationHandler.k();
               final XYZSessionToken tokenUsedForThisSso = newSSOParametersHolder.paramsHolder().token();
               // The tokens are compared only when both are known, so parameters stored without a
               // session token (the two-argument response path) are never re-requested by this
               // check.
               if (currentTokenK != null && tokenUsedForThisSso != null && !BaseUtils.equals(currentTokenK, tokenUsedForThisSso)) {
                  // cached SSO was built for a different K token, re-request SSO.
                  s_logger.log(".requestOrGetSsoParams.fullAuthCallBack.done: current K vs. K used for SSO mismatch, re-request", true);
                  startSsoExecutor(sSOTypeForWebApps); //this will put REQUEST_IN_PROGRESS_PLACE_HOLDER into params ref
               } else {

                  // The cached values appear in the log only in daily or dev builds, or when
                  // logAuthSecrets is on.
                  s_logger.log(String.format(".requestOrGetSsoParams.fullAuthCallBack.done: using cached SSO parameters%s", (BaseDeviceInfo.instance().isDailyOrDevBuild() || AuthenticationHandler.logAuthSecrets()) ? "=" + newSSOParametersHolder.paramsHolder() : ""));
                  // Delivered synchronously on the calling thread, with no new server request.
                  listener.onSsoParams(newSSOParametersHolder.paramsHolder());
               }
            }
         }
      };

      // RW-only types go through full auth first; other types run the callback straight away.
      BaseUIUtil.invokeInUiThreadIfNeeded(() -> {
         if (sSOTypeForWebApps.needRWAccess()) {
            RoRwSwitchLogic.startFullAuthIfNeeded(a_context, null, fullAuthCallBack);
         } else {
            fullAuthCallBack.done(a_context);
         }
      });
   }

   /**
    * Puts the in-progress placeholder whatever the slot held, so callers arriving before the
    * response wait for it instead of reusing stale data.
    */
   public static void startSsoExecutor(final SSOTypeForWebApps sSOTypeForWebApps) {
      getSSOParamsRef(sSOTypeForWebApps).set(REQUEST_IN_PROGRESS_PLACE_HOLDER);
      startSsoAuthInExecutor(sSOTypeForWebApps);
   }

   /**
    * Class-level lock: executor creation and the back-off bookkeeping are serialized, and the
    * nested getOrCreateDataHolder call re-enters the same monitor.
    */
   public static synchronized void startSsoAuthInExecutor(final SSOTypeForWebApps sSOTypeForWebApps) {
      final Runnable command = AssoAuthenticator.createTask(getOrCreateDataHolder(sSOTypeForWebApps));
      if (s_executorService == null || s_executorService.isShutdown() ||
            s_executorService.isTerminated()) {
         // One worker thread, so SSO tasks for all types run one at a time.
         s_executorService = Executors.newScheduledThreadPool(1, r -> new ThreadDumpable(r, "SSO Auth thread"));
      }

      // Non-zero only in renew mode, for example 8000 ms on a second renew request 3 s after the
      // first.
      final long delay = calculateDisasterRecoveryBackOffTimerDelay(sSOTypeForWebApps);
      if (delay > 0) {
         // toSeconds truncates, so a 8500 ms delay is logged as 8 seconds.
         s_logger.warning(
               String
                     .format(".startSsoAuthInExecutor: SSO parameters renew will start with %s seconds dealy",
                           TimeUnit.MILLISECONDS
                                 .toSeconds(delay)));
         s_executorService.schedule(command, delay, TimeUnit.MILLISECONDS);
      } else {
         s_executorService.submit(command);
      }
   }

   /**
    * Unregister passed weak SSO listener from SSO listeners.
    */
   public static void unregisterListener(final SSOTypeForWebApps sSOTypeForWebApps, final ISsoParametersListener listener) {
      // Removes this listener's reference, then purges every reference whose listener was
      // collected.
      final List<WeakReference<ISsoParametersListener>> listeners = getSSOListeners(sSOTypeForWebApps);
      final WeakReference<ISsoParametersListener> ref = findWeakListener(listeners, listener);
      if (ref != null) {
         listeners.remove(ref);
      }
      removeNullWeakListener(listeners);
   }
   
   /*
    * Remove from listeners collection null references.
    */
   public static void removeNullWeakListener(final List<WeakReference<ISsoParametersListener>> listeners) {
      // removeAll works by WeakReference equality, which is identity, so only the cleared
      // references found here are removed.
      final List<WeakReference<ISsoParametersListener>> filteredListeners =
            BaseUIUtil.filterList(listeners, (ICriteria<WeakReference<ISsoParametersListener>>) item -> {
               return item.get() == null;
            });
      if (S.isNotNull(filteredListeners)) {
         listeners.removeAll(filteredListeners);
         s_logger.log(String.format(".removeWeakListener qty=%s", filteredListeners.size()));
      }
   }

   public static synchronized SsoRequestDataHolder getOrCreateDataHolder(final SSOTypeForWebApps ssoTypeForWebApps) {
      // The holder and its response listener are created once per type and reused after that; the
      // request runs without an hourglass, over SOCKET access, as single-step auth.
      s_requestDataHolderMap.computeIfAbsent(ssoTypeForWebApps, v -> new SsoRequestDataHolder(ssoTypeForWebApps.ssoAction(), new ISsoResponseListener() {
         @Override
         public void onParamsReceived(final SsoRequestDataHolder requestDataHolder, final Properties response) {
            // Responses without a session token pass null, which later turns off the
            // token-mismatch check for that data.
            onParamsReceived(requestDataHolder, response, null);
         }

         @Override
         public void onParamsReceived(final SsoRequestDataHolder requestDataHolder, final Properties response, final XYZSessionToken sessionToken) {
            // On an error response the slot is reset to no data, so the next request starts a new
            // fetch; listeners get ErrorCode.COMMON.
            if (response.containsKey("ERROR")) {
               final String errorMessage = response.getProperty("ERROR");

               BaseTwsPlatform.invokeInUIThread(new Runnable() {
                  @Override
                  public void run() {
                     resetSsoParams(ssoTypeForWebApps);
                     for (WeakReference<ISsoParametersListener> listenerRef : getSSOListeners(ssoTypeForWebApps)) {
                        final ISsoParametersListener listener = listenerRef.get();
                        if (listener != null) {
                           listener.onSsoError(errorMessage, ISsoParametersListener.ErrorCode.COMMON);
                        }
                     }
                  }
               });
            } else {
               // Back-off is cleared on any non-error response, before its contents are checked.
               resetDelayForSsoParametresRenew(ssoTypeForWebApps);

               final SsoResponseParamsHolder ssoResponseParameters = SsoResponseParamsHolder.create(response, sessionToken);

               final boolean ssoParametersValid = ssoResponseParameters.isValid();
               // An invalid response is always logged in full; a valid one only in daily or dev
               // builds, or when logAuthSecrets is on.
               final Object msgSuffix = !ssoParametersValid ? "=" + response : ((BaseDeviceInfo.instance().isDailyOrDevBuild() || AuthenticationHandler.logAuthSecrets()) ? response : " are valid");
               s_logger.log(String.format(".SsoRequestDataHolder.onParamsReceived: received ssoParams%s", msgSuffix));

               BaseTwsPlatform.invokeInUIThread(() -> {
                  // Invalid data is not cached, so the next requestOrGetSsoParams call asks the
                  // server again; valid data is stamped with its receive time for the expiry
                  // check.
                  getSSOParamsRef(ssoTypeForWebApps).set(ssoParametersValid ? new PairSSOResponseToTime(ssoResponseParameters, System.currentTimeMillis())  : NO_DATA_PLACE_HOLDER);

                  for (WeakReference<ISsoParametersListener> listenerRef : getSSOListeners(ssoTypeForWebApps)) {
                     final ISsoParametersListener listener = listenerRef.get();
                     if (listener != null) {
                        // Listeners receive the holder even when isValid is false.
                        listener.onSsoParams(ssoResponseParameters);
                     } else {
                        // Cleared references are only logged here; they stay in the list until
                        // removeNullWeakListener runs.
                        s_logger.err(".SsoRequestDataHolder.onParamsReceived listenerRef has been removed by GC!!!");
                     }
                  }
               });
            }
         }
      }).showHourGlass(false).accessType("SOCKET").ssoTypeForWebApps(ssoTypeForWebApps).singleStepAuth(true));

      // The URL is reassigned on every call, not just at creation, so it follows the current
      // descriptor or login base URL.
      final SsoRequestDataHolder holder = s_requestDataHolderMap.get(ssoTypeForWebApps);
      final String ssoBaseUrl = BaseClient.instance().ssoBaseUrl();

      final RestWebAppDescriptor damSsoServerWebApp = RestWebAppDescriptor.byType(RestWebAppType.DAM_SSO);
      // The DAM_SSO web app's base URL is preferred; otherwise the URL from the login message is
      // used and an error is logged each time.
      if (damSsoServerWebApp != null) {
         holder.ssoURL(damSsoServerWebApp.restWebAppDataHolder().baseUrl());
      } else {
         holder.ssoURL(ssoBaseUrl);
         s_logger.err(
               ".getOrCreateDataHolder: SSO URL was not received at logon in columns.json or via links request. Used URL which was received in login message: " +
                     ssoBaseUrl);
      }
      return holder;
   }

   /**
    * Pair should be always used during reading data, thus ASSO data & timestamp of when SSO data where received is available later.
    */
   public static class PairSSOResponseToTime extends PairData <SsoResponseParamsHolder, Long> {

      /**
       * @param first - security data.
       * @param second - timestamp when Asso server response was received.
       */
      public PairSSOResponseToTime(final SsoResponseParamsHolder first, final Long second) {
         // The null checks run after super because the superclass constructor call must come
         // first.
         super(first, second);
         if (first == null) {
            throw new IllegalArgumentException("First argument should not be null");
         }
         if (second == null) {
            throw new IllegalArgumentException("Second argument should not be null");
         }
      }

      public SsoResponseParamsHolder paramsHolder() {
         return m_valOne;
      }

      public Long timestamp() {
         return m_valTwo;
      }
   }

   /*
    * Web app types which get their parameters via SSO.
    */
   public enum SSOTypeForWebApps {
      /**
       * Each constant reports a test flag through simulateInvalidate.
       */
      REUTERS2 {
         @Override
         public SsoAction ssoAction() {
            return SsoAction.WEB_APP_ACTION;
         }

         @Override
         public boolean simulateInvalidate() {
            // getAndSet(false) returns true once after the flag is raised and then clears it, so
            // each raise takes effect for one call.
            return s_simulateR2SsoInvalidate.getAndSet(false);
         }

         @Override
         public String codeName() {
            return "REUTERS2";
         }
      },
      CQE {
         @Override
         public SsoAction ssoAction() {
            return SsoAction.CQE_LOGIN_ACTION;
         }

         @Override
         public boolean simulateInvalidate() {
            return s_simulateR2CQEInvalidate.getAndSet(false);
         }

         @Override
         public String codeName() {
            return "CQE";
         }
      };

      /**
       * Static flags shared by all threads; REUTERS2 reads the first and CQE the second.
       */
      public static final AtomicBoolean s_simulateR2SsoInvalidate = new AtomicBoolean(false);
      public static final AtomicBoolean s_simulateR2CQEInvalidate = new AtomicBoolean(false);

      public abstract SsoAction ssoAction();
      public abstract String codeName(); 
      public abstract boolean simulateInvalidate();

      /**
       * True when the action does not allow read-only access; in requestOrGetSsoParams this sends
       * the call through full auth.
       */
      public boolean needRWAccess() {
         return !ssoAction().allowRoAccess();
      }

      /**
       * False for demo users; this class does not check it.
       */
      public boolean isAllowed() {
         final boolean allowed = !BaseClient.instance().isDemoUser();
         return allowed;
      }
   }
}
