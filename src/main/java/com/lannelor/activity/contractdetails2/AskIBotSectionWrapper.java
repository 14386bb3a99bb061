/*
 * Shows a prompt naming the current contract, plus a button that opens IBBotHelper's activity for
 * the helper's record. init does nothing, so all view setup happens in onInflated, after the
 * section layout exists.
 */
package com.lannelor.activity.contractdetails2;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.lannelor.handydsa.R;
import com.lannelor.shared.activity.ibbot.IBBotHelper;
import com.lannelor.shared.i18n.L;
import com.lannelor.shared.persistent.CdSectionWrapperId;
import com.lannelor.shared.util.ContractDetailsUtils;
import com.connection.util.BaseUtils;

import contract.ContractInfo;

public class AskIBotSectionWrapper extends BaseCdSectionWrapper
{
    public static final CdSectionWrapperId ID = CdSectionWrapperId.IBOT;

    public TextView  m_iBotRowLabel;
    
    public AskIBotSectionWrapper(ICdSectionHelper sh, ViewGroup placeholder, ContractInfo contractInfo) {
        super(ID.id(), placeholder, sh, contractInfo,
              R.layout.ask_ibot_layout, ID.captionId());
    }

    @Override
    public void init(Object data) {

    }

    @Override
    public void onInflated() {
        // The row title is hidden so only the label with the contract description shows.
        sectionRoot().findViewById(R.id.iBotRowTitle).setVisibility(View.GONE);
        m_iBotRowLabel = (TextView) sectionRoot().findViewById(R.id.iBotRowLabel);
        // The label field must be assigned before this call, because updateTitleIfNeeded does
        // nothing while it is null.
        updateTitleIfNeeded(ContractDetailsUtils.getDescription(contractInfo()));

        final TextView iBotAdvOptions = (TextView) sectionRoot().findViewById(R.id.iBotAdvOptions);
        iBotAdvOptions.setText(R.string.MORE_MKT_DATA_ON_IBOT);
        // The options text is fixed at four lines.
        iBotAdvOptions.setLines(4);

        final Button iBotLink = (Button) sectionRoot().findViewById(R.id.askIBotLink);
        iBotLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Passes "QuoteDetails" as the source name and the helper's current record, with
                // null as the last argument.
                IBBotHelper.openIBotActivity(helper().activity(), "QuoteDetails", helper().record(), null);
            }
        });
    }
    
    public void updateTitleIfNeeded(final CharSequence desc){
        // Skips work while the label is not inflated; desc must not be null, because toString is
        // called on it. The label receives the localized template with the description filled in.
        if (m_iBotRowLabel != null && !BaseUtils.equals(m_iBotRowLabel.getText(), desc.toString())) {
            m_iBotRowLabel.setText(String.format(L.getString(R.string.GET_MORE_INFO_FROM_IBOT), desc));
        }
    }

}
