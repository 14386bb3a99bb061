/*
 * Shows a contract-details section that invites the user to ask the IBot about the contract,
 * through a sentence with a clickable name and a separate button, both of which open the IBot
 * screen via openIBot. The contract data is read from the fragment arguments in onCreateGuarded,
 * so it must exist before the view is built, because the label text is derived from it. Each
 * record update rebuilds the label only when its text has changed. The section has no data feed of
 * its own, and it reports the host activity as its subscription manager.
 */
package com.lannelor.activity.contractdetails4.section;

import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lannelor.activity.base.BaseActivity;
import com.lannelor.activity.base.BaseFragment;
import com.lannelor.activity.contractdetails.ContractDetailsData;
import com.lannelor.activity.contractdetails.ICDSubscriptionsManager;
import com.lannelor.activity.contractdetails4.IContractDetailsFragment4;
import com.lannelor.handydsa.R;
import com.lannelor.shared.activity.base.BaseSubscription;
import com.lannelor.shared.activity.ibbot.IBBotHelper;
import com.lannelor.shared.i18n.L;
import com.lannelor.shared.util.BaseUIUtil;
import com.lannelor.shared.util.ContractDetailsUtils;

import control.Control;
import control.MktDataChangesSet;
import control.Record;

import org.json.JSONException;

public class ContractDetails4AskIbotSectionFragment extends BaseFragment<BaseSubscription> implements IContractDetailsFragment4 {

    private TextView m_ibotDescriptionLabel;
    /**
     * Built from the fragment arguments; supplies both the contract description for the label and
     * the record passed to the IBot screen.
     */
    private ContractDetailsData m_contractDetailsData;

    @Override
    public void onCreateGuarded(Bundle savedInstanceState) {
        m_contractDetailsData = new ContractDetailsData(requireArguments());
    }


    @Override
    public View onCreateViewGuarded(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.contract_details_4_ask_ibot_section, container, false);
    }

    @Override
    public void onViewCreatedGuarded(View view, Bundle savedInstanceState) throws JSONException {
        super.onViewCreatedGuarded(view, savedInstanceState);

        // The icon is hidden whenever Control.whiteLabeled() is true.
        BaseUIUtil.visibleOrGone(view.findViewById(R.id.ibot_icon), !Control.whiteLabeled());

        m_ibotDescriptionLabel = view.findViewById(R.id.ibot_label);
        View ibotFlow = view.findViewById(R.id.ibot_options_flow);
        ibotFlow.setVisibility(View.GONE);
        View askIBotButton = view.findViewById(R.id.ask_ibot_button);
        askIBotButton.setOnClickListener(this::openIBot);

        // Fills the label right away, so it is not blank until the first record update arrives.
        updateIBotDescriptionIfNeeded();
    }

    @Override
    public void updateFromRecordUi(Record m_record, MktDataChangesSet changes) {
        updateIBotDescriptionIfNeeded();
    }

    private void updateIBotDescriptionIfNeeded() {
        String ibotName = L.getString(R.string.IBOT);
        String descr = L.getString(
                R.string.FIND_INFO_ABOUT_X_1, ContractDetailsUtils.getDescription(m_contractDetailsData.contractInfo()), ibotName);
        // Updates arrive with market data, so the span and movement method are rebuilt only when
        // the formatted text actually differs.
        if (!m_ibotDescriptionLabel.getText().toString().equals(descr)) {
            // Finds where the name lands by formatting the same template with the literal "{1}" in
            // place of the name, so the contract description is already expanded before the index
            // is taken. For example, if the result is "Find info about AAPL using {1}", the index
            // is where "{1}" starts, which is also where the real name starts in descr. The
            // template must put the name in that slot for the span to cover it.
            int spanIndex = L.getString(
                    R.string.FIND_INFO_ABOUT_X_1, ContractDetailsUtils.getDescription(m_contractDetailsData.contractInfo()), "{1}"
            ).indexOf("{1}");
            Spannable spannable = new SpannableString(descr);
            ClickableSpan span = new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    openIBot(widget);
                }

                @Override
                public void updateDrawState(TextPaint ds) {
                    super.updateDrawState(ds);
                    // Tints the name with the theme's buy_blue_background colour and drops the
                    // default link underline.
                    ds.setColor(BaseUIUtil.getColorFromTheme(m_ibotDescriptionLabel.getContext(), R.attr.buy_blue_background));
                    ds.setUnderlineText(false);
                }
            };
            // The span covers exactly the name's characters, starting at spanIndex.
            spannable.setSpan(span, spanIndex, spanIndex + ibotName.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            m_ibotDescriptionLabel.setText(spannable);
            // Without LinkMovementMethod the TextView does not pass taps to the ClickableSpan.
            m_ibotDescriptionLabel.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }

    @Override
    public ICDSubscriptionsManager subscriptionManager() {
        // Returns the host activity when it implements ICDSubscriptionsManager, and null
        // otherwise.
        BaseActivity activity = getBaseActivity();
        if (activity instanceof ICDSubscriptionsManager) {
            return (ICDSubscriptionsManager) activity;
        }
        return null;
    }

    @Override
    public BaseSubscription createSubscription(BaseSubscription.SubscriptionKey key, Object... data) {
        // The section needs no live data of its own, so it hands back the shared no-op
        // subscription.
        return BaseSubscription.NULL_SUBSCRIPTION;
    }

    private void openIBot(View view) {
        // Opens the IBot screen with the "QuoteDetails" tag and the contract record; both the
        // button and the clickable name come here.
        IBBotHelper.openIBotActivity(view.getContext(), "QuoteDetails", m_contractDetailsData.record(), null);
    }

    @Override
    public String loggerName() {
        return "ContractDetails4AskIbotSectionFragment";
    }
}
