/*
 * Base class for fragments: each lifecycle callback logs its state and then checks the activity's
 * state mask from activityStateMask(). Only when that check passes does it run a "Guarded" hook,
 * inside a try/catch that logs any Throwable instead of rethrowing it. The fragment owns a
 * BaseFragmentLogic built in onCreate, a RoRwSwitchLogic built in onAttach, an optional
 * AccountChooserLogic and a FragmentStateMask, and it steps each of them through resume, pause,
 * save, stop, destroy and detach. A subscription is looked up by a key made from the class name,
 * the activity's key and a counter, and the subclass creates it when none is found. onCreateView
 * wraps the subclass content in a root view, and findViewById and the watermark work from that
 * root.
 */
package com.lannelor.activity.base;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.BaseBundle;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.lannelor.shared.R;
import com.lannelor.shared.activity.base.ActivityStateMask;
import com.lannelor.shared.activity.base.BaseSubscription;
import com.lannelor.shared.activity.base.FragmentStateMask;
import com.lannelor.shared.activity.base.IRoRwSwitchContextProvider;
import com.lannelor.shared.activity.base.RoRwSwitchLogic;
import com.lannelor.shared.activity.configmenu.IPageConfigurable;
import com.lannelor.shared.bulletin.BulletinsMessageHandler;
import com.lannelor.shared.interfaces.SharedFactory;
import com.lannelor.shared.ui.TwsBottomSheetDialogFragment;
import com.lannelor.shared.ui.component.VerticalEllipsisForConfig;
import com.lannelor.shared.util.BaseUIUtil;
import com.connection.util.ILog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.log.ILogable;

import control.AllowedFeatures;

import java.lang.ref.WeakReference;
import java.text.ParseException;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;

import utils.NamedLogger;
import utils.S;

/**
 * This is base class for all binding fragments.
 * 
 * 
 * @param <T>
 *            - class of subscription
 */
public abstract class SharedBaseFragment<T extends BaseSubscription> extends Fragment implements IBaseFragment, ICreatorActivityHolder, IRoRwSwitchContextProvider, ILogable {

	/**
	 * Cached by getOrCreateSubscription or setSubscription; null until one of them runs.
	 */
	private T m_subscription;
	/**
	 * Created in onCreate only when the activity state is valid; while null, getActivityIfSafe
	 * returns null and the resume, pause, save and stop steps skip the logic calls.
	 */
	private BaseFragmentLogic m_logic;
	private RoRwSwitchLogic m_roRwSwitchLogic;
	private AccountChooserLogic m_accountChooserLogic;
	/**
	 * Set true as the last step of resumeActiveFragment and false in onPauseGuarded, so it reads
	 * false while the resume hooks run.
	 */
	private boolean m_activated;
	/**
	 * Lets onDestroyLogic run only once per created logic; onCreate resets it when it builds a new
	 * logic object.
	 */
	private boolean m_logicDestroyed;
	private final FragmentStateMask m_states = new FragmentStateMask(this);
	private Bundle m_savedInstanceState;
	/**
	 * Set in onCreateView and cleared by the default onDestroyViewGuarded; findViewById searches
	 * only inside it.
	 */
	private ViewGroup m_rootView;

	/**
	 * Built lazily once by createSubscriptionKey and then reused.
	 */
	protected BaseSubscription.SubscriptionKey m_subscriptionKey;
	/**
	 * The name adds the identity hash in hex so that log lines from different instances of one
	 * class can be told apart; loggerName() runs during field initialisation, before any subclass
	 * constructor body.
	 */
	private final ILog m_logger = new NamedLogger(loggerName() + "@" + Integer.toHexString(System.identityHashCode(this)));
	private ITwsToolbarAccessor m_toolbarAccessor;

	private TextView m_watermark;
	/**
	 * Starts with a null referent so get() returns null rather than failing; held weakly so this
	 * field does not keep the activity reachable.
	 */
	private WeakReference<Activity> m_creatorActivity = new WeakReference<>(null);

	/**
	 * True after onStop and false after an active resume; onPictureInPictureModeChanged uses it to
	 * tell a dismissed picture-in-picture window from an expanded one.
	 */
	private boolean m_PiPmodeClosed;

	/** Counter for unique key */
	private final static AtomicInteger s_uniqCounter = new AtomicInteger(0);

	/**
	 * @return next unique fragment counter
	 */
	public static int getNextFragmentCounter() {
		// Atomic increment, so concurrent callers get distinct values; the first call returns 1.
		return s_uniqCounter.incrementAndGet();
	}

	@Override
	public RoRwSwitchLogic roRwSwitchLogic() {
		// Null before onAttach has passed its state check, and again after onDetach clears it.
		if (m_roRwSwitchLogic == null) {
			throw new IllegalStateException("RoRw switch logic was not initialized");
		}
		return m_roRwSwitchLogic;
	}

	/**
	 * Asks the bottom sheet fragments of the parent fragment manager to create the dialog.
	 */
	@Override
	public Dialog onCreateDialog(int dialogId, Bundle args, Activity activity) {

		// getParentFragmentManager throws when the fragment is not added, so a detached fragment
		// just returns null.
		if (isAdded()) {
			List<Fragment> backStackFragments = this.getParentFragmentManager().getFragments();
			return findDialogInBottomSheetFragments(backStackFragments, dialogId, args, activity);
		}
		return null;
	}

	/**
	 * Returns the first non-null dialog, in list order, from fragments that are both
	 * TwsBottomSheetDialogFragment and IBaseFragment; returns null when none of them produces one.
	 */
	public Dialog findDialogInBottomSheetFragments(List<Fragment> fragments, int dialogId, Bundle args, Activity activity) {
		if (!S.isNull(fragments)) {
			for (Fragment fragment : fragments) {
				if (fragment instanceof TwsBottomSheetDialogFragment && fragment instanceof IBaseFragment) {
					Dialog dialog = ((IBaseFragment) fragment).onCreateDialog(dialogId, args, activity);
					if (dialog != null) {
						return dialog;
					}
				}
			}
		}
		return null;
	}

	@Override
	public View findViewById(int resourceId) {
		View result = null;
		// m_rootView is null before onCreateView and after onDestroyView; the error log carries a
		// stack trace to show the caller.
		if (m_rootView != null) {
			result = m_rootView.findViewById(resourceId);
		} else {
			logger().err(".findViewById Can not find view by id, m_rootView==null on " + this, new Exception("TRACE"));
		}
		return result;
	}

	private boolean isActivityInValidStateForInit() {
		ActivityStateMask stateMask = this.activityStateMask();
		// A null mask counts as invalid, so every guarded init step is skipped.
		return stateMask != null && stateMask.isValidStateForInit();
	}

	/**
	 * Unchecked cast of whatever the manager holds for this fragment's key; the result may be
	 * null.
	 */
	public final T locateSubscription() {
		return (T) SharedFactory.getSubscriptionMgr().getSubscriptionByKey(createSubscriptionKey());
	}

	/**
	 * Create subscription key with properly set it's counter.
	 */
	@Override
	public BaseSubscription.SubscriptionKey createSubscriptionKey() {

		// Computed once; later calls return the cached key even if the arguments or the activity
		// change.
		if (m_subscriptionKey == null) {
			Bundle bundleInstanse = getArguments();

			// -1 means no counter; a counter in the fragment arguments takes precedence over the
			// activity intent.
			int subscriptionCounter = -1;
			if (bundleInstanse != null) {
				subscriptionCounter = bundleInstanse.getInt("com.lannelor.intent.counter", -1); // intent key to provide uniqueness if needed
			}

			// Falls back to the creator activity, so a key can be built before the fragment is
			// attached.
			Activity activity = getActivityEarly();

			if (activity == null) {
				logger().err(new IllegalStateException("MOBILEPLAT-8158: No activity for fragment key creation. Fragment: " + this));
			}

			// The intent counter is read only when the arguments held none.
			if (subscriptionCounter == -1 && activity != null) {
				subscriptionCounter = activity.getIntent().getIntExtra("com.lannelor.intent.counter", -1);
			}

			// A counter of 3 in the arguments gives a key of (class name, activity key, 3); with
			// no counter anywhere, createSubscriptionKeyImpl turns -1 into Integer.MAX_VALUE.
			m_subscriptionKey = createSubscriptionKeyImpl(this.getClass().getName(), createActivitySubscriptionKey(), subscriptionCounter);
		}

		return m_subscriptionKey;
	}

	/**
	 * Return subscription processing priority (see {@link com.lannelor.shared.activity.base.BaseSubscription.ProcessPriority} ). Override in derived fragments to change priority
	 * 
	 * @return {@link com.lannelor.shared.activity.base.BaseSubscription.ProcessPriority#NORMAL} by default
	 */
	public BaseSubscription.ProcessPriority subscriptionProcessPriority() {
		return BaseSubscription.ProcessPriority.NORMAL;
	}

	public BaseSubscription.SubscriptionKey createSubscriptionKeyImpl(String key, BaseSubscription.SubscriptionKey parentKey, int counter) {
		// The missing-counter value -1 becomes Integer.MAX_VALUE in the key.
		if (counter == -1) {
			return new BaseSubscription.SubscriptionKey(key, parentKey, Integer.MAX_VALUE, subscriptionProcessPriority());
		}
		return new BaseSubscription.SubscriptionKey(key, parentKey, counter, subscriptionProcessPriority());
	}

	/**
	 * If m_subscription is null, locates or creates the subscription and places it into m_subscription.
	 * 
	 * @param args
	 *            - arguments to create new subscription if it is necessary
	 * @return subscription instance
	 */
	public final T getOrCreateSubscription(Object... args) {

		// A cached instance is returned without calling isSubscriptionValid again.
		if (m_subscription != null)
			return m_subscription;

		// Try to locate subscription, it may be already created.
		m_subscription = locateSubscription();

		// A located subscription that isSubscriptionValid rejects is dropped, and a new one is
		// created from args below.
		if (m_subscription != null && !isSubscriptionValid()) {
			m_subscription = null;
		}

		// args are used only here; they are ignored whenever an existing subscription is found.
		if (m_subscription == null)
			m_subscription = createSubscription(createSubscriptionKey(), args);

		return m_subscription;
	}

	/**
	 * No-argument form of {@link #getOrCreateSubscription(Object...)}.
	 */
	public final T getOrCreateSubscription() {
		return getOrCreateSubscription(new Object[0]);
	}

	@NonNull
	public BaseFragmentLogic createFragmentLogic() {
		// Called from onCreate; override to supply a different logic object.
		return new BaseFragmentLogic(this);
	}

	@Override
	public void creatorActivity(Activity activity) {
		// Readable through getActivityEarly until the end of the next onResume clears it.
		m_creatorActivity = new WeakReference<>(activity);
	}

	public Activity creatorActivity() {
		return m_creatorActivity.get();
	}

	@Override
	@CallSuper
	public void onAttach(@NonNull Context context) {
		logState("onAttach()");
		super.onAttach(context);
		// When the state is invalid nothing below runs, so m_roRwSwitchLogic stays null and
		// roRwSwitchLogic() throws.
		if (isActivityInValidStateForInit()) {
			try {
				m_states.onAttach();
				m_roRwSwitchLogic = createRoRwSwitchLogic();
				// The host context is kept as toolbar accessor only when it implements the
				// interface; the icon show/hide methods do nothing without it.
				if (context instanceof ITwsToolbarAccessor) {
					m_toolbarAccessor = (ITwsToolbarAccessor) context;
				}
				onAttachGuarded(context);
				logState("onAttachGuarded()");
			} catch (Throwable e) {
				logger().err(".onAttach Error in onAttachGuarded() on " + this + " : " + e, e);
			}
		}

	}

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		logState("onCreate()");
		try {
			// Stored before the state check, so savedInstanceState() works even when init is
			// skipped.
			m_savedInstanceState = savedInstanceState;
			// Runs before super.onCreate and regardless of the activity state.
			preOnCreateGuarded(savedInstanceState);
			super.onCreate(savedInstanceState);
			if (isActivityInValidStateForInit()) {
				// Create logic object.
				m_logic = createFragmentLogic();
				// Reset so that the next onDestroy tears down this new logic object.
				m_logicDestroyed = false;
				m_states.onCreate();
				onCreateGuarded(savedInstanceState);
				logState("onCreateGuarded()");
			}
		} catch (Throwable e) {
			Log.e("aTws", "Error in onCreate() on " + this + " : " + e, e);
		}
	}

	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		logState("onCreateView()");
		try {
			if (isActivityInValidStateForInit()) {
				// The subclass content is built first and is then wrapped in one of two root
				// views.
				View viewContent = onCreateViewGuarded(inflater, container, savedInstanceState);

				// Wrap the content if need be
				if (BaseUIUtil.isWideScreen(getContext()) && !supportsWideScreen() && activitySupportsWideScreen()) {

					// Wide-screen wrapping applies when the screen is wide, this fragment opts out
					// of wide screen and the activity supports it; the content takes the stub's
					// place and its layout params.
					ViewGroup viewRoot = (ViewGroup) inflater.inflate(R.layout.tws_root_max_width_content, container, false);
					ViewGroup viewContentContainer = viewRoot.findViewById(R.id.content);

					View viewContentStub = viewRoot.findViewById(R.id.contentViewStub);
					ViewGroup.LayoutParams stubLayout = viewContentStub.getLayoutParams();

					viewContentContainer.removeView(viewContentStub);
					viewContentContainer.addView(viewContent, stubLayout);

					m_rootView = viewRoot;
				} else {
					// Otherwise the content goes into a match-parent FrameLayout; it is first
					// removed from any previous parent, because addView throws for a view that
					// already has one.
					FrameLayout rootLayout = new FrameLayout(getContext());
					FrameLayout.LayoutParams frameLayoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
					rootLayout.setLayoutParams(frameLayoutParams);

					ViewParent oldParent = viewContent.getParent();
					if (oldParent != null) {
						((ViewGroup) oldParent).removeView(viewContent);
					}
					m_rootView = rootLayout;
					rootLayout.addView(viewContent);
				}

				// Looked up in the whole root, so it may be null when no layout provides it;
				// setWatermark then only logs a warning.
				m_watermark = m_rootView.findViewById(R.id.watermark_text);
				setWatermark();

				return m_rootView;
			}

			// An empty placeholder view is returned when the activity state is invalid.
			logger().warning(".onCreateView activityDestroyed for " + this + "; Returning empty view!");
			return new View(requireActivity());

		} catch (Throwable e) {
			logger().err(".onCreateView Error in onCreateView() on " + this + " : " + e, e);
		}

		return null;

	}

	@Override
	public final void onViewCreated(View view, Bundle savedInstanceState) {
		logState("onViewCreated()");

		try {
			super.onViewCreated(view, savedInstanceState);

			if (isActivityInValidStateForInit()) {
				// Autofill is turned off unless supportsAutofill() returns true, before the
				// subclass hook runs.
				setupImportanceForAutofill(view);
				onViewCreatedGuarded(view, savedInstanceState);
			} else {
				logger().warning(".onViewCreated: activityDestroyed for " + this);
			}
		} catch (Throwable e) {
			logger().err(".onViewCreated Error in onViewCreated() on " + this + " : " + e, e);
		}
	}

	private void setupImportanceForAutofill(View view) {
		if (!supportsAutofill()) {
			BaseUIUtil.disableAutofill(view);
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		logState("onActivityCreated()");
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onViewStateRestored(Bundle savedInstanceState) {

		logState("onViewStateRestored()");
		try {
			super.onViewStateRestored(savedInstanceState);
			// This check uses the activity's isDestroyed flag instead of the state mask.
			if (!getActivity().isDestroyed()) {
				onViewStateRestoredGuarded(savedInstanceState);
			} else {
				logger().warning(".onViewStateRestored: activityDestroyed for " + this);
			}
		} catch (Throwable e) {
			logger().err(".onViewStateRestored Error in onViewStateRestored() on " + this + " : " + e, e);
		}
	}

	@Override
	public void onStart() {
		logState("onStart()");
		super.onStart();
	}

	@Override
	public final void onResume() {
		logState("onResume()");
		try {
			super.onResume();
			// The resume hooks need both a valid state and isActiveFragment() returning true.
			if (isActivityInValidStateForInit()) {
				if (this.isActiveFragment()) {
					resumeActiveFragment();
				}

				// Runs for inactive fragments too, whenever the state is valid.
				notifyRootContainerIfNeeded();

			} else {
				FragmentActivity activity = getActivity();
				// Don't warn and log about collapsing activity
				if (!(activity instanceof ISharedBaseActivity) || !((ISharedBaseActivity) activity).isCollapsing()) {
					// The warning is left out when the activity reports that it is collapsing.
					logger().warning(".onResume: not allowed to show: " + this);
				}
			}
		} catch (Throwable e) {
			logger().err(".onResume Error in onResume() on " + this + " : " + e, e);
		}

		// The creator reference is dropped after every resume, whatever happened above; from then
		// on getActivityEarly relies on getActivity.
		m_creatorActivity.clear();
	}

	private void resumeActiveFragment() {
		// Order: subclass hook, logic, state mask, account chooser, toolbar icons, post-resume
		// hook, and only then the activated flag.
		onResumeGuarded();

		m_PiPmodeClosed = false;

		if (m_logic != null) {
			m_logic.onResume();
		}

		m_states.onResume();

		if (m_accountChooserLogic != null) {
			m_accountChooserLogic.onResume();
		}

		// Toolbar icons are left untouched when the parent fragment is a bottom sheet.
		if (!(getParentFragment() instanceof BottomSheetDialogFragment)) {
			showHidePageConfigurationIcon();
			showHideFeedbackIcon();
		}

		onPostResumeGuarded();

		m_activated = true;
	}

	public void showHidePageConfigurationIcon() {
		ITwsToolbarAccessor accessor = accessor();
		// Only IPageConfigurable fragments with a toolbar accessor change the icon.
		if (this instanceof IPageConfigurable && accessor != null) {
			List<View> verticalEllipsis = accessor.findViewInToolbar(R.id.vertical_ellipsis_icon_id);
			// The icon is shown if the fragment or the activity has config items.
			boolean isShown = showPageConfigurationIcon();
			for (View itemView : verticalEllipsis) {
				VerticalEllipsisForConfig.showHidePageConfigurationIcon(isShown, itemView);
			}
		}
	}

	public void showHideFeedbackIcon() {
		// Feedback icon handling is skipped entirely when impactBuild() is true.
		if(!AllowedFeatures.impactBuild()) {
			Activity activity = getActivityEarly();
			// Shown only when allowFeedback() is true, the activity is an ISharedBaseActivity and
			// it reports showFeedbackButton().
			boolean isShow = allowFeedback() && (activity instanceof ISharedBaseActivity) && ((ISharedBaseActivity) activity).showFeedbackButton();
			ITwsToolbarAccessor accessor = accessor();
			if (accessor != null) {
				List<View> verticalEllipsis = accessor.findViewInToolbar("feedback");
				for (View itemView : verticalEllipsis) {
					BaseUIUtil.visibleOrGone(itemView, isShow);
				}
				// isShow true implies the activity is an ISharedBaseActivity, so the cast below
				// holds.
				if (isShow) {
					((ISharedBaseActivity) activity).setupFeedbackListeners();
				}
			}
		}
	}

	private boolean showPageConfigurationIcon() {
		// requireActivity throws if the fragment is not attached.
		FragmentActivity activity = requireActivity();
		// && binds tighter than ||, so each side pairs its own type check with its own
		// configItemsPresent call.
		return this instanceof IPageConfigurable && ((IPageConfigurable) this).configItemsPresent()
				|| activity instanceof IPageConfigurable && ((IPageConfigurable) activity).configItemsPresent() ;
	}

	@Override
	public final void onPause() {
		logState("onPause()");
		// super runs before the hook here, and pausing has no activity-state check.
		super.onPause();
		try {
			onPauseGuarded();
		} catch (Throwable e) {
			logger().err(".onPause Error in onPauseGuarded() on " + this + " : " + e, e);
		}
	}

	public void onPauseGuarded() {
		// Overrides must call super, or m_activated stays true and the logic and state mask are
		// never paused.
		m_states.onPause();

		if (m_accountChooserLogic != null) {
			m_accountChooserLogic.onPause();
		}

		if (m_logic != null) {
			m_logic.onPause();
		}

		m_activated = false;

	}

	@Override
	public final void onSaveInstanceState(Bundle outState) {
		logState("onSaveInstanceState()");
		try {
			// Subclass, logic and state mask save before super.onSaveInstanceState writes the
			// framework state.
			saveInstanceStateInt(outState);
			super.onSaveInstanceState(outState);
		} catch (Throwable e) {
			logger().err("Error in onSaveInstanceState() on " + this + " : " + e, e);
		}
	}

	/**
	 * Internal save instance state
	 */
	public void saveInstanceStateInt(Bundle outState) {
		// Order: subclass hook, then logic, then state mask.
		onSaveInstanceGuarded(outState);
		if (m_logic != null) {
			m_logic.onSaveInstanceState();
		}
		m_states.onSaveInstanceState();
	}

	@Override
	public void onStop() {
		logState("onStop()");
		super.onStop();

		if (m_logic != null) {
			m_logic.onStop();
		}
		// After a stop, leaving picture-in-picture counts as a dismiss.
		m_PiPmodeClosed = true;
	}

	@Override
	public void onDestroyView() {
		logState("onDestroyView()");
		super.onDestroyView();
		try {
			// The default hook clears m_rootView; an override that skips super leaves the old root
			// for findViewById.
			onDestroyViewGuarded();
		} catch (Throwable e) {
			logger().err("Error in onDestroyView() on " + this + " : " + e, e);
		}
	}

	@Override
	public void onDestroy() {
		logState("onDestroy()");
		// Logic is torn down before super.onDestroy, and the state mask is updated after it.
		onDestroyLogic();
		super.onDestroy();
		m_states.onDestroy();
	}

	@CallSuper
	@Override
	public void onDetach() {
		logState("onDetach()");
		// Logic detaches and the switch logic is destroyed before super.onDetach, so
		// roRwSwitchLogic() throws from here on.
		onDetachLogic();
		m_toolbarAccessor = null;
		super.onDetach();
		m_states.onDetach();
	}

	private void onDetachLogic() {
		if (null != m_logic) {
			m_logic.onDetach();
		}

		if (null != m_roRwSwitchLogic) {
			m_roRwSwitchLogic.destroy();
		}
		m_roRwSwitchLogic = null;
	}

	private void onDestroyLogic() {

		// Guards against a second teardown of the same logic object.
		if (m_logicDestroyed)
			return;

		m_logicDestroyed = true;

		if (m_accountChooserLogic != null) {
			m_accountChooserLogic.onDestroy();
		}

		// onDestroyGuarded runs only when onCreate created the logic, that is when its state check
		// passed.
		if (m_logic != null) {
			onDestroyGuarded();
			m_logic.onDestroy();
		}
	}

	/**
	 * Empty default hooks; the lifecycle methods call them inside their try/catch blocks.
	 */
	public void onAttachGuarded(@NonNull Context context) {
	}

	public void preOnCreateGuarded(Bundle bundle) {
	}

	/**
	 * Called from onCreate() when the activity is in a valid state for init.
	 */
	public abstract void onCreateGuarded(Bundle savedInstanceState) throws JSONException;

	public abstract View onCreateViewGuarded(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) throws ParseException, JSONException;

	public void onViewCreatedGuarded(View view, Bundle savedInstanceState) throws JSONException {
	}

	public void onViewStateRestoredGuarded(Bundle savedInstanceState) {
	}

	public void onResumeGuarded() {
	}

	public void onPostResumeGuarded() {
	}

	public void onSaveInstanceGuarded(Bundle outState) {
	}

	public void onDestroyViewGuarded() {
		m_rootView = null;
	}

	public void onDestroyGuarded() {
	}

	public void logState(String state) {
		// Delegates to the static logger in BaseFragmentLogic.
		BaseFragmentLogic.logState(this, state);
	}

	/**
	 * @return parent activity or saved. May return null
	 */
	public android.app.Activity getActivityEarly() {
		// Prefers the attached activity and falls back to the weakly held creator.
		Activity activity = getActivity();
		return activity != null ? activity : m_creatorActivity.get();
	}

	@Override
	public void onPictureInPictureModeChanged(boolean isInPictureInPictureMode) {
		super.onPictureInPictureModeChanged(isInPictureInPictureMode);
		// Both branches need picture-in-picture to be ending, so entering it does nothing and
		// exactly one callback runs on exit.
		if (m_PiPmodeClosed && !isInPictureInPictureMode) {
			onPipModeCloseWithDismiss();
		}
		if (!m_PiPmodeClosed && !isInPictureInPictureMode) {
			onPipModeCloseWithExpand();
		}
	}

	/**
	 * Called when picture-in-picture mode ends after the fragment was stopped.
	 */
	public void onPipModeCloseWithDismiss() {
	}

	/**
	 * Called when picture-in-picture mode ends while the fragment was not stopped.
	 */
	public void onPipModeCloseWithExpand() {
	}

	public void setWatermark() {
		// A missing watermark view is reported and skipped.
		if (m_watermark == null) {
			logger().warning(".setWatermark Watermark view is not found");
			return;
		}
		BaseUIUtil.setWatermark(m_watermark);
	}

	public void initAccountChooser(View view, boolean isMixedAccounts) {
		// Created on demand; from then on it receives the resume, pause and destroy calls from the
		// lifecycle.
		m_accountChooserLogic = new AccountChooserLogic(this, isMixedAccounts);
		m_accountChooserLogic.initAccountChooser(view);
	}

	public void showDialog(int dialogId) {
		// Does nothing when detached; otherwise uses the activity's managed-dialog showDialog.
		Activity activity = this.getActivity();
		if (activity != null) {
			activity.showDialog(dialogId);
		}
	}

	public void showDialog(int dialogId, Bundle args) {
		Activity activity = this.getActivity();
		if (activity != null) {
			activity.showDialog(dialogId, args);
		}
	}

	/**
	 * @see com.lannelor.activity.base.IBaseFragment#getActivityIfSafe()
	 */
	@Override
	public FragmentActivity getActivityIfSafe() {
		// Returns null if onCreate skipped logic creation because the activity state was invalid.
		return m_logic != null ? m_logic.getActivityIfSafe() : null;
	}

	/**
	 * Run runnable on UI thread.
	 * 
	 * @return true if the runnable was scheduled. False means there is no safe activity.
	 */
	public final boolean runOnUiThread(final Runnable runnable) {
		// False when the logic is absent or reports no safe activity.
		Activity activity = getActivityIfSafe();
		if (activity != null) {
			activity.runOnUiThread(runnable);
			return true;
		} else {
			return false;
		}
	}

	/**
	 * @return subscription key of the activity, or null if the activity is not an ISharedBaseActivity
	 */
	public BaseSubscription.SubscriptionKey createActivitySubscriptionKey() {
		Activity creatorActivity = getActivityEarly();
		// Null when there is no activity or it is not an ISharedBaseActivity, which gives a key
		// with no parent.
		return creatorActivity instanceof ISharedBaseActivity ? ((ISharedBaseActivity) creatorActivity).createSubscriptionKey() : null;
	}

	/**
	 * Passes the storagePermissionsChanged call to the child fragments.
	 * 
	 * @param already
	 *            - flag indicates if permissions are granted or not
	 */
	@Override
	public void storagePermissionsChanged(boolean already) {
		// Only direct children get the call; a child that is also of this class forwards it to its
		// own children.
		for (Fragment f : getChildFragmentManager().getFragments()) {
			if (f instanceof IBaseFragment) {
				((IBaseFragment) f).storagePermissionsChanged(already);
			}
		}
	}

	public RoRwSwitchLogic createRoRwSwitchLogic() {
		// Called from onAttach once the state check passes.
		return new RoRwSwitchLogic(this);
	}

	@Override
	public boolean onPrepareDialog(int id, Dialog dialog, Bundle args) {
		// Returns false by default.
		return false;
	}

	@Override
	public boolean onBulletinsUpdated(BulletinsMessageHandler handler) {
		return false;
	}

	@Override
	public boolean requireCreatorActivity() {
		// Returns true by default.
		return true;
	}

	@Override
	public Bundle savedInstanceState() {
		return m_savedInstanceState;
	}

	/**
	 * Consulted in onCreateView to decide whether the content is wrapped at a maximum width.
	 */
	public abstract boolean activitySupportsWideScreen();

	public boolean supportsWideScreen() {
		return true;
	}

	/**
	 * Called by getOrCreateSubscription with this fragment's key and the caller's args.
	 */
	public abstract T createSubscription(BaseSubscription.SubscriptionKey key, Object... args);

	@Override
	public Fragment getFragment() {
		return this;
	}

	@Override
	public final T getSubscription() {
		return m_subscription;
	}

	public boolean isActivated() {
		return m_activated;
	}

	/**
	 * Override to return false, which skips every resume hook while still notifying the root
	 * container.
	 */
	public boolean isActiveFragment() {
		return true;
	}

	public boolean isDestroyed() {
		return m_logicDestroyed;
	}

	/**
	 * Override to reject a subscription that locateSubscription found.
	 */
	public boolean isSubscriptionValid() {
		return true;
	}

	public final ILog logger() {
		return m_logger;
	}

	/**
	 * A null mask is treated as invalid by every guarded lifecycle step.
	 */
	public abstract ActivityStateMask activityStateMask();

	public ITwsToolbarAccessor accessor() {
		return m_toolbarAccessor;
	}

	public ViewGroup rootView() {
		return m_rootView;
	}

	/**
	 * Do what's needed for optional notifications.
	 */
	public abstract void notifyRootContainerIfNeeded();

	/**
	 * Replaces the cache without any validity check.
	 */
	public final void setSubscription(T m_subscription) {
		this.m_subscription = m_subscription;
	}

	@Override
	public FragmentStateMask states() {
		return m_states;
	}

	/**
	 * False by default, so onViewCreated disables autofill.
	 */
	public boolean supportsAutofill() {
		return false;
	}

	/**
	 * Default layout resource for the account selector.
	 */
	public int accountSelectorLayout() {
		return R.layout.account_selector_base_fragment;
	}

}
