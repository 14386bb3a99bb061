/*
 * Hosts the full-screen order entry screen. The hosted ImpactOrderEditFragment owns the order
 * subscription, and this activity reaches it only through that fragment. Intent extras feed the
 * fragment at creation and again on each new intent. A sell-side colour overlay is chosen from the
 * intent's side character. Back handling and order size changes are passed on to the fragment.
 */
package com.lannelor.impact.orders;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;

import com.lannelor.activity.orders.BaseOrderEditActivity;
import com.lannelor.handydsa.R;
import com.lannelor.impact.feedback.FeedbackLogic;
import com.lannelor.shared.activity.orders.IOrderSizeAcceptor;
import com.lannelor.shared.activity.orders.oe2.Oe2EditorBottomSheetDialog;
import com.lannelor.shared.util.TwsThemeUtils;

import control.AllowedFeatures;

import java.util.Collections;
import java.util.List;

public class ImpactOrderEditActivity extends BaseOrderEditActivity<ImpactOrderSubscription, ImpactOrderEditFragment>
        implements IOrderSizeAcceptor {

    @Override
    public boolean supportsWideScreen() {
        return true;
    }

    @Override
    public boolean supportsTooltips() {
        return true;
    }

    @Override
    public int listId() {
        return -1;
    }

    @Override
    public int customTitleLayoutId() {
        return R.layout.impact_order_entry_title_source;
    }

    @Override
    public boolean allowShowNavMenu() {
        return false;
    }

    @Override
    public ImpactOrderEditFragment createFragment() {
        ImpactOrderEditFragment frag = new ImpactOrderEditFragment();

        // getExtras may return null, and that null is passed on as the fragment's arguments.
        Bundle extras = getIntent().getExtras();
        frag.setArguments(extras);

        return frag;
    }

    @Override
    public void setTheme(int resid) {
        super.setTheme(resid);

        // The sell overlay is applied only when the global trader feature is on and the HSBC UI is
        // off. The side comes from the intent and defaults to 'B', so a missing extra keeps the
        // buy theme.
        if (AllowedFeatures.globalTrader() && !AllowedFeatures.useHsbcUi()) {
            switch (getIntent().getCharExtra("com.lannelor.act.contractdetails.orderSide", 'B')) {
                case 'S':
                    // Passing true lets the sell overlay's attributes override the ones already
                    // set by the base theme. Its dark or light variant follows the current theme.
                    getTheme().applyStyle(TwsThemeUtils.isDarkTheme(this) ?
                                    R.style.ThemeOverlay_Impact_SellThemeOverlay_Dark :
                                    R.style.ThemeOverlay_Impact_SellThemeOverlay_Light,
                            true);
                    break;
                case 'B':
                default:
                    break;
            }
        }
    }

    @Override
    public void onCreateGuarded(Bundle savedInstanceState) {
        // The container type and full-screen flag are set before the base onCreateGuarded runs, so
        // they are in place when it does.
        setRootContainerType(ContainerType.COORDINATOR_LAYOUT);

        setFeatureFullscreen();
        super.onCreateGuarded(savedInstanceState);

        // On a restore the subscription outlives the old fragment instance. Its provider is
        // rebuilt around the current fragment so callbacks reach live views.
        if (savedInstanceState != null) {
            ImpactOrderSubscription subsbcription = getSubscription();
            if ((subsbcription != null) && (fragment() != null)) {
                subsbcription.updateOrderEditProvider(fragment());
            }
        }

        // The keyboard starts hidden, and the window resizes when it opens, so content is not
        // covered.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
                | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first closes an open order editor bottom sheet. Otherwise it asks the fragment to
        // navigate away. In both cases the key is consumed and the base handler never sees it.
        if (keyCode == KeyEvent.KEYCODE_BACK && isKeyDownAllowed(keyCode, this, this, navigationDrawer())) {
            if (Oe2EditorBottomSheetDialog.dismissEditor(this)) {
                return true;
            }
            fragment().navigateAway();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void invokeFullSearch(String query) {

    }

    @Override
    public ImpactOrderSubscription getSubscription() {
        return fragment().getSubscription();
    }

    @Override
    public boolean enableImpactTradeLaunchpad() {
        return false;
    }

    @Override
    public void onBackPressed() {
        // The fragment gets the first chance to handle back; the default behaviour runs only when
        // it returns false.
        if (!fragment().onBackPressed()) {
            super.onBackPressed();
        }
    }

    @Override
    public FeedbackLogic createFeedbackLogic() {
        // The feedback views are just the exclamation icon when it is in the layout; otherwise the
        // list is empty.
        return new FeedbackLogic(this) {
            @Override
            public List<View> feedbackViews() {
                View exclamationMarkView = ImpactOrderEditActivity.this.findViewById(R.id.impact_feedback_icon);
                if (exclamationMarkView != null) {
                    return Collections.singletonList(exclamationMarkView);
                }
                return Collections.emptyList();
            }
        };
    }

    @Override
    public void onNewIntentGuarded(final Intent intent) {
        super.onNewIntentGuarded(intent);
        ImpactOrderEditFragment impactOrderEditFragment = fragment();

        if (impactOrderEditFragment != null) {
            // New extras replace the fragment's arguments, so values from the earlier intent are
            // not kept.
            impactOrderEditFragment.setArguments(intent.getExtras());
        }
    }

    @Override
    public void setOrderSize(double orderSize) {
        // The size is dropped when no fragment is attached.
        ImpactOrderEditFragment fragment = fragment();
        if (fragment != null) {
            fragment.setOrderSize(orderSize);
        }
    }

    @Override
    public String screenNameForFeedback() {
        return "Order Entry";
    }

    @Override
    public void childNavigation(boolean isRootNav) {
    }
}
