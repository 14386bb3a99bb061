/*
 * Static UI helpers shared by the app's activities: screen-size queries, intent building, a
 * text-input dialog wired to a callback, an exit-confirmation dialog, feature-gated menu entries
 * appended to a caller's PageConfigContext list, text highlighting, snackbar-or-toast messages and
 * a ViewPager2 refresh routine. Many helpers read shared singletons (TwsApp, Control, Config,
 * AutoLogoutMgr) instead of taking state as arguments, so their results follow the current
 * account, feature flags and stored settings. The input dialog is the most stateful part:
 * createInputDialog builds it, the button, Enter key and IME Done action all route through
 * onInputOK, and its show and dismiss listeners pair restoreLeakedTextView with
 * destroyLeakedTextView.
 */
package com.lannelor.util;

import account.Account;
import account.AllocationProperties;
import account.IAccountListener;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.lannelor.activity.base.ActivityStackCollapser;
import com.lannelor.activity.base.BaseActivity;
import com.lannelor.activity.melrelia.MelreLiaActivity;
import com.lannelor.activity.converter.CloseCurrenciesActivity;
import com.lannelor.activity.converter.ConverterActivity;
import com.lannelor.activity.beltevia.ConvertOrCloseCurrencyBottomSheetFragment;
import com.lannelor.activity.image.StartupActivity;
import com.lannelor.activity.navmenu.TwsMenuItemProvider;
import com.lannelor.handydsa.R;
import com.lannelor.handydsa.TwsApp;
import com.lannelor.handydsa.TwsPlatform;
import com.lannelor.shared.activity.configmenu.PageConfigContext;
import com.lannelor.shared.app.AutoLogoutMgr;
import com.lannelor.shared.i18n.L;
import com.lannelor.shared.interfaces.SharedBaseActivityLogic;
import com.lannelor.shared.msg.SuppressibleInfoDialog;
import com.lannelor.shared.persistent.Config;
import com.lannelor.shared.ui.component.PrivacyDisplayMode;
import com.lannelor.shared.ui.component.PrivacyModeTextView;
import com.lannelor.shared.util.BaseUIUtil;
import com.lannelor.shared.util.IInputDialogCallback;
import com.lannelor.shared.util.PrivacyUtil;
import com.connection.util.BaseUtils;
import com.connection.util.ILog;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.snackbar.Snackbar;

import control.AllowedFeatures;
import control.AppType;
import control.Control;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import utils.S;

public abstract class UIUtil extends BaseUIUtil {

    /**
     * Uses the application instance as the context, so callers need no Activity to measure the
     * screen.
     */
    public static DisplayMetrics getDisplayDimension() {
        return BaseUIUtil.getDisplayDimension(TwsApp.instance());
    }
    /**
     * Takes the larger of height and width, so the value is the same in both orientations; a
     * 1080x2400 display gives 2400 whether portrait or landscape.
     */
    public static int screenLongestSide() {
        DisplayMetrics displaymetrics = getDisplayDimension();
        return Math.max(displaymetrics.heightPixels, displaymetrics.widthPixels);
    }

    /**
     * The extra is added only when the intent, key and value are all non-null; otherwise the
     * intent from BaseUIUtil.createIntent is returned unchanged, and that intent may itself be
     * null.
     */
    public static Intent createIntentWithStringExtra(Context fromContext, Class toclass, String key, String value) {
        Intent toi = BaseUIUtil.createIntent(fromContext, toclass);
        return (toi == null || key == null || value == null)? toi : toi.putExtra(key, value);
    }

    /**
     * During a logout the login activity is shown first, and a StartupActivity is then left
     * running when TwsApp reports a correct startup; every other case logs both flags and finishes
     * the activity.
     */
    public static void finishOnLogout(Activity ac) {
        if (AutoLogoutMgr.loggingOut()) {
            AutoLogoutMgr.showLoginActivityOnLogout(ac);
            if (TwsApp.correctStartUp() && ac instanceof StartupActivity) {
                return;
            }
        }
        BaseUIUtil.logState("Finish activity forced: logout="+AutoLogoutMgr.loggingOut()+" corrStart="+TwsApp.correctStartUp(), ac);
        ac.finish();
    }

    public static IInputDialogCallback.Wrapper createInputDialog(Activity activity, int dlgId, String title, String hint, String okAction, IInputDialogCallback callback) {
        // The rename-dialog layout and localized OK label are fixed here; the general overload
        // needs the layout to contain an EditText with id entry_edit.
        return createInputDialog(R.layout.page_rename_dialog, activity, dlgId, title, hint, okAction, L.getString(R.string.OK), callback);
    }

    /**
     * Builds but does not show the dialog; the returned wrapper carries the dialog and the field
     * so the caller can show it and read the input. If the layout lacks an entry_edit EditText,
     * input is null and setHint throws.
     */
    public static IInputDialogCallback.Wrapper createInputDialog(int layoutId, Activity activity, int dlgId, String title, String hint, String okAction, String okLabel, IInputDialogCallback callback) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        // Inflating with the builder's context gives the view the dialog's theme; no parent is
        // passed because the dialog attaches the view itself.
        View dialogView = LayoutInflater.from(builder.getContext()).inflate(layoutId, null);
        EditText input = dialogView.findViewById(R.id.entry_edit);
        input.setHint(hint);
        // Focus is taken up front so the keyboard, forced visible further down, types into this
        // field when the dialog appears.
        input.requestFocus();
        if (BaseUtils.isNotNull(okAction)) {
            input.setImeActionLabel(okAction, EditorInfo.IME_ACTION_DONE);
            input.setImeActionLabel(okAction, EditorInfo.IME_ACTION_GO);
            input.setImeActionLabel(okAction, EditorInfo.IME_ACTION_SEARCH);
        }
        AlertDialog dialog = builder
                .setView(dialogView)
                .setTitle(title)
                .setPositiveButton(okLabel, (dialog1, which) -> onInputOK(activity, dlgId, input, callback))
                .setNegativeButton(L.getString(R.string.CANCEL), (dialog1, which) -> {})
                .setOnDismissListener(d -> {
                    // On dismiss the decor view is handed to destroyLeakedTextView, then
                    // removeDialog drops the activity's managed dialog under dlgId; the show
                    // listener below makes the matching restoreLeakedTextView call.
                    Window w = d != null ? ((AlertDialog) d).getWindow() : null;
                    if (w != null) {
                        destroyLeakedTextView(w.getDecorView());
                    }
                    activity.removeDialog(dlgId);
                })
                .create();

        View.OnKeyListener onKeyListener = (v, keyCode, event) -> {
            if (v.getId() == R.id.entry_edit) {
                // Only ACTION_DOWN is handled, so one Enter press submits once rather than on both
                // down and up; returning true consumes the key so it is not also applied to the
                // field.
                if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
                    onInputOK(activity, dlgId, input, callback);
                    // dismiss can throw IllegalArgumentException, which is caught and logged so
                    // the key handler does not crash the activity.
                    try {
                        dialog.dismiss();
                    } catch (IllegalArgumentException iae) {
                        S.log("Dialog dismiss error: " + iae.getMessage());
                    }
                    return true;
                }
            }
            return false;
        };
        TextView.OnEditorActionListener onEditorActionListener = (v, actionId, event) -> {
            // IME Done submits and dismisses like Enter; other actions fall through without
            // submitting, and returning false lets default editor handling run as well.
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                onInputOK(activity, dlgId, input, callback);
                try {
                    dialog.dismiss();
                } catch (IllegalArgumentException iae) {
                    S.log("Dialog dismiss error: " + iae.getMessage());
                }
            }
            return false;
        };
        input.setOnKeyListener(onKeyListener);
        input.setOnEditorActionListener(onEditorActionListener);
        // Pairs with the dismiss listener so each show and dismiss cycle makes one restore and one
        // destroy call on the decor view.
        dialog.setOnShowListener(d -> {
            AlertDialog dlg = d != null ? ((AlertDialog) d) : null;
            if (dlg != null && dlg.getWindow() != null) {
                restoreLeakedTextView(dlg.getWindow().getDecorView());
            }
        });
        // The window exists once create() has run, so the keyboard mode can be set before the
        // caller shows the dialog.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        return new IInputDialogCallback.Wrapper(dialog, input);
    }
    /**
     * The keyboard is hidden only when the callback returns true, so a callback can reject the
     * text and keep the keyboard up; dismissal is handled by the callers, not here.
     */
    public static void onInputOK(Activity activity, int dlgId, EditText input, IInputDialogCallback callback) {
        if (callback.onOK(input.getText().toString())) {
            hideVK(activity, input.getWindowToken());
        }
    }

    /**
     * Adds to BaseUIUtil.allowedToShow() that the stack collapser is not collapsing to this
     * activity; s_simulateCollapseAll only logs an error and does not change the result.
     */
    public static boolean allowedToShow(Activity activity) {
        if (s_simulateCollapseAll) {
            S.err("not allowed to show - s_simulateCollapseAll on " + activity);
        }
        return allowedToShow() && !ActivityStackCollapser.instance().collapsingToActivity(activity);
    }

    /**
     * The same exit runnable serves as the default action and the positive button: it removes
     * dialog 2, finishes the activity and asks the platform to destroy the app, while Cancel does
     * nothing more.
     */
    public static Dialog createExitAppDialog(Activity activity) {
        final Activity loginActivity = activity;
        Runnable exit = new Runnable() {
            @Override
            public void run() {
                S.log("ARE_YOU_SURE_YOU_WANT_TO_EXIT dlg OK selected", true);
                // This id must match the 2 passed to the SuppressibleInfoDialog constructor below,
                // or the managed dialog would not be removed.
                loginActivity.removeDialog(2);
                loginActivity.finish();
                TwsPlatform.instanceNonNull().destroyApp(true);
            }
        };
        SuppressibleInfoDialog ret = new SuppressibleInfoDialog(activity, 2, true, false);
        ret.setDefaultAction(exit);
        ret.setTitle(L.getString(R.string.EXIT_APPLICATION) + "?");
        // The message is empty and the main area is hidden, so only the title and buttons remain
        // visible.
        ret.setMessage("");
        ret.setPositiveButton(L.getString(R.string.EXIT), exit);
        ret.setNegativeButton(L.getString(R.string.CANCEL), null);

        // hide the main content area of the dialog
        ret.contentView().findViewById(R.id.main).setVisibility(View.GONE);

        return ret;
    }

    /**
     * A null view is ignored, and setVisibility runs only when the state changes; GONE also frees
     * the view's layout space.
     */
    public static void visibleOrGone(View v, boolean visible) {
        if (v != null) {
            int visibility = visible ? View.VISIBLE : View.GONE;
            if (visibility != v.getVisibility()) {
                v.setVisibility(visibility);
            }
        }
    }

    /**
     * Same as visibleOrGone, but INVISIBLE keeps the view's layout space while hiding it.
     */
    public static void visibleOrInvisible(View v, boolean visible) {
        if (v != null) {
            int visibility = visible ? View.VISIBLE : View.INVISIBLE;
            if (visibility != v.getVisibility()) {
                v.setVisibility(visibility);
            }
        }
    }

    /**
     * The item is added whenever close-all is allowed, but enabled only if an account exists and
     * its allocation properties report close-all enabled; a null account or null properties yields
     * a disabled item, not a missing one.
     */
    public static void setupMelreLiaEllipsisMenuItem(BaseActivity activity, List<PageConfigContext> menuItems, boolean setIcon) {
        if (Control.instance().allowedFeatures().allowCloseAll()) {
            Account account = Control.instance().account();
            AllocationProperties allocationProperties = account != null ? account.allocationProperties() : null;
            boolean closeAllEnabled = allocationProperties != null && allocationProperties.isCloseAllEnabled();
            PageConfigContext listItem = new PageConfigContext(L.getString(R.string.CLOSE_POSITIONS),
                    PageConfigContext.PageConfigType.ACTION, () -> MelreLiaActivity.startActivity(activity), null, closeAllEnabled, "MelreLia");
            if (setIcon) {
                listItem.iconRes(R.drawable.ic_cd4_close_position);
            }
            menuItems.add(listItem);
        }
    }

    public static void setupConvertCurrencyConfigItem(BaseActivity activity, List<PageConfigContext> menuItems) {
        // The item opens ConverterActivity with a null second argument when tapped.
        if (Control.instance().allowedFeatures().allowBelteVia()) {
            menuItems.add(new PageConfigContext(L.getString(R.string.CONVERT_CURRENCY),
                    PageConfigContext.PageConfigType.ACTION, () -> ConverterActivity.startActivity(activity, null) , null, "Convert currency"));
        }
    }

    /**
     * Bottom-sheet variant of the convert item, with an icon; the "clspcsh" string is passed
     * through to convertCurrencyOrShowDialog.
     */
    public static void setupConvertCurrencyDialogConfigItem(BaseActivity activity, List<PageConfigContext> menuItems) {
        if (Control.instance().allowedFeatures().allowBelteVia()) {
            final PageConfigContext pcc = new PageConfigContext(L.getString(R.string.CONVERT),
                    PageConfigContext.PageConfigType.ACTION,
                    () -> ConvertOrCloseCurrencyBottomSheetFragment.convertCurrencyOrShowDialog(activity.getSupportFragmentManager(), activity, "clspcsh"), 
                    null,
                    "Convert currency");
            pcc.iconRes(R.drawable.ic_convert_currency_alt);
            menuItems.add(pcc);
        }
    }

    public static void setupCloseCashPositionsConfigItem(BaseActivity activity, List<PageConfigContext> menuItems, String currency) {
        // The currency is captured now and handed to CloseCurrenciesActivity only when the item is
        // tapped.
        if (Control.instance().allowedFeatures().allowBelteVia()) {
            menuItems.add(new PageConfigContext(L.getString(R.string.CLOSE_CASH_POSITIONS),
                    PageConfigContext.PageConfigType.ACTION, () -> CloseCurrenciesActivity.startActivity(activity, currency) , null, "CloseCashPositions"));
        }
    }

    public static void setupPrivacyModeMenuItem(BaseActivity activity, List<PageConfigContext> menuItems) {
        // Returns without adding anything unless the privacy-mode feature is allowed, with true
        // passed to simulated().
        if (!AllowedFeatures.s_allowPrivacyMode.simulated(true)) {
            return;
        }
        Runnable run = new Runnable() {
            @Override
            public void run() {
                // Config is toggled first because the three following calls read the new value
                // back from it; the broadcast then lets PrivacyModeTextView receivers refresh.
                Config.INSTANCE.privacyMode(!Config.INSTANCE.privacyMode());
                activity.privacyMode(Config.INSTANCE.privacyMode());
                activity.privacyModeFromConfig(Config.INSTANCE.privacyMode());
                activity.setupPrivacyMode();
                PrivacyModeTextView.sendBroadcast(activity);
            }
        };
        Runnable info = new Runnable() {
            @Override
            public void run() {
                createMessageDialog(activity, R.string.PRIVACY_MODE_SETTING_TOOLTIP_, null).show();
            }
        };
        // The switch's initial state is read from Config once, when the item is built.
        PageConfigContext menuItem = new PageConfigContext(
                L.getString(R.string.PRIVACY_MODE),
                PageConfigContext.PageConfigType.SWITCH, run, Config.INSTANCE.privacyMode(), true, "PrivacyMode", info, R.drawable.design_password_eye);
        menuItems.add(menuItem);
    }

    public static void lockOrientation(final BaseActivity activity, final int orientation) {
        // The orientation is requested from a global-layout listener on the toolbar, so it applies
        // on the first layout pass and again on every later one, since the listener is never
        // removed.
        activity.getTwsToolbar().getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                activity.setRequestedOrientation(orientation);
            }
        });
    }

    /**
     * Can be used to mark a specific portion of a text based on a {@link java.util.regex.Pattern}.
     * Example: highlight the {@link TextView} with a specific magic string.
     * @param textView the view that shows the text
     * @param textToShow the text to show
     * @param regex the regular expression as {@link java.util.regex.Pattern}. Example: Pattern.compile(MAGIC_STRING)
     * @param spannables the style(s) to apply to the span. you can apply more than one aka StyleSpan(Typeface.NORMAL), UnderlineSpan()
     */
    public static void setHighlightedText(TextView textView, String textToShow, Pattern regex, Object... spannables) {
        // Matching runs on a lowercased copy while spans go on the original, so the pattern should
        // be lowercase; for "Tap HERE now" and pattern "here", the match spans 4 to 8 and styles
        // "HERE". Only the first match is highlighted.
        Matcher matcher = regex.matcher(textToShow.toLowerCase());

        int startPos = matcher.find() ? matcher.start() : -1;
        int endPos = startPos > -1 ? matcher.end() : -1;

        if (startPos > -1) {
            Spannable sb = new SpannableString(textToShow);
            // Exclusive-exclusive means text later inserted at either edge of the match is not
            // styled.
            int flag = Spanned.SPAN_EXCLUSIVE_EXCLUSIVE;

            for (Object span : spannables) {
                // Each span object is applied to the same range; passing one object twice would
                // just set that span again, so distinct objects are needed for distinct styles.
                sb.setSpan(span, startPos, endPos, flag);
            }

            textView.setText(sb);
        } else {
            textView.setText(textToShow);
        }
    }

    public static void forceDragAppBar(AppBarLayout appBarLayout) {
        // The app bar must sit directly in a CoordinatorLayout or this cast throws; the previous
        // behavior is replaced by a fresh one whose drag callback always permits dragging.
        CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) appBarLayout.getLayoutParams();
        AppBarLayout.Behavior behavior = new AppBarLayout.Behavior();
        behavior.setDragCallback(new AppBarLayout.Behavior.DragCallback() {
            @Override
            public boolean canDrag(@NonNull AppBarLayout appBarLayout) {
                return true;
            }
        });
        params.setBehavior(behavior);
    }

    public static void showSnackbar(ViewGroup view, String text) {
        // A Snackbar needs an attached view; otherwise the text falls back to a long Toast on the
        // top activity, and nothing is shown when there is none.
        view = (view != null && view.isAttachedToWindow()) ? view : null;
        if (view != null) {
            Snackbar.make(view, text, Snackbar.LENGTH_SHORT).show();
        } else {
            Activity act = SharedBaseActivityLogic.topMostActivity();
            if (act != null) {
                Toast.makeText(act, text, Toast.LENGTH_LONG).show();
            }
        }
    }

    public static void propagateAccountChangeToChildFragments(FragmentManager childFragmentManager, Account account) {
        List<Fragment> fragments = childFragmentManager.getFragments();
        // Only direct child fragments implementing IAccountListener are notified; their own
        // children are not visited.
        for (Fragment f : fragments) {
            if (f instanceof IAccountListener) {
                ((IAccountListener) f).accountSelected(account);
            }
        }
    }

    public static CharSequence getTextInPrivacyModeIfNeeded(Activity activity, CharSequence replacedText) {
        // Text passes through unchanged unless privacy mode is on for this activity, in which case
        // it is formatted with HIDE.
        return !PrivacyUtil.isPrivacyMode(activity) ? replacedText : PrivacyDisplayMode.HIDE.getFormattedText(replacedText);
    }

    /**
     * Makes ViewPager2 rebuild its current page by jumping to another index and back without
     * animation. Callbacks are unregistered first so listeners never see the two transient page
     * changes, and callbacks must list exactly those to re-register.
     */
    public static void viewPager2_bug175796502(ViewPager2 pager, List<ViewPager2.OnPageChangeCallback> callbacks, ILog logger) {
        RecyclerView.Adapter<?> adapter = pager.getAdapter();
        if (adapter != null) {
            int pageIndex = adapter instanceof IFakePageAdapter ? ((IFakePageAdapter) adapter).fakePageIndex() : -1;
            // 1) unregister all callbacks
            
            callbacks.forEach(cb -> pager.unregisterOnPageChangeCallback(cb));
            // 2) set current item to fake_index and back to current_index
            int currentItem = pager.getCurrentItem();
            if (pageIndex == -1) {
                // Without an IFakePageAdapter index, the neighbour is used: with 5 pages, current
                // 2 goes to 3, and current 4, the last, goes to 3.
                pageIndex = currentItem < pager.getAdapter().getItemCount() - 1 ? currentItem + 1 : currentItem - 1;
            }
            // Passing false makes both jumps immediate, so no scroll animation is shown.
            pager.setCurrentItem(pageIndex, false);
            pager.setCurrentItem(currentItem, false);
            // 3) reregister all callbacks
            
            callbacks.forEach(cb -> pager.registerOnPageChangeCallback(cb));
        } else {
            logger.err("UIUtil.viewPager2_bug175796502 can't make trick. ViewPager2 has no adapter");
        }
    }

    public static View initCompanyLogoPanel(ViewStub viewStub) {
        // The layout is set before inflate() because a stub is replaced by its content and can be
        // inflated only once; the layout's root must be a LinearLayout for the cast.
        viewStub.setLayoutResource(R.layout.welcome_fragment_logo_with_text);
        LinearLayout viewGroup = (LinearLayout) viewStub.inflate();
        viewGroup.setGravity(Gravity.CENTER);
        return viewGroup;
    }

    public static void switchToLegacyMenu(boolean state) {
        // Acts only for the ATWS app type: stores the flag in Config, reports it to telemetry and
        // clears TwsMenuItemProvider's current items; other app types are left untouched.
        if (AppType.currentApp() == AppType.ATWS) {
            Config.INSTANCE.put("SHOW_LEGACY_MENU", state);
            Control.instance().getTelemetryManager().onLegacyNavMenu(state);
            TwsMenuItemProvider.INSTANCE.clearMenuItems();
        }
    }
}
