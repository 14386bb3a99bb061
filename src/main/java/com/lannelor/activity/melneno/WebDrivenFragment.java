/*
 * Hosts a web app in a WebView inside a fragment. On creation it builds a Gen2BaseWebAppProcessor
 * once, and that processor sets up the WebView, loads URLs and relays messages. The view is
 * inflated once and cached, and a subscription tied to an account and theme holds the connection
 * state. Back presses and nav-menu clicks go through a BackPressAction that depends on whether the
 * page has loaded; asking the web app to handle back arms a three-second timeout that closes the
 * container if no callback arrives. A local broadcast receiver, registered while the view is
 * created and removed in onDetach, sends reconnect and re-inflate broadcasts to the
 * BroadcastAction handlers.
 */
package com.lannelor.activity.melneno;

import account.Account;
import account.AllocationDataHolder;
import account.IAccountListener;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BaseBundle;
import android.os.Bundle;
import android.os.Handler;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.lannelor.activity.base.BackPressAction;
import com.lannelor.activity.base.BaseActivity;
import com.lannelor.activity.base.BaseFragment;
import com.lannelor.activity.base.ITwsToolbarAccessor;
import com.lannelor.activity.main.RootContainerActivity;
import com.lannelor.activity.navmenu.NavigationBase;
import com.lannelor.activity.melneno.restapiwebapp.Gen2BaseWebAppProcessor;
import com.lannelor.handydsa.R;
import com.lannelor.shared.activity.base.BaseSubscription;
import com.lannelor.shared.app.ADeviceInfo;
import com.lannelor.shared.i18n.L;
import com.lannelor.shared.ui.TwsBottomSheetDialogFragment;
import com.lannelor.shared.util.BaseUIUtil;
import com.lannelor.shared.util.TwsThemeUtils;
import com.lannelor.shared.util.WebHtmlUtil;
import com.connection.util.BaseUtils;

import control.AllowedFeatures;
import control.Control;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kotlin.Unit;

import org.json.JSONException;

import utils.Optional;
import utils.S;
import utils.TwsLocalBroadcastObserver;

import melneno.WebAppType;
import melneno.WebDrivenUrlHolder;

public abstract class WebDrivenFragment<T extends WebDrivenSubscription>
  extends BaseFragment<T>
  implements IWebDrivenContextProvider, RootContainerActivity.IRootContainerFragment, IAccountListener
{
  /**
   * True only when ADeviceInfo reports a daily or dev build; it is fixed once, when the class
   * loads.
   */
  @SuppressWarnings("ConstantConditions")
  public static final boolean  DEBUG_WEB_APPS = ADeviceInfo.isDailyOrDev();

  /**
   * Length of the scroll-to-top animation in scrollToTopInternal.
   */
  private static final long SCROLL_UP_DURATION_MILLIS    = 800;
  /**
   * Created with the fragment and bound to the creating thread's looper; it posts and cancels the
   * back-press timeout runnable.
   */
  protected final Handler m_handler = new Handler();
  /**
   * Built on the first sendBackPressToWebApp call and reused afterwards, so removeCallbacks on
   * this same instance cancels any pending timeout.
   */
  protected Runnable m_closeWebAppContainerAction;
  private   WebView        m_webView;
  private   ViewGroup      m_contentView;
  private   View loadingSign;
  private   TextView loadingText;
  private   ProgressBar    loadingProgressBar;
  /**
   * Theme id recorded when the view is inflated and after each detected change; onResumeGuarded
   * compares it with the current theme.
   */
  private   int            m_lastSetTheme;
  /**
   * Created in onCreateGuarded and destroyed in onDestroy but never cleared, so most callers check
   * it for null and log a warning instead of throwing.
   */
  private   Gen2BaseWebAppProcessor m_webAppProcessor;
  /**
   * Non-null exactly while registered with LocalBroadcastManager; the null check in
   * onCreateViewGuarded keeps registration to one.
   */
  private   BroadcastReceiver       m_commonBroadcastReceiver;


  /**
   * Overridable hook for nav-menu handling; the default uses the common rule below.
   */
  public boolean closeOnNavMenuClick()
  {
    return closeOnNavMenuClickCommonImpl();
  }

  /**
   * Lets the nav menu close the screen whenever there is no WebView or the page has not loaded
   * yet. Once loaded, it closes only if the current back action forces the screen to stay open.
   */
  public final boolean closeOnNavMenuClickCommonImpl()
  {
    if (webView() == null)
    {
      return true;
    }
    if (!pageLoaded())
    {
      return true;
    }

    Optional backPressAction = backPressAction();
    return backPressAction.isPresent() && ((BackPressAction) backPressAction.get()).forceKeepScreenOpen();
  }
  /**
   * Returns a tri-state value. When closing is allowed it returns true unless this fragment is the
   * navigation root. Otherwise it runs the back-press logic and returns null if that consumed the
   * press, or false if it did not.
   */
  @Override
  public Boolean onNavMenuClick(View v)
  {
    if (closeOnNavMenuClick())
    {
      return !isNavigationRoot();
    }
    return processBackPress() ? null : false;
  }

  @Override
  public boolean onBackPressed()
  {
    return processBackPress();
  }

  /**
   * Returns true when the press is consumed. Without a WebView nothing is consumed. For native
   * back with history, a successful goBack consumes the press; if there is no history,
   * forceKeepScreenOpen decides. Native back without history returns false, so the host handles
   * it. A sendBackMsg action hands the press to the web app, and any other action falls back to
   * forceKeepScreenOpen.
   */
  public boolean processBackPress()
  {
    Optional backPressAction = backPressAction();
    WebView webView          = webView();
    if (webView == null || !backPressAction.isPresent())
    {
      return false;
    }
    BackPressAction action = (BackPressAction) backPressAction.get();
    if (action.processNativeBackPress())
    {
      if (action.useHistoryForBackNavigation())
      {
        if (historyGoBackImpl(webView))
        {
          return true;
        }
        // can't go back
        return action.forceKeepScreenOpen();
      }
      return false;
    }
    else if (action.sendBackMsg())
    {
      return sendBackPressToWebApp();
    }

    return action.forceKeepScreenOpen();
  }


  /**
   * Navigates the WebView back one entry; false means there was no history to go back through.
   */
  public boolean historyGoBackImpl(WebView webView)
  {
    if (webView.canGoBack())
    {
      webView.goBack();
      return true;
    }
    return false;
  }

  /**
   * Always reports the press as consumed when a subscription exists. It first cancels a pending
   * timeout, so each press restarts the window. It then arms the 3 s timeout (3 * 1000 = 3000 ms)
   * only for a null or NORMAL reply. The reused runnable keeps the subscription and wait time
   * captured when it was first built.
   */
  public boolean sendBackPressToWebApp()
  {
    WebDrivenSubscription subscription = (WebDrivenSubscription) getSubscription();
    if (subscription != null)
    {
      long waitSecs = 3;
      if (m_closeWebAppContainerAction != null)
      {
        m_handler.removeCallbacks(m_closeWebAppContainerAction);
      }
      else
      {
        m_closeWebAppContainerAction = closeWebAppContainerAction((T) subscription, waitSecs);
      }
      BackPressMessage result = subscription.sendBackPressToWebApp();
      if (result == null || result.type() == BackPressMessage.Type.NORMAL)
      {
        // close the container if the web app doesn't answer in time
        m_handler.postDelayed(m_closeWebAppContainerAction, waitSecs * 1000);
      }
      return true;
    }
    return false;
  }

  /**
   * A BaseActivity decides through openInRoot; any other host, or no activity at all (instanceof
   * fails on null), counts as root.
   */
  @Override
  public boolean isNavigationRoot()
  {
    Activity activity = getActivityEarly();
    if (activity instanceof BaseActivity)
    {
      return ((BaseActivity) activity).openInRoot();
    }
    return true;
  }

  /**
   * Runs after the timeout and does nothing if the web app has answered meanwhile. Otherwise it
   * closes the container by type: an ACTIVITY host finishes through its own hook, or with
   * RESULT_OK when not root, or through the nav-root back path when root. A BOTTOM_SHEET host is
   * dismissed through WebDrivenBottomSheet. The error toast is shown whenever an activity is
   * attached, whichever branch ran.
   */
  private Runnable closeWebAppContainerAction(T subscription, long waitSecs)
  {
    return () ->
    {
      if (subscription.gotCallBackFromWebApp())
      {
        return;
      }
      logger().err(String.format(".sendBackPressToWebApp: WebApp didn't respond during %s sec, closing", waitSecs));
      Activity activity = getActivity();
      Fragment fragment = getFragment();
      WebAppContainerType webAppContainerType = webAppContainerType();
      if (webAppContainerType == WebAppContainerType.ACTIVITY)
      {
        if (activity instanceof WebDrivenFragmentActivity)
        {
          ((WebDrivenFragmentActivity) activity).finishWebAppActivity();
        }
        else if (activity instanceof BaseActivity)
        {
          if (!isNavigationRoot())
          {
            activity.setResult(Activity.RESULT_OK, new Intent());
            activity.finish();
          }
          else
          {
            NavigationBase.processNavRootActivityBackPress(activity, ((BaseActivity) activity).navigationDrawer());
          }
        }
      }
      else if (webAppContainerType == WebAppContainerType.BOTTOM_SHEET)
      {
        if (fragment instanceof WebDrivenBottomSheet)
        {
          ((WebDrivenBottomSheet)fragment).dismissWebAppBottomSheet();
        }
      }
      if (activity != null)
      {
        Toast.makeText(activity, L.getString(R.string.ERROR), Toast.LENGTH_SHORT).show();
      }
    };
  }


  /**
   * Uses native back until the page has loaded, so back still works while the web app is loading;
   * after that a subclass may override the action.
   */
  public Optional backPressAction()
  {
    if (pageLoaded())
    {
      return Optional.of(backPressActionForLoadedWebApp());
    }
    else
    {
      return Optional.of(BackPressAction.NATIVE_BACK);
    }
  }

  /**
   * Default for loaded pages: hand the back press to the web app, which triggers the timeout flow
   * in processBackPress.
   */
  public BackPressAction backPressActionForLoadedWebApp()
  {
    return BackPressAction.SEND_ACTION_TO_WEB_APP;
  }

  /**
   * Chooses how the back-press timeout closes the web app when it gives no answer.
   */
  public enum WebAppContainerType
  {
    ACTIVITY,
    BOTTOM_SHEET,
    ;
  }

  /**
   * Default is ACTIVITY; bottom-sheet hosts override it so the timeout dismisses the sheet
   * instead.
   */
  public WebAppContainerType webAppContainerType()
  {
    return WebAppContainerType.ACTIVITY;
  }

  /**
   * Implemented by the fragment returned from getFragment() when the web app lives in a bottom
   * sheet; the timeout runnable calls it.
   */
  public interface WebDrivenBottomSheet
  {
    void dismissWebAppBottomSheet();
  }

  /**
   * Unlike the other accessors this one throws when called before onCreateGuarded has created the
   * processor.
   */
  @Override
  public Gen2BaseWebAppProcessor webAppProcessor()
  {
    if (m_webAppProcessor == null)
    {
      throw new IllegalStateException("WebDrivenFragment#webAppProcessor() m_webAppProcessor is null!");
    }
    return m_webAppProcessor;
  }

  public ITwsToolbarAccessor twsToolbarAccessor()
  {
    return accessor();
  }

  /**
   * @return {@code true} if the web app processor reports the WebDriven page as loaded
   */
  @Override
  public boolean pageLoaded()
  {
    // Also false before the processor exists.
    return m_webAppProcessor != null && m_webAppProcessor.pageLoaded();
  }

  /**
   * A callback method that shall notify implementers about theme changing.
   */
  public void onThemeChange()
  {
    // For subscribed iServer web apps, clears the subscribed flag; onResumeGuarded calls this
    // before super.onResumeGuarded runs.
    if (subscription().subscribed() && webappType().iServerInteraction())
    {
      subscription().setSubscribed(false);
    }
  }

  @Override
  public View contentView()
  {
    return m_contentView;
  }

  @Override
  public View loadingSign()
  {
    return loadingSign;
  }

  @Override
  public TextView loadingText()
  {
    return loadingText;
  }

  @Override
  public ProgressBar loadingProgressBar()
  {
    return loadingProgressBar;
  }
  /**
   * Creates the processor on the first call only. When the fragment instance is created again with
   * its field kept, the existing processor is pointed back at this fragment as its context
   * provider.
   */
  @Override
  public void onCreateGuarded(final Bundle savedInstanceState) throws JSONException
  {
    if (m_webAppProcessor == null)
    {
      m_webAppProcessor = createWebDrivenWebAppProcessor();
    }
    else
    {
      m_webAppProcessor.contextProvider(this);
    }
  }

  /**
   * Inflates only while m_contentView is null, so later calls return the same view and WebView;
   * CONTINUE_WITH_CURRENT_WEBVIEW_ACTION clears the field to force a fresh inflation. The
   * broadcast and scroll-up setup below runs on every call.
   */
  @Override
  public View onCreateViewGuarded(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
  {
    if (m_contentView == null)
    {
      // pair.first says whether the layout holds a WebView, read with false as the fallback;
      // pair.second is the root view.
      Pair<Boolean, View> pair = WebHtmlUtil.inflateWebView(inflater, getWebDrivenLayout());
      boolean                  hasWebView  = S.safeUnbox(pair.first, false);
      m_contentView = (ViewGroup) pair.second;
      // Obtained here so the restored-state check below has a subscription to update.
      T subscription = getOrCreateSubscription();
      m_lastSetTheme = TwsThemeUtils.getApplicationThemeId(requireContext());
      if (hasWebView)
      {
        WebView webView = this.m_webView = m_contentView.findViewById(R.id.tws_web_view);
        // Focusability is changed only when a subclass turns it off; otherwise the inflated
        // setting stays.
        if (!focusable())
        {
          webView.setFocusable(focusable());
        }
        loadingSign = m_contentView.findViewById(R.id.loading_sign);
        loadingText = m_contentView.findViewById(R.id.loading_text);
        loadingProgressBar = m_contentView.findViewById(R.id.loading_progress);

        // Without a processor the WebView stays unconfigured; only a warning is logged.
        if (m_webAppProcessor != null)
        {
          m_webAppProcessor.setupWebView(webView);
        }
        else
        {
          logger().warning(".onCreateViewGuarded can not setup WebView, m_webAppProcessor is null");
        }
        // Subclass hook; renewWebView calls it too after replacing the WebView.
        onWebViewInstanceUpdated(webView);
        // On restore, a subscribed iServer web app is marked unsubscribed.
        if (savedInstanceState != null)
        {
          if (subscription.subscribed() && webappType().iServerInteraction())
          {
            // restored state: force a new subscription for iServer web apps
            subscription.setSubscribed(false);
          }
        }
      }
    }

    Context context = getContext();
    if (context != null)
    {
      // The filter holds the code name of every BroadcastAction constant.
      List<String> filterActions = BroadcastAction.codeNames();
      if (!filterActions.isEmpty())
      {
        IntentFilter intentFilter = new IntentFilter();
        filterActions.forEach(intentFilter::addAction);
        // Skipped when already registered, so re-inflation through the CONTINUE action does not
        // add a second receiver.
        if (m_commonBroadcastReceiver == null)
        {
          m_commonBroadcastReceiver = new BroadcastReceiver()
          {
            @Override
            public void onReceive(Context context, Intent intent)
            {
              String          action = intent.getAction();
              BroadcastAction byCodeName;
              if ((byCodeName = BroadcastAction.byCodeName(action)) != null)
              {
                // The handler receives the inflater, container and saved state captured from the
                // call that created the receiver, so a later re-inflation reuses them.
                byCodeName.process(WebDrivenFragment.this, inflater, container, savedInstanceState);
              }
              else
              {
                // Cannot trigger for the actions in this filter, since the filter and byCodeName
                // both use the same code names.
                logger().err(".commonBroadcastReceiver unknown action received: " + action);
              }
            }
          };
          // Registered once, with the receiver. The single unregister happens in onDetach, which
          // also clears the field.
          LocalBroadcastManager.getInstance(context).registerReceiver(m_commonBroadcastReceiver, intentFilter);
        }
      }
      else
      {
        logger().warning(".onCreateViewGuarded broadcast listener was not registered. No actions for Intent filter found");
      }
    }
    else
    {
      logger().err(".onCreateViewGuarded broadcast listener was not registered. Context empty");
    }

    // Tied to the view lifecycle; a SCROLL_UP broadcast scrolls the WebView to the top. A new
    // observer is added on each call.
    getViewLifecycleOwner().getLifecycle().addObserver(new TwsLocalBroadcastObserver(
      Collections.singletonList("com.lannelor.SCROLL_UP_ACTION"), (context1, intent) ->
      {
        scrollToTop();
        return Unit.INSTANCE;
      }));

    // The cached view is returned even when no inflation happened.
    return m_contentView;
  }

  /**
   * When account change is supported, a different account unsubscribes unless the
   * "account.app.change" argument is false. A missing key defaults to true, so it does
   * unsubscribe. The account is then always stored. The theme check also runs before
   * super.onResumeGuarded, so the subscription's state is adjusted before the base class resumes.
   */
  @Override
  public void onResumeGuarded()
  {
    T       subscription = subscription();
    Account account = initialAccount();
    if (supportsAccountChange())
    {
      Account subscriptionAccount = subscription.account();
      BaseBundle    webAppConfig         = getArguments();
      if (!BaseUtils.equals(subscriptionAccount, account) && webAppConfig != null && webAppConfig.getBoolean("account.app.change", true))
      {
        subscription.setSubscribed(false);
      }
      subscription.account(account);
    }
    if (m_lastSetTheme != TwsThemeUtils.getApplicationThemeId(requireContext()))
    {
      onThemeChange();
      m_lastSetTheme = TwsThemeUtils.getApplicationThemeId(requireContext());
    }
    super.onResumeGuarded();
    startLoadingAnimation();
  }

  /**
   * Needs a WebView; with none, nothing happens and nothing is logged.
   */
  private void startLoadingAnimation()
  {
    if (webView() != null)
    {
      if (m_webAppProcessor != null)
      {
        m_webAppProcessor.startLoadingAnimation();
      }
      else
      {
        logger().warning(".startLoadingAnimation can't start  animation. Context missed");
      }
    }
  }

  /**
   * With no context, the receiver stays registered and the field keeps its value.
   */
  @Override
  public void onDetach()
  {
    Context context = getContext();
    if (context != null)
    {
      if (m_commonBroadcastReceiver != null)
      {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(m_commonBroadcastReceiver);
        m_commonBroadcastReceiver = null;
      }
    }
    else
    {
      logger().err(".onDetach can't unregister broadcast listeners. Context missed");
    }
    super.onDetach();
  }

  /**
   * Factory hook, called only once per fragment instance from onCreateGuarded.
   */
  public Gen2BaseWebAppProcessor createWebDrivenWebAppProcessor()
  {
    return Gen2BaseWebAppProcessor.createProcessor(this);
  }

  /**
   * A custom layout that holds a WebView must use the ids tws_web_view, loading_sign, loading_text
   * and loading_progress, which onCreateViewGuarded looks up.
   */
  public int getWebDrivenLayout()
  {
    return R.layout.web_driven_layout_webview_match_parent;
  }

  /**
   * The allocation id from the arguments wins only before the subscription is subscribed, and only
   * if it resolves to an account that is not null or a hint. Once subscribed, the current account
   * from Control is always used.
   */
  public Account initialAccount()
  {
    BaseBundle webAppConfig = getArguments();
    Account    providedAccount    = null;
    if (webAppConfig != null)
    {
      String stringAllocation = webAppConfig.getString("account.selected.allocation");
      providedAccount = AllocationDataHolder.findAccountByAllocId(stringAllocation);
    }
    BaseSubscription subscription = subscription();
    if (!Account.isNullOrHint(providedAccount) && subscription != null && !subscription.subscribed())
    {
      return providedAccount;
    }
    else{
      return Control.instance().account();
    }
  }

  /**
   * The default false turns off account syncing in both onResumeGuarded and accountSelected.
   */
  public boolean supportsAccountChange()
  {
    return false;
  }

  /**
   * Ignored unless account change is supported and getActivityIfSafe returns an activity; it then
   * stores the account and resubscribes at once.
   */
  @Override
  public void accountSelected(Account account)
  {
    if (supportsAccountChange() && getActivityIfSafe() != null)
    {
      WebDrivenSubscription subscription = (WebDrivenSubscription) getOrCreateSubscription();
      subscription.account(account);
      subscription.resubscribe();
    }
  }

  /**
   * Creates the subscription if needed before the handshake.
   */
  @Override
  public void sendHandshakeIfNeeded()
  {
    ((WebDrivenSubscription)getOrCreateSubscription()).doHandshake();
  }

  /**
   * @return {@code true} if page is visible
   */
  public boolean visible()
  {
    return states().visible();
  }

  /**
   * False only when the WebView is MATCH_PARENT and the parent is not a
   * TwsBottomSheetDialogFragment. Example: WRAP_CONTENT gives true, and MATCH_PARENT inside that
   * bottom sheet gives true. Without a WebView the interface default applies.
   */
  @Override
  public boolean supportsWebappHeightInstruction()
  {
    View webView = m_webView;
    if (webView != null)
    {
      ViewGroup.LayoutParams layoutParams = webView.getLayoutParams();
      boolean      matchParent  = layoutParams.height == ViewGroup.LayoutParams.MATCH_PARENT;
      matchParent = matchParent && getParentFragment() instanceof TwsBottomSheetDialogFragment;
      return layoutParams.height != ViewGroup.LayoutParams.MATCH_PARENT || matchParent;
    }
    return IWebDrivenContextProvider.super.supportsWebappHeightInstruction();
  }

  @Override
  public void onDestroy()
  {
    // The field is not cleared afterwards, so webAppProcessor() would return the destroyed
    // processor.
    if (m_webAppProcessor != null)
    {
      m_webAppProcessor.destroy();
    }
    super.onDestroy();
  }

  /**
   * Calls webAppProcessor(), which throws if no processor exists. A grant restarts the download; a
   * denial finishes the activity only when there is no content yet.
   */
  @Override
  public void storagePermissionsChanged(boolean permitted)
  {
    super.storagePermissionsChanged(permitted);
    Gen2BaseWebAppProcessor webAppProcessor = webAppProcessor();
    if (permitted)
    {
      webAppProcessor.restartDownload();
    }
    else if (contentIsEmpty())
    {
      Activity activity = getActivity();
      if (activity != null)
      {
        activity.finish();
      }
    }
  }

  @Override
  public String getTitle()
  {
    return "";
  }

  @Override
  public Activity activity()
  {
    return getActivity();
  }

  /**
   * Returns null when no WebView was ever inflated. Otherwise the replacement from WebHtmlUtil is
   * stored even if null, and a non-null one is configured and announced like a freshly inflated
   * one.
   */
  @Override
  public WebView renewWebView()
  {
    if (m_webView == null)
    {
      return null;
    }
    WebView webView = WebHtmlUtil.renewWebView(m_contentView);
    m_webView = webView;
    if (webView != null)
    {
      if (m_webAppProcessor != null)
      {
        m_webAppProcessor.setupWebView(webView);
      }
      else
      {
        logger().warning(".renewWebView can not setup webView, m_webAppProcessor is null");
      }
      onWebViewInstanceUpdated(webView);
    }
    return webView;
  }

  @Override
  public abstract WebAppType webappType();

  @Override
  public T subscription()
  {
    return getOrCreateSubscription();
  }

  /**
   * With the debug URL flag on, an editable dialog shows the URL on the UI thread. Loading happens
   * on dismiss, which follows both OK (edited, trimmed URL) and cancel (original URL). With no
   * activity, this path loads nothing.
   */
  @Override
  public void loadWebViewData(WebDrivenUrlHolder message)
  {
    if (AllowedFeatures.s_debugWebAppURL.get())
    {
      runOnUiThread(() ->
      {
        FragmentActivity currentActivity = getActivityIfSafe();
        if (currentActivity != null)
        {
          final EditText input = new EditText(currentActivity);
          input.setText(message.url());
          new AlertDialog.Builder(currentActivity).setView(input).setTitle("WebApp URL").setMessage("This URL will be loaded into WebView").setPositiveButton("OK", (dialog, id) ->
          {
            String editTxt = input.getText().toString().trim();
            message.url(editTxt);
          }).setOnDismissListener(dialog -> loadWebViewDataInt(message)).create().show();
        }
      });
    }
    else
    {
      loadWebViewDataInt(message);
    }
  }

  /**
   * Drops the request with a warning when there is no processor.
   */
  private void loadWebViewDataInt(WebDrivenUrlHolder message)
  {
    if (m_webAppProcessor != null)
    {
      m_webAppProcessor.loadWebViewData(message);
    }
    else
    {
      logger().warning(".loadWebViewDataInt try to load url with no WEB view loaded. Message: " + message);
    }
  }

  /**
   * Messages sent without a processor are dropped, with only a warning logged.
   */
  @Override
  public void sendToWebApp(String message)
  {
    if (m_webAppProcessor != null)
    {
      m_webAppProcessor.sendToWebApp(message);
    }
    else
    {
      logger().warning(".sendToWebApp try to send message with no WEB view loaded. Message: " + message);
    }
  }

  /**
   * Same drop-with-warning rule as sendToWebApp.
   */
  @Override
  public void sendHttpResponseToWebApp(String respString)
  {
    if (m_webAppProcessor != null)
    {
      m_webAppProcessor.sendHttpResponseToWebApp(respString);
    }
    else
    {
      logger().warning(".sendHttpResponseToWebApp try to send HTTP response with no WEB view loaded. Message: " + respString);
    }
  }

  @Override
  public Dialog onCreateDialog(int id, Bundle args, final Activity activity)
  {
    // Dialog id 128 comes from the subscription's prompt; removeDialog on dismiss makes the next
    // showDialog build it again instead of reusing the cached one.
    if (id == 128)
    {
      Dialog dialog = ((WebDrivenSubscription) getSubscription()).promptDialog();
      if (dialog == null)
      {
        return null;
      }
      dialog.setOnDismissListener(dialog1 -> activity.removeDialog(128));
      return dialog;
    }
    return super.onCreateDialog(id, args, activity);
  }

  @Override
  public WebView webView()
  {
    return m_webView;
  }

  /**
   * No-op hook, called each time a WebView is inflated or renewed.
   */
  public void onWebViewInstanceUpdated(final WebView webView)
  {

  }

  /**
   * Only the error code is kept in the subscription; the url is not used here.
   */
  @Override
  public void onWebappReady(String url, Integer errorCode)
  {
    WebDrivenSubscription subscription = (WebDrivenSubscription) getSubscription();
    if (subscription != null)
    {
      subscription.httpLoadingErrorCode(errorCode);
    }
  }

  /**
   * Returning false makes the WebView non-focusable when it is inflated.
   */
  public boolean focusable()
  {
    return true;
  }

  /**
   * No-op hook for configure-menu state changes.
   */
  public void onConfigureMenu(WebappConfigureMenuState state)
  {

  }

  /**
   * No-op hook for new intents delivered to the host.
   */
  public void onNewIntent(final Intent intent)
  {
  }

  /**
   * No-op layout-change hook.
   */
  public void onLayoutChanged(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom)
  {
  }

  @Override
  public boolean isWebViewZoomAllowed()
  {
    return false;
  }

  /**
   * @return true if this WebDrivenFragment support privacy and
   * false in other way.
   */
  public boolean privacyModeSupport()
  {
    return false;
  }

  /**
   * Web apps with a config page hide global search while the configure menu is open; others keep
   * the base result.
   */
  @Override
  public boolean allowGlobalSearch()
  {
    boolean global = super.allowGlobalSearch();

    if (webAppHasConfigPage())
    {
      global = (global && !subscription().configureMenuModel().isOpen());
    }

    return global;
  }

  /**
   * Should return {@code true} if current WebApp has the configuration page
   *
   * @return {@code true} if current WebApp has the configuration page
   */
  public boolean webAppHasConfigPage()
  {
    return false;
  }

  /**
   * Same rule as allowGlobalSearch, applied to toolbar notifications.
   */
  @Override
  public boolean allowNotificationsOnToolbar()
  {
    boolean allow = super.allowNotificationsOnToolbar();
    if (webAppHasConfigPage())
    {
      allow = (allow && !subscription().configureMenuModel().isOpen());
    }
    return allow;
  }

  /**
   * Same rule, applied to the three-dot menu.
   */
  @Override
  public boolean allowThreeDotMenu()
  {
    boolean allow = super.allowThreeDotMenu();
    if (webAppHasConfigPage())
    {
      allow = (allow && !subscription().configureMenuModel().isOpen());
    }
    return allow;
  }

  /**
   * Requires the interface default, privacy support and, for config-page web apps, a closed
   * configure menu.
   */
  @Override
  public boolean isPrivacyModeToggleEnabled()
  {
    boolean isEnabled = RootContainerActivity.IRootContainerFragment.super.isPrivacyModeToggleEnabled();
    isEnabled = isEnabled && privacyModeSupport();

    if (webAppHasConfigPage())
    {
      isEnabled = (isEnabled && !subscription().configureMenuModel().isOpen());
    }

    return isEnabled;
  }

  /**
   * Combines the base setting with this fragment's privacy support.
   */
  @Override
  public boolean accountChooserRespectPrivacyMode()
  {
    return super.accountChooserRespectPrivacyMode() && privacyModeSupport();
  }

  /**
   * Scroll WebPage to the top
   */
  public final void scrollToTop()
  {
    // Checked at call time; the posted work checks the WebView again before touching it.
    if (m_webView != null)
    {
      runOnUiThread(() ->
      {
        beforeScrollActions();
        scrollToTopInternal();
      });
    }
  }


  /**
   * Sends synthetic touch events to the WebView so that any pending touch gesture is ended before scrolling.
   */
  private void beforeScrollActions()
  {
    // Sends up, down, up at (-100dp, -100dp), a point outside the view's bounds, so the sequence
    // ends on an up and leaves no gesture active.
    if (m_webView != null)
    {
      m_webView.onTouchEvent(createTouchEvent(MotionEvent.ACTION_UP));
      m_webView.onTouchEvent(createTouchEvent(MotionEvent.ACTION_DOWN));
      m_webView.onTouchEvent(createTouchEvent(MotionEvent.ACTION_UP));
    }
  }

  /**
   * Animates scrollY from its current value to 0 over 800 ms.
   */
  public void scrollToTopInternal()
  {
    View webView = m_webView;
    if (webView != null)
    {
      ObjectAnimator
        .ofInt(webView, "scrollY", webView.getScrollY(), 0)
        .setDuration(SCROLL_UP_DURATION_MILLIS)
        .start();
    }
  }

  private MotionEvent createTouchEvent(final int action)
  {
    // Down time is now and event time 100 ms later; the meta state is 0.
    return MotionEvent.obtain(System.currentTimeMillis(), System.currentTimeMillis() + 100, action,
      BaseUIUtil.convertDpToPx(-100), BaseUIUtil.convertDpToPx(-100), 0);
  }

  /**
   * Maps each local broadcast action string to its handler; codeNames builds the receiver's filter
   * and byCodeName dispatches in onReceive.
   */
  public enum BroadcastAction
  {
    CONTINUE_WITH_CURRENT_WEBVIEW_ACTION("com.lannelor.CONTINUE_WITH_CURRENT_WEBVIEW_ACTION")
    {
      @Override
      public void process(WebDrivenFragment webDrivenFragment, LayoutInflater inflater, ViewGroup container,
        Bundle savedInstanceState)
      {
        // Clearing the content view forces a new inflation. The new view replaces everything in
        // the root view, and the subscription is then marked subscribed without a new handshake.
        // A fragment without a view (e.g. on the back stack) inflates anew when its view is created.
        webDrivenFragment.m_contentView = null;
        if (webDrivenFragment.getView() == null)
        {
          return;
        }
        View   view      = webDrivenFragment.onCreateViewGuarded(inflater, container, savedInstanceState);
        ViewGroup rootView  = webDrivenFragment.rootView();
        if(rootView != null)
        {
          rootView.removeAllViews();
          rootView.addView(view);
        }
        // Re-inflation does not start the loading animation by itself, so it is started here
        // before the subscription is marked subscribed.
        webDrivenFragment.startLoadingAnimation();
        webDrivenFragment.getOrCreateSubscription().setSubscribed(true);
      }
    },
    /**
     * Handles reconnects for web apps with no iServer interaction that do not handle SSO; the
     * iServer action below covers the complementary set.
     */
    CONNECTION_RESTORED_WEBVIEW_ACTION("com.lannelor.CONNECTION_RESTORED_WEBVIEW_ACTION")
    {
      @Override
      public void process(WebDrivenFragment webDrivenFragment, LayoutInflater inflater, ViewGroup container,
        Bundle savedInstanceState)
      {
        webDrivenFragment.logger().debug("Reconnect notification has been caught by: " + webDrivenFragment);
        // This condition is the exact negation of the one in
        // ISERVER_CONNECTION_RESTORED_WEBVIEW_ACTION, so a reconnect reaches each web app through
        // exactly one of the two actions.
        if (!webDrivenFragment.webappType().iServerInteraction() && !webDrivenFragment.handlesSSO())
        {
          sendReconnectMessageToWebapp(webDrivenFragment);
        }
        else
        {
          webDrivenFragment.logger().debug("Reconnect notification was not sent to webapp because notification doesn't match to webapp type: " + webDrivenFragment);
        }

      }
    },
    ISERVER_CONNECTION_RESTORED_WEBVIEW_ACTION("com.lannelor.ISERVER_CONNECTION_RESTORED_WEBVIEW_ACTION")
    {
      @Override
      public void process(WebDrivenFragment webDrivenFragment, LayoutInflater inflater, ViewGroup container,
        Bundle savedInstanceState)
      {
        if(webDrivenFragment.webappType().iServerInteraction() || webDrivenFragment.handlesSSO())
        {
          sendReconnectMessageToWebapp(webDrivenFragment);
        }
        else{
          webDrivenFragment.logger().debug("Reconnect notification was not sent to webapp because notification doesn't match to webapp type: " + webDrivenFragment);
        }
      }
    };

    /**
     * The intent action string that identifies this constant.
     */
    private final String m_codeName;
    BroadcastAction(String codeName){
      m_codeName = codeName;
    }

    public abstract void process(WebDrivenFragment webDrivenFragment, LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState);

    /**
     * Linear search over all constants; it returns null for an unknown or null action, which the
     * receiver logs.
     */
    public static BroadcastAction byCodeName(String codeName){
      for (BroadcastAction action : values()){
        if(BaseUtils.equals(action.m_codeName, codeName)){
          return action;
        }
      }
      return null;
    }
    /**
     * Listed in declaration order; the result is sized to the number of constants.
     */
    public static List<String> codeNames(){
      BroadcastAction[] values = values();
      List<String> result = new ArrayList<>(values.length);
      for (BroadcastAction action : values){
        result.add(action.m_codeName);
      }
      return result;
    }

    /**
     * Sends the reconnect message only when a subscription exists and is subscribed. Otherwise it
     * logs whether the subscription was missing or unsubscribed.
     */
    private static void sendReconnectMessageToWebapp(WebDrivenFragment webDrivenFragment)
    {
      BaseSubscription subscription = webDrivenFragment.getSubscription();
      if(subscription != null && subscription.subscribed()){

        String s = WebHtmlUtil.createReconnectMessage();
        webDrivenFragment.sendToWebApp(s);

        webDrivenFragment.logger().debug("Reconnect notification has been sent to webapp. Fragment: " + webDrivenFragment + " Message: " + s);
      }
      else{
        webDrivenFragment.logger()
          .debug("Reconnect notification was not sent to webapp. Fragment: "
            + webDrivenFragment
            + " due subscription "
                 + (subscription == null
            ? " was not found"
            : subscription.subscribed()? " is subscribed state": " is in unsubscribed state"));
      }
    }
  }

}
