/*
 * Static access point through which shared code reaches app-level services: every accessor
 * forwards to the single ISharedFactory held in s_factoryImpl and returns or performs whatever
 * that implementation does. The implementation must be installed with setFactoryImpl before any
 * accessor runs, because calling a method on a null s_factoryImpl throws NullPointerException.
 * isFactorySet lets callers test for this first. Installing a different implementation later
 * redirects all subsequent calls, while objects already returned stay with their callers.
 */
package com.lannelor.shared.interfaces;

import android.app.Activity;
import android.content.Context;

import androidx.activity.result.ActivityResultLauncher;
import androidx.fragment.app.FragmentManager;

import com.lannelor.activity.base.INavigationDrawer;
import com.lannelor.activity.orders.orderconditions.OrderConditionsFragmentParams;
import com.lannelor.shared.activity.main.IMainProvider;
import com.lannelor.shared.app.BaseTwsPlatform;
import com.lannelor.shared.fyi.INotificationProvider;
import com.lannelor.shared.persistent.IPersistentStorage;
import com.lannelor.shared.tradelaunchpad.ITradeLaunchpadHelper;

import login.UserCredentials;

public abstract class SharedFactory {
  /**
   * Public and non-final, so it can also be assigned directly. It stays null until setFactoryImpl
   * or such an assignment runs, and the accessors do no null check of their own.
   */
  public static ISharedFactory s_factoryImpl;

  public static IClient getClient() {
    return s_factoryImpl.getClient();
  }

  public static ITwsApp getTwsApp() {
    return s_factoryImpl.getTwsApp();
  }

  /** Provides access to the common UI utilities */
  public static IUIUtil getUIUtil() {
    return s_factoryImpl.getUIUtil();
  }

  /** Provides access to the tax optimizer helper module */
  public static ITaxOptimizerHelper getTaxOptimizerHelper() {
    return s_factoryImpl.getTaxOptimizerHelper();
  }

  public static IPortfolioHelper getPortfolioHelper() {
    return s_factoryImpl.getPortfolioHelper();
  }

  public static ICurrencyConverterHelper getCurrencyConverterHelper() {
    return s_factoryImpl.getCurrencyConverterHelper();
  }

  public static ISwapOrderStatusProvider getSwapOrderStatusProvider() {
    return s_factoryImpl.getSwapOrderStatusProvider();
  }

  public static ISubscriptionMgr getSubscriptionMgr() {
    return s_factoryImpl.getSubscriptionMgr();
  }

  public static IPersistentStorage getPersistentStorage() {
    return s_factoryImpl.getPersistentStorage();
  }

  public static IClassProvider getClassProvider() {
    return s_factoryImpl.getClassProvider();
  }

  /**
   * This and lastActivity only pass through the implementation's answer. lastActivity returns a
   * raw Class, so callers get no type parameter to rely on.
   */
  public static Activity topMostActivity() { return s_factoryImpl.topMostActivity(); }

  public static Class lastActivity() { return s_factoryImpl.lastActivity(); }

  /**
   * Returns the provider supplied by the installed implementation.
   */
  public static IMainProvider getMainProvider(Object result) {
    // The argument is handed to the implementation unchanged, and what it selects is decided
    // there.
    return s_factoryImpl.getMainProvider(result);
  }

  public static void showUserMessage(String msg) {
    s_factoryImpl.showUserMessage(msg);
  }

  public static void doPaidLogin(UserCredentials uc) {
    s_factoryImpl.doPaidLogin(uc);
  }

  public static INotificationProvider getNotificationProvider() {
    // Forwards to notificationProvider(), whose name differs from this accessor. getStackCollapser
    // and getNavigationDrawer follow the same pattern.
    return s_factoryImpl.notificationProvider();
  }

  public static IStackCollapser getStackCollapser() {
    return s_factoryImpl.stackCollapser();
  }

  public static INavigationDrawer getNavigationDrawer(Activity carrier) {
    // The carrier activity is passed through unchanged, so the returned drawer depends on which
    // activity the caller supplies.
    return s_factoryImpl.navigationDrawer(carrier);
  }

  public static void initPlatformIfNeeded(BaseTwsPlatform.PlatformContext context) {
    s_factoryImpl.initPlatformIfNeeded(context);
  }

  /** Provides access to the trade launchpad helper module */
  public static ITradeLaunchpadHelper getTradeLaunchpadHelper() {
    return s_factoryImpl.getTradeLaunchpadHelper();
  }

  public static ILensHelper getLensHelper() {
    return s_factoryImpl.getLensHelper();
  }

  public static IFundamentalsHelper getFundamentalsHelper() {
    return s_factoryImpl.getFundamentalsHelper();
  }

  public static IDiscoverHelper getDiscoverHelper() {
    return s_factoryImpl.getDiscoverHelper();
  }

  /**
   * This method and getEventTradingBottomSheetHelper return the same IOpenCdAuxBottomSheetHelper
   * type but come from two separate implementation methods, so they may return different objects.
   */
  public static IOpenCdAuxBottomSheetHelper getUnsupportedBottomSheetHelper() {
    return s_factoryImpl.getUnsupportedBottomSheetHelper();
  }

  public static IOpenCdAuxBottomSheetHelper getEventTradingBottomSheetHelper() {
    return s_factoryImpl.getEventTradingBottomSheetHelper();
  }

  public static IOptionsHelper getOptionsHelper() {
    return s_factoryImpl.getOptionsHelper();
  }

  public static IScannersHelper getScannersHelper() {
    return s_factoryImpl.getScannersHelper();
  }

  public static IOptAnalysisHelper getOptAnalysisHelper() {
    return s_factoryImpl.getOptAnalysisHelper();
  }

  public static IOptExerciseHelper getOptExerciseHelper() {
    return s_factoryImpl.getOptExerciseHelper();
  }

  public static ICQELoginMessageHelper getCQELoginMessageHelper() {
    return s_factoryImpl.getCQELoginMessageHelper();
  }

  public static ITradeWorldwide getTradeWorldwideHelper() {
    return s_factoryImpl.getTradeWorldwideHelper();
  }

  /** Provides access to the ia disclosure helper module */
  public static IIADisclosureHelper getIADisclosureHelper() {
    return s_factoryImpl.getIADisclosureHelper();
  }

  /** Provides access to the ib key helper module */
  public static IIbKeyHelper getIbKeyHelper() { return s_factoryImpl.getIbKeyHelper();}

  /** Provides access to the feedback module */
  public static IUserVoiceHelper getUserVoiceHelper() { return s_factoryImpl.getUserVoiceHelper(); }

  /** Provides access to the Deposit screen */
  public static void depositOrShowDialog(Activity activity) { s_factoryImpl.depositOrShowDialog(activity); }

  /**
   * Only returns the implementation's answer and shows nothing itself. depositOrShowDialog is the
   * call that takes an activity.
   */
  public static boolean allowDepositOrShowDialog() { return s_factoryImpl.allowDepositOrShowDialog(); }

  /** Converts the currency or shows a dialog */
  public static void convertCurrencyOrShowDialog(FragmentManager fragmentManager, Activity activity, String currency) { s_factoryImpl.convertCurrencyOrShowDialog(fragmentManager, activity, currency); }

  /** Order Conditions screen */
  public static void startOrderConditionsScreen(Context activity, ActivityResultLauncher activityResultLauncher, OrderConditionsFragmentParams params) { s_factoryImpl.startOrderConditionsScreen(activity, activityResultLauncher, params); }

  /** OCA bracket orders screen */

  public static void startOneCancelsAnotherActivity(Context activity, String[] conIds) {
    // Delegates to startOneCancelsAnotherScreen, whose name differs from this method. The conIds
    // array is passed along as is, with no copy made here.
    s_factoryImpl.startOneCancelsAnotherScreen(activity, conIds);
  }

  // -----------------------------------------------------------------------------------------------

  public static boolean isFactorySet() {
    // Lets startup code check for an installed implementation before touching any accessor that
    // would otherwise throw on null.
    return s_factoryImpl != null;
  }

  public static void setFactoryImpl(ISharedFactory factory) {
    // Passing null returns the facade to the unset state reported by isFactorySet.
    s_factoryImpl = factory;
  }
}
