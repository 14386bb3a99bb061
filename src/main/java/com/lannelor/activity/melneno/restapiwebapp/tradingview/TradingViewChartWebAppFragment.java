/*
 * Embeds a REST web app chart in a contract screen and links it to a native chart subscription.
 * initFragment shows the container, picks a conidExch value and adds the fragment once per tag.
 * The host must call setChartSubscription before the subscription is created, so that
 * createSubscription can pass it on. Paint-callback lookups and onFinishing are forwarded to the
 * subscription.
 */
package com.lannelor.activity.melneno.restapiwebapp.tradingview;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.lannelor.activity.contractdetails.ContractDetailsData;
import com.lannelor.activity.melneno.restapiwebapp.RestWebAppFragment;
import com.lannelor.handydsa.R;
import com.lannelor.shared.activity.base.BaseSubscription;
import com.lannelor.shared.activity.base.ChartSubscription;
import com.lannelor.shared.chart.IChartPaintCallback;
import com.lannelor.shared.util.BaseUIUtil;
import com.lannelor.shared.web.RestWebAppDataHolder;

import org.json.JSONException;

import melneno.WebAppType;

public class TradingViewChartWebAppFragment extends RestWebAppFragment<TradingViewChartWebAppSubscription> {

  /**
   * Tag used to find an already added instance, so repeated initFragment calls do not stack
   * fragments.
   */
  private static final String TRADING_VIEW_CHART_WEBAPP_FRAGMENT_NAME = "TradingViewChartWebappFragment";

  /**
   * Held only to hand to the subscription in createSubscription; it is still null there if
   * setChartSubscription was not called first.
   */
  private ChartSubscription m_chartSubscription;

  @Override
  public WebAppType webappType() {
    return WebAppType.RestApi;
  }

  @Override
  public void onCreateGuarded(Bundle savedInstanceState) throws JSONException {
    super.onCreateGuarded(savedInstanceState);
    // Retained so this instance, and its m_chartSubscription field, survive configuration changes
    // instead of being recreated.
    this.setRetainInstance(true);
  }

  @Override
  public TradingViewChartWebAppSubscription newSubscriptionInstance(final BaseSubscription.SubscriptionKey key, RestWebAppDataHolder webAppInitData) {
    return new TradingViewChartWebAppSubscription(key, webAppInitData);
  }

  @Override
  public TradingViewChartWebAppSubscription createSubscription(BaseSubscription.SubscriptionKey key, Object... args) {
    TradingViewChartWebAppSubscription subscription = super.createSubscription(key, args);
    subscription.setChartSubscription(m_chartSubscription);
    return subscription;
  }

  public IChartPaintCallback getChartPaintCallback() {
    return getSubscription().getChartPaintCallback();
  }

  public static void initFragment(FragmentManager mgr, ContractDetailsData detailsData, ViewGroup trScreenParent) {
    final View fragmentContainer = trScreenParent.findViewById(R.id.trading_view_chart_webapp_frag_container);
    // If this layout lacks the container view, nothing is shown or added.
    if (fragmentContainer != null) {
      BaseUIUtil.visibleOrGone(fragmentContainer, true);

      String dataConidExch = detailsData.record().conidExch();
      // Falls back to the data's conidExch when the record has none; the value may still be null
      // after this.
      if (dataConidExch == null) {
        dataConidExch = detailsData.data().conidExch();
      }

      Bundle args = new Bundle();
      args.putString("com.lannelor.activity.conidExchange", dataConidExch);
      addChildFragmentIfNeeded(mgr, TRADING_VIEW_CHART_WEBAPP_FRAGMENT_NAME,
        R.id.trading_view_chart_webapp_frag_container, TradingViewChartWebAppFragment.class, args);
    }
  }

  @Override
  public void showHidePageConfigurationIcon() {

  }

  private static void addChildFragmentIfNeeded(FragmentManager mgr, String tag, int containerViewId,
                                               final Class<? extends Fragment> fragmentClass, final Bundle args) {
    // Adds only when no fragment with this tag exists; for example, a second initFragment call
    // after the first commit has run still leaves one fragment.
    if (mgr.findFragmentByTag(tag) == null) {
      mgr.beginTransaction().add(containerViewId, fragmentClass, args, tag)
        .commit();
    }
  }

  public void onFinishing() {
    getSubscription().onFinishing();
  }

  @Override
  public String loggerName() {
    return "TradingViewChartWebAppFragment";
  }

  public void setChartSubscription(ChartSubscription chartSubscription) {
    this.m_chartSubscription = chartSubscription;
  }
}
