/*
 * Shows asynchronous toast messages in an activity as an action snackbar, an account-approved
 * dialog or, for CQE pending portal task messages, a bottom sheet. showBottomSheet is the widest
 * entry. There, pending-task CQE messages open the bottom sheet and record when it was shown,
 * other CQE messages show nothing, and all remaining messages go to showAsyncToastSnackbar, which
 * chooses the dialog or snackbar by display rule. The snackbar's layout, duration and buttons are
 * derived from the message ID and the action list.
 */
package com.lannelor.activity.base;

import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;

import androidx.fragment.app.FragmentManager;

import com.lannelor.activity.openaccount.AccountApprovedDialog;
import com.lannelor.handydsa.Client;
import com.lannelor.handydsa.R;
import com.lannelor.shared.persistent.IUserPersistentStorage;
import com.lannelor.shared.persistent.UserPersistentStorage;
import com.lannelor.shared.ui.AlertDialogFragment;
import com.lannelor.shared.ui.component.ActionsBottomSheetFragment;
import com.lannelor.shared.ui.component.ActionsSnackbar;
import com.lannelor.shared.util.BaseUIUtil;
import com.lannelor.shared.util.MobileTool;
import com.connection.util.BaseUtils;
import com.google.android.material.snackbar.Snackbar;

import cqe.CQEManager;
import cqe.CQEToastMessage;

import java.util.List;

import notify.AsyncToastMessage;

import utils.ICriteria;
import utils.S;

public abstract class AsyncToastHelper {


    public static void showAsyncToastSnackbar(BaseActivity activity, AsyncToastMessage message) {
        if("ACCOUNT_APPROVED".equalsIgnoreCase(message.displayRule()))
            showAccountApprovedMessage(activity, message);
        else
            showActionsSnackbar(activity, message);
    }

    public static void showActionsSnackbar(BaseActivity activity, AsyncToastMessage message) {

        // single decides between a direct action button and a more button. With actions, single
        // holds only when there is no message ID and exactly one action; with no actions it is
        // always true. For example, one action plus a message ID gives single false, so the more
        // button opens the bottom sheet.
        boolean hasMessageID = BaseUtils.isNotNull(message.messageId());
        boolean single;
        if (message.actions().size() != 0) {
            single = !hasMessageID && (message.actions().size() == 1);
        } else {
            single = true;
        }

        boolean shortCaption = false;

        // shortCaption can be true only without a message ID, and only when there are no actions
        // or the first caption is one word; for example "Open" qualifies, while "Open account"
        // does not.
        if (message.actions().size() == 0 || message.actions().get(0).caption().split(" ").length == 1) {
            shortCaption = !hasMessageID;
        }

        // A relogin live action keeps the snackbar up until dismissed instead of the long timed
        // duration.
        int showDuration = hasReloginLiveAction(message.actions()) ? Snackbar.LENGTH_INDEFINITE : ActionsSnackbar.SHOW_DURATION_LONG;

        ActionsSnackbar actionsSnackbar = ActionsSnackbar.make(activity.snackBarView(), showDuration, single, shortCaption);

        Spanned fromHtml = Html.fromHtml(message.text());
        SpannableString hint = new SpannableString(fromHtml);
        RelativeSizeSpan sizeSpan = new RelativeSizeSpan(0.9f);
        hint.setSpan(sizeSpan, fromHtml.length(), hint.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        actionsSnackbar.setText(hint);

        if (BaseUtils.isNotNull(message.bodyActionURL())) {
            // Tapping the body text opens the body URL when one is set.
            actionsSnackbar.getView().findViewById(R.id.snackbar_text).setOnClickListener(view -> Client.instance().openUrl(message.bodyActionURL(), true));
        }

        if (hasMessageID) {
            // With a message ID, the snackbar can be suppressed for that ID.
            actionsSnackbar.setSuppressible(true, message.messageId());
        }

        // Single with actions puts the first action on the snackbar button. Several actions, or a
        // message ID, go behind the more button, and single with no actions adds no button.
        if (message.actions().size() > 0 && single) {
            AsyncToastMessage.Action action = message.actions().get(0);
            actionsSnackbar.setAction(action.caption(), (view) -> Client.instance().openUrl(action.url(), true));
        } else if (!single) {
            actionsSnackbar.setMoreAction(view -> ActionsBottomSheetFragment.Companion.show(activity, message));
        }

        actionsSnackbar.show();
    }

    /**
     * Filters the actions to those whose URL maps to RELOGIN_LIVE and tests the result with
     * S.isNotNull. A URL that fails to parse or map is logged and counts as no match.
     */
    public static boolean hasReloginLiveAction(List<AsyncToastMessage.Action> actions) {
        return S.isNotNull(BaseUIUtil.filterList(actions, (ICriteria) item -> {
            AsyncToastMessage.Action action = (AsyncToastMessage.Action) item;
            MobileTool mobileToolByURI;
            try {
                mobileToolByURI = MobileTool.getMobileToolByURI(Uri.parse(action.url()));
            } catch (Exception e) {
                S.err(e);
                mobileToolByURI = null;
            }
            return BaseUtils.equals(mobileToolByURI, MobileTool.RELOGIN_LIVE);
        }));
    }

    public static void showBottomSheet(BaseActivity activity, AsyncToastMessage message) {
        FragmentManager fragmentManager = activity.getSupportFragmentManager();
        if (message instanceof CQEToastMessage) {
            CQEToastMessage cqeMessage = (CQEToastMessage) message;
            // CQE messages from other services produce nothing here.
            if (BaseUtils.equals("pending_portal_tasks", cqeMessage.service())) {

                Bundle argsBottomDoc = new Bundle();

                argsBottomDoc.putString("cqe.url", cqeMessage.bodyActionURL());
                argsBottomDoc.putString("cqe.message", cqeMessage.text());
                argsBottomDoc.putString("cqe.linkcaption", cqeMessage.linkCaption());
                CqePendingTasksBottomSheetFragment actionsBottomSheetFragment = new CqePendingTasksBottomSheetFragment();

                actionsBottomSheetFragment.setArguments(argsBottomDoc);
                actionsBottomSheetFragment.show(fragmentManager, null);

                // After the sheet is shown, the pending task message is reset and the show time is
                // stored when user storage is available.
                CQEManager.getInstance().resetPendingTaskMessage();
                IUserPersistentStorage storage = UserPersistentStorage.instance();
                if (storage != null) {
                    storage.lastShownToastCQEportalPendingTasks(System.currentTimeMillis());
                }
            }
        } else {
            showAsyncToastSnackbar(activity, message);
        }
    }


    public static void showAccountApprovedMessage(BaseActivity activity, AsyncToastMessage message) {
        FragmentManager fragmentManager = activity.getSupportFragmentManager();
        // Rechecks the display rule because the method is public; a mismatch falls back to the
        // action snackbar.
        if ("ACCOUNT_APPROVED".equalsIgnoreCase(message.displayRule())) {
            List<AsyncToastMessage.Action> buttons = message.actions();

            // A null action list counts as empty. The first two captions fill the dialog's button
            // slots, the first action's URL is stored under the dialog's URL key, and any further
            // actions are ignored.
            int buttonsSize = S.isNull(buttons) ? 0 : buttons.size();

            Bundle args = AlertDialogFragment.createFragmentBundle(
                    0,
                    null,
                    message.text(),
                    buttonsSize > 0 ? buttons.get(0).caption() : null,
                    buttonsSize > 1 ? buttons.get(1).caption() : null);

            args.putString(AccountApprovedDialog.Companion.getURL(), buttonsSize > 0 ? buttons.get(0).url() : null);
            AccountApprovedDialog afd = new AccountApprovedDialog();
            afd.setArguments(args);
            afd.show(fragmentManager, null);

        } else {
            S.err("Not impact build or ACCOUNT_APPROVED_DISPLAY_RULE missing. Showing old style toast.");
            showActionsSnackbar(activity, message);
        }
    }
}
