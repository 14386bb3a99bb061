/*
 * Hosts the exit-strategy screen for one order. It reads the order id, side and allocation id from
 * the intent and hands the views to ExitStrategyActLogic. It pairs with an
 * ExitStrategySubscription that is either found under the EXIT_STRATEGY key or newly created.
 * Record and parent-order callbacks from the subscription are moved onto the UI thread before they
 * reach the logic. Creating a new subscription reads m_uiLogic.record(), so getSubscription
 * depends on onCreateGuarded having run first.
 */
package com.lannelor.activity.orders;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.lannelor.activity.base.BaseActivity;
import com.lannelor.handydsa.R;
import com.lannelor.handydsa.SubscriptionMgr;
import com.lannelor.shared.activity.base.BaseSubscription;
import com.lannelor.shared.activity.base.ChartSubscription;
import com.lannelor.shared.activity.configmenu.IPageConfigurable;
import com.lannelor.shared.chart.IChartPaintCallback;
import com.lannelor.shared.md.IRecordListenable;
import com.lannelor.shared.util.BaseUIUtil;
import com.lannelor.shared.util.ThemeDescriptor;

import control.AllowedFeatures;
import control.Record;
import control.Side;

import utils.S;
import utils.TwsPrivacyModeSnackbar;

public class ExitStrategyActivity extends BaseActivity<ExitStrategySubscription> implements ChartSubscription.IChartActivity, IRecordListenable, IPageConfigurable {
  private ExitStrategyActLogic m_uiLogic;
  /**
   * Read from the intent; 0 when the extra is missing.
   */
  private long m_orderId;
  /**
   * '?' when the intent carries no side.
   */
  private char m_side;
  private String m_allocationId;
  
  /**
   * Filled lazily by getSubscription; onSubmitPressed and the confirmation and warning dialogs
   * read this field directly, so getSubscription must have been called before them.
   */
  private ExitStrategySubscription m_subscription;
  @Override
  public boolean configItemsPresent() {
    // The config menu has items only when feedback is allowed.
    return AllowedFeatures.allowFeedback();
  }

  @Override
  public int getThemeId() {
    // Picks from four themes: light and dark, each in a plain and an inverted variant.
    return ThemeDescriptor.getTheme(this,
        new ThemeDescriptor(R.style.TwsLightTheme_ColoredWindowTitle, 0, false, false),
        new ThemeDescriptor(R.style.TwsDarkTheme_ColoredWindowTitle, 1, false, false),
        new ThemeDescriptor(R.style.TwsLightThemeInverted_ColoredWindowTitle, 0, true, false),
        new ThemeDescriptor(R.style.TwsDarkThemeInverted_ColoredWindowTitle, 1, true, false));
  }

  @Override
  public BaseSubscription.SubscriptionKey createSubscriptionKey() {
    // A fixed key, so any existing exit-strategy subscription is found again instead of a second
    // one being made.
    return SubscriptionMgr.EXIT_STRATEGY;
  }

  @Override
  public void onCreateGuarded(Bundle savedInstanceState) {
    setRootContainerType(ContainerType.COORDINATOR_LAYOUT);
    Intent intent = getIntent();
    m_orderId = intent.getLongExtra("com.lannelor.act.order.orderId", 0);
    m_side = intent.getCharExtra("com.lannelor.act.contractdetails.orderSide", '?');
    // A missing side and a side that is neither the buy nor the sell code are both only logged;
    // setup carries on either way.
    if (m_side == '?') {
      S.err("ExitStrategyActivity error: no SIDE passed");
    } else if (m_side != Side.BUY_SIDE.code() && m_side != Side.SELL_SIDE.code()) {
      S.err("invalid ORDER_SIDE=" + m_side);
    }
    m_allocationId = intent.getStringExtra("com.lannelor.pportfolio.partition.id");
    setContentView(R.layout.exit_strategy);
    // The toolbar navigation icon acts like the back button.
    getTwsToolbar().getNavigationView().setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        onBackPressed();
      }
    });

    m_uiLogic = new ExitStrategyActLogic();
    // The logic is given the whole decor view plus the order and allocation ids it needs to load
    // the parent order.
    m_uiLogic.init(this, getWindow().getDecorView(), m_orderId, m_allocationId);
    (new TwsPrivacyModeSnackbar()).showIfNeeded(this, findViewById(R.id.full_screen_chart_container));
  }
  
  
  @Override
  public void onDestroyGuarded() {
    // The logic is torn down before the base class destroys the activity.
    m_uiLogic.onDestroyGuarded();
    super.onDestroyGuarded();
  }

  @Override
  public void onSaveInstanceStateGuarded(Bundle outState) {
    super.onSaveInstanceStateGuarded(outState);
    // State is saved and restored after the base class, so the logic's entries come on top of the
    // base state.
    m_uiLogic.saveState(outState);
  }
  
  @Override
  public void onRestoreInstanceStateGuarded(Bundle savedInstanceState) {
    super.onRestoreInstanceStateGuarded(savedInstanceState);
    m_uiLogic.restoreState(savedInstanceState);
  }
  
  
  @Override
  public Dialog onCreateDialog(int id, Bundle args) {
    // 175 gives the preview dialog, 13 the subscription's confirmation dialog and 16 its warning
    // dialog; other ids go to the base class and are logged when it returns null.
    if (id == 175) {
      return new ExitStrategyPreviewDialog(this);
    } else if (id == 13) {
      return m_subscription.confirmationDialog();
    } else if (id == 16) {
      return m_subscription.warningDialog();
    }
    Dialog result = super.onCreateDialog(id, args);
    if (result == null) {
      S.err("unsupported id=" + id + " in ExitStrategyActivity.onCreateDialog");
    }
    return result;
  }
  
  @Override
  public void onPrepareDialog(int id, Dialog dlg, Bundle args) {
    // The preview dialog is refreshed with the current args before every show, then the base class
    // prepares it as usual.
    if (id == 175) {
      ExitStrategyPreviewDialog dialog = (ExitStrategyPreviewDialog)dlg;
      dialog.onPrepareDialog(this, args);
    }
    super.onPrepareDialog(id, dlg, args);
  }
  
  @Override
  public ExitStrategySubscription getSubscription() {
    if (m_subscription == null) {
      ExitStrategySubscription subscription = locateSubscription(createSubscriptionKey());
      // Built from the intent values and the record held by the UI logic.
      m_subscription = (subscription != null) ? subscription : new ExitStrategySubscription(m_orderId, m_side, m_uiLogic.record(), m_allocationId);
    }
    return m_subscription;
  }

  public static Intent createIntent(Context ctx, char side) {
    Intent intent;
    try {
      // The intent targets the activity class inside the app package's context. Only the side is
      // set here, so the order id read in onCreateGuarded falls back to 0 unless the caller adds
      // it.
      intent = new Intent(ctx.createPackageContext(BaseUIUtil.APP_PACKAGE_NAME, 0), ExitStrategyActivity.class);
      intent.putExtra("com.lannelor.act.contractdetails.orderSide", side);
    } catch (Throwable e) {
      // Checked exceptions from createPackageContext leave unwrapped through rethrow.
      throw rethrow(e);
    }
    return intent;
  }

  @Override
  public void updateChartSize() {
  }

  public void onParentOrderLoaded() {
    m_uiLogic.onParentOrderLoaded();
  }

  public void onPriceProbabilityLoaded() {
    m_uiLogic.onPriceProbabilityLoaded();
  }
  
  @Override
  public void updateFromRecord(final Record record) {
    // Record updates can arrive off the UI thread, so they are posted to it; posts that run after
    // the activity is destroyed are dropped.
    this.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        if (!isDestroyed()) {
          m_uiLogic.updateFromRecord(record);
        }
      }
    });
  }

  @Override
  public boolean allowShowNavMenu() {
    return false;
  }
  
  @Override
  public int customTitleLayoutId() {
    return R.layout.window_title_default_back;
  }

  
  public void onParentOrderUpdated() {
    // Posted to the UI thread because parent-order updates come from the subscription.
    this.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        m_uiLogic.updateButtons();
      }
    });
  }

  @Override
  public boolean subscribeInBind() {
    // True asks the base class to subscribe when binding.
    return true;
  }

  public void onSubmitPressed() {
    m_subscription.submitOrder();
  }

  public void onOrderSubmitted() {
    // Closes the screen once the subscription reports the order as submitted.
    finish();
  }
  
  public void updateSnapshotButton() {
    m_uiLogic.updateSnapshotButton();
  }
  

  @Override
  public boolean supportsTheming() {
    return true;
  }

  @Override
  public IChartPaintCallback getChartPaintCallback() {
    return m_uiLogic.getChartPaintCallback();
  }

  // rethrows any throwable unchecked
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
