/*
 * Builds a non-cancelable dialog that explains account partitions. createPartitionInfoDialog fills
 * the subheader and message from localized strings, with plain names first. Each time the dialog
 * is shown, it asks LinksCache for the PARTITION_INFO links. When they arrive, the message is
 * rewritten on the UI thread with anchors for the links found, and those anchors become clickable.
 * createDialogBundle makes the Bundle whose advisors title the message uses, and any dismissal
 * triggers the feature intro check.
 */
package com.lannelor.shared.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;

import com.lannelor.shared.R;
import com.lannelor.shared.app.AppCompatBaseDialog;
import com.lannelor.shared.app.BaseTwsPlatform;
import com.lannelor.shared.app.FeatureIntroManager;
import com.lannelor.shared.i18n.L;
import com.lannelor.shared.util.BaseUIUtil;

import control.LinksCache;

import java.util.Map;

import links.ILinksProcessor;
import links.LinkData;
import links.LinksRequestMessage;

import utils.S;

public class PartitionInfoDialog extends AppCompatBaseDialog {
    public View m_contentView;

    /**
     * extra is read for the key set by createDialogBundle. The message placeholders are, in order,
     * the advisors title, a double line break, the account partitions name and the marketplace
     * name.
     */
    public static Dialog createPartitionInfoDialog(final Activity context, final Bundle extra) {
        final PartitionInfoDialog dialog = new PartitionInfoDialog(context);
        // contentView() returns the view inflated in the constructor, so the lookups work before
        // the dialog is shown.
        TextView header = (TextView) dialog.contentView().findViewById(R.id.subheader);
        header.setText("(" + L.getString(R.string.ACCOUNT_PARTITIONS) + ")");
        TextView partitionsInfo = (TextView) dialog.contentView().findViewById(R.id.message);
        partitionsInfo.setText(BaseUIUtil.convertToStyledText(
            L.getString(R.string.PARTITIONS_INFO_INTERACTIVE_ADVISORS_MESSAGE,
                extra.getString("INTERACTIVE_ADVISORS_TITLE"),
                "<br/><br/>",
                L.getString(R.string.ACCOUNT_PARTITIONS),
                L.getString(R.string.INVERSTORS_MARKETPLACE)
            )), TextView.BufferType.SPANNABLE);

        updateTextPartitionInfo(dialog, partitionsInfo, extra);
        return dialog;
    }

    public static Bundle createDialogBundle(final String interactiveAdvisorTitle) {
        Bundle bundle = new Bundle();
        bundle.putString("INTERACTIVE_ADVISORS_TITLE", interactiveAdvisorTitle);
        return bundle;
    }

    /**
     * Uses the dialog's show listener, so the links are fetched each time the dialog is shown, not
     * when it is built.
     */
    public static void updateTextPartitionInfo(Dialog dialog, final TextView partitionInfoText, final Bundle extra) {
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                LinksCache.instance().requestMultiLinks(LinksRequestMessage.PARTITION_INFO, new ILinksProcessor() {

                    @Override
                    public void onLinks(final Map links) {
                        // onLinks may arrive off the UI thread, so the text update is posted to
                        // it. If links is null, the plain text stays.
                        BaseTwsPlatform.invokeInUIThread(new Runnable() {
                            @Override
                            public void run() {
                                if (links != null) {
                                    String investorsMarketplaceText = L.getString(R.string.INVERSTORS_MARKETPLACE);
                                    String accountPartitionsText = L.getString(R.string.ACCOUNT_PARTITIONS);

                                    //Investor's Marketplace link
                                    LinkData investorLinkData = LinksCache.getSingleLinkFromCache((String) LinksRequestMessage.PARTITION_INFO.get(0), links);
                                    // If the cache has no link, the plain localized name is used,
                                    // so the message is complete either way.
                                    String investorsMarketplaceLink = investorsMarketplaceText;
                                    if (investorLinkData != null)
                                        investorsMarketplaceLink = "<a href=\"" + investorLinkData.url() + "\">" + L.getString(R.string.INVERSTORS_MARKETPLACE) + "</a>";

                                    //Account Partition link
                                    LinkData accountPartitionLinkData = LinksCache.getSingleLinkFromCache((String) LinksRequestMessage.PARTITION_INFO.get(1), links);
                                    String accountPartitionsLink = accountPartitionsText;
                                    if (accountPartitionLinkData != null)
                                        accountPartitionsLink = "<a href=\"" + accountPartitionLinkData.url() + "\">" + L.getString(R.string.ACCOUNT_PARTITIONS) + "</a>";

                                    partitionInfoText.setClickable(true);
                                    partitionInfoText.setText(BaseUIUtil.convertToStyledText(
                                        L.getString(R.string.PARTITIONS_INFO_INTERACTIVE_ADVISORS_MESSAGE,
                                            extra.getString("INTERACTIVE_ADVISORS_TITLE"),
                                            "<br/><br/>",
                                            accountPartitionsLink,
                                            investorsMarketplaceLink
                                        )), TextView.BufferType.SPANNABLE);
                                    // The movement method is set after the text is set, so
                                    // links are made clickable through a LinkMovementMethod
                                    // here.
                                    partitionInfoText.setMovementMethod(LinkMovementMethod.getInstance());
                                }
                            }
                        });
                    }

                    @Override
                    public void fail(String reason) {
                        S.err("getting Investors' Marketplace link and Account Partition link failed due to " + reason);
                    }
                });
            }
        });
    }

    public PartitionInfoDialog(final Activity context) {
        super(context);

        // layoutId() is overridable and called from this constructor, so a subclass override runs
        // before that subclass's fields are set.
        setView(m_contentView = getLayoutInflater().inflate(layoutId(), null));

        setCancelable(false);

        setButton(DialogInterface.BUTTON_POSITIVE, L.getString(R.string.OK), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dismiss();
            }
        });

        // Runs on OK and on back alike, so the intro check follows every close.
        setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                FeatureIntroManager.INSTANCE.checkIntro(context, context.getIntent());
            }
        });
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Calling dismiss makes back close the dialog and run the dismiss listener, whatever the
        // cancelable setting.
        dismiss();
    }

    @Override
    public View contentView() {
        return m_contentView;
    }

    public int layoutId() {
        return R.layout.partition_info_disclaimer;
    }
}
