package com.lannelor.activity.melneno;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.lannelor.activity.base.BaseActivity;
import com.lannelor.activity.base.BaseSingleFragmentActivity;
import com.lannelor.activity.base.IConditionalNavigationRootActivity;
import com.lannelor.activity.base.IWebAppBackButtonProcessor;
import com.lannelor.activity.navmenu.NavigationBase;
import com.lannelor.handydsa.R;
import com.lannelor.shared.activity.login.LanguageManager;
import com.lannelor.shared.i18n.L;
import com.lannelor.shared.ui.TwsToolbar;
import com.lannelor.shared.ui.table.AdjustableTextView;
import com.lannelor.shared.util.BaseUIUtil;

import control.Control;

import utils.Optional;

/**
 * A {@link WebDrivenFragment}-based activity.
 * Uses activity-level CoordinatorLayout.
 *
 * @param <U> type of fragment used
 */
public abstract class WebDrivenFragmentActivity<U extends WebDrivenFragment> extends BaseSingleFragmentActivity<U> implements IWebAppBackButtonProcessor, IConditionalNavigationRootActivity {

	@Override
	public boolean allowShowNavMenu() {
		// The nav menu is also hidden while logged out, whatever the superclass allows.
		return super.allowShowNavMenu() && Control.instance().isLoggedIn();
	}

	public BaseActivity.ContainerType rootContainerType() {
		return BaseActivity.ContainerType.COORDINATOR_LAYOUT;
	}

	@Override
	public void onCreateGuarded(final Bundle savedInstanceState) {
		// The container type must be set before the base onCreate, which builds the layout from
		// it.
		setRootContainerType(rootContainerType());
		super.onCreateGuarded(savedInstanceState);

		if (showSimulatedTradingWaterMark()) {
			// Relies on layout() containing watermark_text; a subclass that overrides layout() and
			// enables the watermark must keep that id.
			BaseUIUtil.setWatermark((TextView) findViewById(R.id.watermark_text));
		}
	}

	@Override
	public void onConfigurationChangeGuarded(final Configuration newConfig) {
		super.onConfigurationChangeGuarded(newConfig);

		final TwsToolbar toolbar = getTwsToolbar();
		if (toolbar != null) {
			// The toolbar height and title size are read again because the dimension resources can
			// change with the new configuration.
			toolbar.getLayoutParams().height = L.getDimensionPixels(R.dimen.abc_action_bar_default_height_material);
			final View titleView = toolbar.getTitleView();
			if (titleView instanceof AdjustableTextView) {
				((AdjustableTextView) titleView).textSize(L.getDimensionPixels(R.dimen.window_title_text_size_toolbar));
			}
		}
		// reapply the selected locale after the configuration change
		LanguageManager.reinforceLocale(this);
	}

	/**
	 * Passes the new intent on to the fragment
	 */
	@Override
	public void onNewIntentGuarded(final Intent intent) {
		super.onNewIntentGuarded(intent);
		final WebDrivenFragment frag = fragment();
		if (frag != null) {
			frag.onNewIntent(intent);
		}
	}

	/**
	 * Lets the fragment decide on nav menu clicks: null ignores the click,
	 * false runs the default nav menu action, true runs the back press.
	 *
	 * @param view {@inheritDoc}
	 */
	@Override
	public final void onNavMenuClick(final View view) {
		// With no fragment the click is ignored, as when the fragment returns null.
		final WebDrivenFragment frag = fragment();
		if (frag != null) {
			final Boolean result = frag.onNavMenuClick(view);
			if (result != null) {
				if (!result) {
					super.onNavMenuClick(view);
				} else {
					// Goes to the base back press directly, skipping this class's onBackPressed
					// and its fragment check.
					super.onBackPressed();
				}
			}
		}
	}

	@Override
	public void onBackPressed() {
		// finish the activity when the fragment does not consume the back press
		final WebDrivenFragment frag = fragment();
		// With no fragment the back press does nothing at all and the activity stays open.
		if (frag != null && !frag.onBackPressed()) {
			finishWebAppActivity();
		}
	}

	@Override
	public Optional backPressAction() {
		final WebDrivenFragment frag = fragment();
		return frag != null ? frag.backPressAction() : Optional.empty();
	}

	@Override
	public void finishWebAppActivity() {

		// A navigation root is never finished here; the back press goes to the navigation drawer
		// handling.
		if (isNavigationRoot()) {
			NavigationBase.processNavRootActivityBackPress(this, navigationDrawer());
		} else {
			final Intent intent = finishWebAppIntent();
			if (intent != null) {
				// The result is set only when a subclass supplies an intent; by default the
				// activity finishes with no result set.
				setResult(RESULT_OK, intent);
			}
			finish();
		}
	}

	/**
	 * @return Intent to return a result if finishing the WebAppActivity
	 */
	public Intent finishWebAppIntent() {
		return null;
	}

	@Override
	public int layout() {
		return R.layout.single_fragment_watermark;
	}

	/**
	 * @return true if the activity contains a watermark text
	 */
	public boolean showSimulatedTradingWaterMark() {
		return false;
	}

	@Override
	public abstract boolean isNavigationRoot();

	/**
	 * @return true if wide screen mode should be enabled
	 */
	@Override
	public boolean supportsWideScreen() {
		return true;
	}

	@Override
	public boolean supportsTheming() {
		return true;
	}

	/**
	 * @return {@inheritDoc}
	 */
	@Override
	public boolean subscribeOnResumeEvent() {
		// This activity does not subscribe to the resume event.
		return false;
	}

	/**
	 * Creates the fragment shown inside the activity
	 *
	 * @return the {@link WebDrivenFragment} descendant instance that the activity will use
	 */
	@Override
	public abstract U createFragment();
}
