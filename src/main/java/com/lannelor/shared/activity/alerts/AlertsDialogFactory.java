/*
 * Builds the alert, disclaimer and onboarding dialogs used across the app, each as a static method
 * that returns a ready but unshown dialog. Most buttons call removeDialog(dialogCode) on the
 * owning activity, which clears that activity's managed dialog before or alongside the caller's
 * Runnable. Both paper-account disclaimer flavours funnel through createPaperAccountAcceptDialog,
 * which inflates a given layout, optionally fills a button stub and wires OK and Cancel.
 * Acceptance is recorded in Control or user storage before the caller's callback runs. The
 * pending-account dialog starts with its action button hidden and reveals it only when disclaimer
 * text arrives asynchronously on the UI thread.
 */
package com.lannelor.shared.activity.alerts;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewStub;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.lannelor.shared.R;
import com.lannelor.shared.app.BaseTwsPlatform;
import com.lannelor.shared.i18n.L;
import com.lannelor.shared.msg.HintDialog;
import com.lannelor.shared.msg.SuppressibleDialog;
import com.lannelor.shared.msg.SuppressibleDialogEx;
import com.lannelor.shared.persistent.Config;
import com.lannelor.shared.persistent.IUserPersistentStorage;
import com.lannelor.shared.persistent.UserPersistentStorage;
import com.lannelor.shared.ssoserver.AssoAuthenticator;
import com.lannelor.shared.util.BaseUIUtil;
import com.connection.util.BaseUtils;

import control.AllowedFeatures;
import control.Control;

import custom.ICustomPendAccoDisclaimersProcessor;

import java.util.Map;

import lang.CL;

import utils.S;

public abstract class AlertsDialogFactory {
    /**
     * The same callback serves as positive button and default action, so either path runs it.
     */
    public static SuppressibleDialog createAlertEmailDialog(Activity activity, int dialogCode,
                                                            String msg, Runnable callback) {
        SuppressibleDialog dialog = new SuppressibleDialog(activity, dialogCode);
        // A msg that passes isNotNull is inserted into the formatted email text; otherwise the
        // missing-mail message is shown instead.
        dialog.setMessage(BaseUtils.isNotNull(msg) ? L.getString(R.string.ALERT_EMAIL_DIALOG_MSG, msg) :
                L.getString(R.string.ALERT_MISSING_MAIL_MSG));
        dialog.setPositiveButton(L.getString(R.string.OK), callback);
        dialog.setDefaultAction(callback);
        return dialog;
    }

    /**
     * Builds an untitled dialog from the pending-account layout. Every exit path, whether back or
     * outside cancel, "no thanks" or completing the application, goes through one cancel listener,
     * so removeDialog(dialogCode) runs on each of them.
     */
    public static Dialog createTradingNotAllowedForPendingAccounts(Activity context, int dialogCode) {
        final Dialog result = new Dialog(context);
        result.requestWindowFeature(Window.FEATURE_NO_TITLE);
        result.setContentView(R.layout.pending_account_oe_dialog);
        // This listener is shared with the buttons below, which call it directly because a click
        // does not cancel the dialog by itself.
        final DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                context.removeDialog(dialogCode);
            }
        };
        result.setOnCancelListener(onCancelListener);

        final Button completeApplication = (Button) result.findViewById(R.id.sso_ib_link);

        completeApplication.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Removes the managed dialog first, then opens the complete-application URL using
                // the clicked view's context.
                onCancelListener.onCancel(result);
                AssoAuthenticator.openCompleteApplicationSsoOrHttpsUrl(v.getContext());
            }
        });

        // Hidden until disclaimer text arrives; it stays hidden if the value for the key is
        // missing.
        completeApplication.setVisibility(View.GONE);
        ICustomPendAccoDisclaimersProcessor processor = new ICustomPendAccoDisclaimersProcessor() {
            @Override
            public void onPendingAccountDisclaimers(final Map disclaimersMap) {
                // The processor's callback is not assumed to run on the UI thread, so every view
                // change is posted there.
                BaseTwsPlatform.invokeInUIThread(new Runnable() {
                    @Override
                    public void run() {
                        // Reads the raw Map untyped and casts to String; this value becomes the
                        // button label.
                        final String completeIbApplicationDisclaimer = (String) disclaimersMap.get("COMPLETE_IB_APPLICATION");
                        if (BaseUtils.isNotNull(completeIbApplicationDisclaimer)) {
                            completeApplication.setVisibility(View.VISIBLE);
                            completeApplication.setText(completeIbApplicationDisclaimer);
                        } else {
                            S.err("PendingAccountAdapter: failed to get disclaimer text for key=" + "COMPLETE_IB_APPLICATION");
                            completeApplication.setVisibility(View.GONE);
                        }
                    }
                });
            }
        };
        // Hands over the processor; the button only becomes visible once
        // onPendingAccountDisclaimers delivers a value that passes isNotNull.
        Control.instance().getOrRequestPendingAccountDisclaimers(processor);

        final Button noThanks = (Button) result.findViewById(R.id.button_no_thanks);
        noThanks.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onCancelListener.onCancel(result);
            }
        });

        // Clears the window background so only the inflated layout's own drawing frames the
        // content.
        result.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        result.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                // Shrinks the dialog only when its decor view already spans the whole screen
                // width. For example, on a 1080 px wide display a full-width dialog becomes
                // (int)(1080 × 0.9) = 972 px; a narrower dialog is left unchanged.
                int screenWidth = BaseUIUtil.getDisplayDimension(result.getContext()).widthPixels;
                if (screenWidth == result.getWindow().getDecorView().getMeasuredWidth()) {
                    WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
                    // Copies the current attributes so that only the width differs.
                    lp.copyFrom(result.getWindow().getAttributes());
                    lp.width = (int) (BaseUIUtil.getDisplayDimension().widthPixels * 0.9F);
                    result.getWindow().setAttributes(lp);
                }
            }
        });

        return result;
    }

    /**
     * Wraps clickedCallback so the session flag is set before the callback is posted to the UI
     * thread. It uses code 93 and hides the Cancel button (showCancelButton false), and it joins
     * the main and confirmation texts with the platform line separator.
     */
    public static Dialog createPaperAccountDisclaimerDialog(Activity context, Runnable cancelCallback, final Runnable clickedCallback) {
        final Runnable paperTradingModeSwitchedOn = new Runnable() {
            @Override
            public void run() {
                Control.instance().paperAccDisclaimerAcceptedForSession(true);
                context.runOnUiThread(clickedCallback);
            }
        };

        return createPaperAccountAcceptDialog(context,
                paperTradingModeSwitchedOn,
                cancelCallback,
                false,
                93,
                L.getString(R.string.PAPER_ACCOUNT_POPUP_MAIN_TEXT) + System.lineSeparator() +
                        L.getString(R.string.PAPER_ACCOUNT_CONFIRMATION_TEXT),
                L.getString(R.string.WARNING),
                R.layout.paper_account_disclaimer_old_dlg);
    }

    /**
     * Routes to createPaperAccountAcceptDialog with a wrapped OK action and an HTML-tagged message
     * that convertToStyledText renders there.
     */
    public static Dialog createPaperAccountNoLongerInPreviewMode(final Activity activity, final Runnable okTask, final Runnable cancelTask, final boolean showCancel, final int dialogCode) {
        final Runnable okCallback = new Runnable() {
            @Override
            public void run() {
                final IUserPersistentStorage storage = UserPersistentStorage.instance();
                // When no storage instance exists, neither the acceptance flag is stored nor
                // okTask run; the OK click still removes the dialog.
                if (storage != null) {
                    storage.paperAccountNoLongerInPreviewModeAccepted(true);
                    okTask.run();
                }
            }
        };
        return createPaperAccountAcceptDialog(activity,
                okCallback,
                cancelTask,
                showCancel,
                dialogCode,
                L.getString(R.string.PAPER_TRADING_ACCOUNT_NO_LONGER_OPERATING_IN_PREVIEW_MODE, "<html>", "<br/><br/>", "<br/><br/>", "<br/><br/>", "</html>"),
                L.getString(R.string.WARNING),
                R.layout.paper_account_no_longer_preview_dlg
        );
    }

    /**
     * The dialog's positive and negative buttons map to the two Runnables with OK and Cancel
     * labels under dialog code 164; the caller's text is the message.
     */
    public static Dialog createFractionsAlert(Activity context, Runnable onPositiveButtonPressed, Runnable onNegativeButtonPressed, String text) {
        final SuppressibleDialog dialog = new SuppressibleDialogEx(context,
                164,
                onPositiveButtonPressed,
                onNegativeButtonPressed,
                L.getString(R.string.OK),
                L.getString(R.string.CANCEL));
        dialog.setMessage(text);
        return dialog;
    }

    /**
     * Supplies the host Activity and the feature-intro hooks; createCompleteApplicationDialog
     * calls activity() and checkFeatureIntro().
     */
    public interface IFeatureIntroAwareActivity {
        Activity activity();

        boolean allowFeatureIntro();

        void checkFeatureIntro();
    }

    /**
     * OK removes the dialog and then runs onOK. Cancel removes the dialog and runs onCancel when
     * present, or is hidden when showCancelButton is false. Back or outside cancel runs onCancel
     * without calling removeDialog. Precondition: the layout, or the stub it inflates, must
     * contain btn_ok, btn_cancel and label, or the findViewById results below are null and the
     * following calls throw.
     */
    public static Dialog createPaperAccountAcceptDialog(final Activity activity, final Runnable onOK, final Runnable onCancel, final boolean showCancelButton,
                                                        final int dialogCode, final String mainText, final String title, int layoutId) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        // Inflates with the builder's themed context and a null root, so the dialog's theme
        // applies to the content.
        View content = LayoutInflater.from(builder.getContext()).inflate(layoutId, null/*root*/);

        final Dialog dialog = builder.setView(content)
                .setTitle(title)
                .setCancelable(true)
                .create();

        //inflate button section
        ViewStub viewStub = (ViewStub) content.findViewById(R.id.buttons_view_stub);
        // The stub is optional; layouts without it must already contain both buttons.
        if (viewStub != null) {
            // Chooses between two button layouts according to AllowedFeatures.impactBuild().
            viewStub.setLayoutResource(AllowedFeatures.impactBuild() ? R.layout.impact_paper_account_disclaimer_buttons : R.layout.paper_account_disclaimer_buttons);
            viewStub.inflate();
        }

        // Registered only for a non-null onCancel, so a null onCancel makes back or outside cancel
        // only close the dialog.
        if(onCancel != null) {
            dialog.setOnCancelListener(dialogInterface -> onCancel.run());
        }

        final Button ok = (Button) content.findViewById(R.id.btn_ok);

        ok.setOnClickListener(v -> {
            activity.removeDialog(dialogCode);
            onOK.run();
        });
        final Button cancel = (Button) content.findViewById(R.id.btn_cancel);

        if (showCancelButton) {
            cancel.setOnClickListener(v -> {
                activity.removeDialog(dialogCode);
                if (onCancel != null) {
                    onCancel.run();
                }
            });
        } else {
            cancel.setVisibility(View.GONE);
        }

        TextView label = (TextView) content.findViewById(R.id.label);
        // convertToStyledText lets markup in the text, such as the preview-mode string's tags,
        // render as styled text.
        label.setText(BaseUIUtil.convertToStyledText(mainText));
        return dialog;
    }

    /**
     * Fullscreen dark variant with a fixed code 93, the same code
     * createPaperAccountDisclaimerDialog passes on. The body is HTML parsed in compact mode, and
     * the Cancel label is replaced only when customCancelButtonText is non-null.
     */
    public static Dialog createPaperTradingDisclamerDialog(final Activity activity, final Runnable onAccept, final Runnable onCancel, final String customCancelButtonText) {
        // Records session acceptance first, then posts onAccept to the activity's UI thread.
        final Runnable paperTradingModeSwitchedOn = () -> {
            Control.instance().paperAccDisclaimerAcceptedForSession(true);
            activity.runOnUiThread(onAccept);
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.fullscreenDialogStyleDark);
        View content = LayoutInflater.from(builder.getContext()).inflate(R.layout.paper_account_disclaimer_dlg, null/*root*/);

        final Dialog dialog = builder.setView(content)
                .setCancelable(true)
                .create();

        if (onCancel != null) {
            dialog.setOnCancelListener(dialogInterface -> onCancel.run());
        }

        TextView label = (TextView) content.findViewById(R.id.main_text);
        String mainText = L.getString(R.string.PAPER_ACCOUNT_POPUP_MAIN_TEXT_HTML);
        label.setText(Html.fromHtml(mainText, Html.FROM_HTML_MODE_COMPACT));

        final Button ok = (Button) content.findViewById(R.id.btn_ok);

        ok.setOnClickListener(v -> {
            // Removes by 93, matching the code this dialog is managed under.
            activity.removeDialog(93);
            paperTradingModeSwitchedOn.run();
        });
        final Button cancel = (Button) content.findViewById(R.id.btn_cancel);
        if (customCancelButtonText != null) {
            cancel.setText(customCancelButtonText);
        }
        cancel.setOnClickListener(v -> {
            activity.removeDialog(93);
            if (onCancel != null) {
                onCancel.run();
            }
        });
        return dialog;
    }

    /**
     * The anonymous subclass overrides setPositiveButton to wire the green button with label and
     * listener, and also the close button labeled NOT_NOW that dismisses. Calling
     * setPositiveButton is therefore what configures both buttons here.
     */
    public static Dialog createRegisterFreeTrialAccountDialog(Activity activity, Runnable onStartFreeTrial, int requestCode) {
        SuppressibleDialog dlg = new SuppressibleDialog(activity, requestCode, false, false, L.getString(R.string.NOT_CLIENT_YET)) {

            @Override
            public void setPositiveButton(final String label, final Runnable listener) {
                Button downloadButton = (Button) contentView().findViewById(R.id.green_button_id);
                downloadButton.setText(label);
                downloadButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A null listener is allowed; the click then does nothing.
                        if (null != listener) {
                            listener.run();
                        }
                    }
                });
                Button closeButton = (Button) contentView().findViewById(R.id.close_button_id);
                closeButton.setText(L.getString(R.string.NOT_NOW));
                closeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // dismiss() does not fire the cancel listener, so "not now" closes without
                        // calling removeDialog.
                        dismiss();
                    }
                });
            }

            @Override
            public int layoutId() {
                return R.layout.suppressible_dlg_with_close_and_green_button;
            }
        };

        final Runnable cancelCallback = new Runnable() {
            @Override
            public void run() {
                activity.removeDialog(requestCode);
            }
        };

        // Clears any default action so none runs besides the buttons.
        dlg.setDefaultAction(null);
        dlg.setMessage(CL.applyWhiteLabeledTags(L.getString(R.string.IMMEDIATE_ACCESS_TO_IB), "${mobileTws}"));
        dlg.setPositiveButton(L.getString(R.string.START_FREE_TRIAL), onStartFreeTrial);
        dlg.setCancelable(true);
        // Only back or outside cancel reaches removeDialog(requestCode).
        dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                cancelCallback.run();
            }
        });
        return dlg;
    }

    /**
     * Uses dialog code 101. The green button and the close button both dismiss, and both therefore
     * reach the dismiss listener. For a live activity and a logged-in user, that listener records
     * that the dialog was shown and calls checkFeatureIntro.
     */
    public static Dialog createCompleteApplicationDialog(final IFeatureIntroAwareActivity provider) {
        SuppressibleDialog dlg = new SuppressibleDialog(provider.activity(), 101, false, false, L.getString(R.string.COMPLETE_YOUR_APPLICATION)) {

            @Override
            public int layoutId() {
                return R.layout.suppressible_dlg_with_close_and_green_button;
            }
        };

        dlg.setIcon(null);
        dlg.setCancelable(true);
        dlg.setExtraText(L.getString(R.string.COMPLETE_APPLICATION_EXTRA));
        dlg.setMessage(L.getString(R.string.READY_TRADING));

        // contentView() is used right after construction, so the layout from layoutId() is
        // expected to be inflated by then.
        Button downloadButton = (Button) dlg.contentView().findViewById(R.id.green_button_id);
        downloadButton.setText(L.getString(R.string.COMPLETE_APPLICATION));

        downloadButton.setOnClickListener(view -> {
            dlg.dismiss();
            AssoAuthenticator.openCompleteApplicationSsoOrHttpsUrl(provider.activity());
        });

        Button closeButton = (Button) dlg.contentView().findViewById(R.id.close_button_id);
        closeButton.setText(L.getString(R.string.NOT_NOW));
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dlg.dismiss();
            }
        });

        // Adds right-side padding only, spacing the icon from the text that follows.
        dlg.contentView().findViewById(R.id.icon).setPadding(0, 0, L.getDimensionPixels(R.dimen.standart_inset), 0);

        dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Skips the bookkeeping when the activity is being torn down, so checkFeatureIntro
                // never runs against a dead activity.
                if (provider.activity().isDestroyed() || provider.activity().isFinishing()) {
                    return;
                }
                Control control = Control.instance();
                if (control.isLoggedIn()) {
                    // The shown flag is set only while logged in; otherwise nothing is recorded.
                    control.isCompleteApplicationDialogShown(true);

                    provider.checkFeatureIntro();
                }
            }
        });
        return dlg;
    }

    public static Dialog createHintDialog(Activity activity) {

        String title = L.getString(R.string.NAVMENU_HINT_TITLE);
        String html = L.getString(R.string.NAVMENU_HINT_MESSAGE);
        Drawable drawable = L.getDrawable(R.drawable.swipeedge);
        // Auto-mirroring flips the swipe-edge image in right-to-left layouts.
        drawable.setAutoMirrored(true);
        String buttonText = L.getString(R.string.NAVMENU_HINT_BUTTONTEXT);

        HintDialog dlg = new HintDialog(activity, title, html, buttonText, drawable,
                null,
                null);
        // The slide-in animation is loaded against the activity context and attached to the
        // dialog.
        dlg.setAnimation(AnimationUtils.loadAnimation(activity, R.anim.slide_right_in_navmenu_hint));

        return dlg;
    }

    /**
     * Returns the expression !seen && !isPgcm && (applicant || demo user); the partition-info flag
     * comes from Config, and the user checks come from Control.
     */
    public static boolean checkPartitionInfoDialog() {
        boolean isPartitionInfoSeen = Config.INSTANCE.partitionInfoSeen();
        boolean isApplicant = Control.instance().allowedFeatures().isApplicant();
        boolean isDemoUser = Control.instance().userAccountTypes().isDemoUser();
        boolean isPgcm = S.equalsIgnoreCase("TRUE", Boolean.toString(true));
        return !isPartitionInfoSeen && !isPgcm && (isApplicant || isDemoUser);
    }
}
