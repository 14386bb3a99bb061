/*
 * Renders the legs of a combo contract in a contract-details section, built from the contract's
 * third description string. parseLegsDetails turns that string into one token list per leg, and
 * fillViewByComboLegInfo inflates one row per list, colouring buy and sell actions. initTitle must
 * run before init, because init reads the leg-count view out of the header that initTitle
 * inflates. onInflated then finds the details container and draws the stored description, and
 * onRecordChangedInUI redraws when a record brings different text. m_lastLegsDescription is the
 * state shared by these paths, and it lets unchanged updates be skipped.
 */
package com.lannelor.activity.contractdetails2;

import android.content.Context;
import android.text.BidiFormatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lannelor.handydsa.R;
import com.lannelor.shared.i18n.L;
import com.lannelor.shared.persistent.CdSectionWrapperId;
import com.lannelor.shared.ui.table.AdjustableTextView;
import com.lannelor.shared.util.BaseUIUtil;
import com.connection.util.BaseUtils;

import contract.ContractInfo;

import control.Record;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import mktdata.FlagsHolder;
import mktdata.MktDataField;

import utils.S;

public class LegDataSectionWrapper extends BaseCdSectionWrapper {

    public static CdSectionWrapperId ID = CdSectionWrapperId.LEG;
    public TextView m_legsSum;
    public LinearLayout m_legsDetailsView;
    public View m_titleView;
    public Button m_legsDetailButton;
    public String m_lastLegsDescription;
    public int m_buyColor;
    public int m_sellColor;
    /**
     * Returned by flags(), so the record subscription for this section carries these description
     * fields.
     */
    public static final FlagsHolder FLAGS = new FlagsHolder(
                                        MktDataField.CONTRACT_DESCRIPTION_1,
                                        MktDataField.CONTRACT_DESCRIPTION_2,
                                        MktDataField.CONTRACT_DESCRIPTION_4);

    public LegDataSectionWrapper(ViewGroup section,
                                 ICdSectionHelper helper,
                                 ContractInfo ci) {
        super(ID.id(), section, helper, ci,
              R.layout.contract_details_section_legs, ID.captionId());
    }

    @Override
    public FlagsHolder flags() {
        return FLAGS;
    }

    @Override
    public void init(Object persistentData) {
        m_buyColor = BaseUIUtil.getColorFromTheme(helper().activity(),
                                                  R.attr.buy_blue_100);
        m_sellColor = BaseUIUtil.getColorFromTheme(helper().activity(),
                                                   R.attr.common_red_100);
        // m_titleView is set only in initTitle, so init fails here if initTitle has not run; the
        // count is written only when at least one leg parses.
        m_legsSum = (TextView)m_titleView.findViewById(R.id.legs_sum);
        m_lastLegsDescription = contractInfo().description3();
        List legsDetails = parseLegsDetails(m_lastLegsDescription);
        if (legsDetails.size() > 0 && m_legsSum != null) {
            m_legsSum.setText("" + legsDetails.size());
        }
    }

    @Override
    public View initTitle(String caption) {
        View baseWrapper = super.initTitle(caption);
        ViewGroup titleCont = (ViewGroup)baseWrapper.findViewById(R.id.sectionTitleExtraContainer);
        m_titleView = LayoutInflater.from(baseWrapper.getContext()).inflate(
                                            R.layout.combo_legs_section_header,
                                            titleCont);
        return baseWrapper;
    }

    @Override
    public void onInflated() {
        View root = sectionRoot();
        m_legsDetailsView = (LinearLayout)root.findViewById(R.id.legs_details_description);
        m_legsDetailButton = (Button)root.findViewById(R.id.legs_details_button);
        m_legsDetailButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                helper().openLegsWatchList();
            }
        });
        // Draws from the description captured in init, so the rows appear before any record update
        // arrives.
        List legsDetails = parseLegsDetails(m_lastLegsDescription);
        addLegDetailsToView(legsDetails);
    }

    @Override
    public void onRecordChangedInUI(Record r) {
        String description = r.contractDescription3();
        // Nothing is drawn until onInflated has found the details container, and comparing with
        // the stored text skips redraws of a repeated description. When the text changes but
        // parses to no legs, the stored text is still replaced and the old rows stay on screen.
        if (m_legsDetailsView != null &&
            ! BaseUtils.equals(m_lastLegsDescription, BaseUtils.notNull(description))) {
            m_lastLegsDescription = description;
            List legsDetails = parseLegsDetails(description);
            if (legsDetails.size() > 0) {
                addLegDetailsToView(legsDetails);
            }
        }
    }

    public final void addLegDetailsToView(List legsDetails) {
        if (legsDetails.size() > 0) {
            if (m_legsSum != null) {
                m_legsSum.setText("" + legsDetails.size());
            }
            fillViewByComboLegInfo(m_legsDetailsView, legsDetails,
                                   m_buyColor, m_sellColor);
        }
    }

    public static void fillViewByComboLegInfo(ViewGroup view,
                                              List legDetails,
                                              int buyColor,
                                              int sellColor) {
        // Returns without clearing the container when either argument is null.
        if (view == null || legDetails == null) {
            return;
        }
        Context ctx = view.getContext();
        // Removing the children first makes each call replace the rows rather than append to them.
        view.removeAllViews();
        for (Object legsObj : legDetails) {
            List legs = (List) legsObj;
            LinearLayout leg = (LinearLayout)LayoutInflater.from(ctx).inflate(
                    R.layout.combo_legs_details, view, false);
            // Extra tokens beyond the row's text views are dropped, and with fewer tokens the
            // remaining views keep their inflated state; for example a four-view row given [BUY,
            // 1, ABC] fills three views.
            int childCount = Math.min(leg.getChildCount(), legs.size());
            for (int i = 0; i < childCount; i++) {
                AdjustableTextView txtLbl = (AdjustableTextView)leg.getChildAt(i);
                String action = (String)legs.get(i);
                CharSequence label = action;
                // Matching accepts the English word or the localised string, ignoring case. Views
                // with other text keep the layout's colour, and because each row is freshly
                // inflated no colour carries over from an earlier draw.
                if (S.equalsIgnoreCase(action, "Buy") ||
                    S.equalsIgnoreCase(action, L.getString(R.string.BUY))) {
                    txtLbl.setTextColor(buyColor);
                } else if (S.equalsIgnoreCase(action, "Sell") ||
                        S.equalsIgnoreCase(action, L.getString(R.string.SELL))) {
                    txtLbl.setTextColor(sellColor);
                }
                // The underlying column is forced left-to-right and the index column is
                // bidi-wrapped, so symbols and numbers keep their order in right-to-left locales.
                if (txtLbl.getId() == R.id.legs_underlying) {
                    label = BaseUIUtil.forceLTRTextDirection(label);
                } else if (txtLbl.getId() == R.id.legs_index) {
                    label = BidiFormatter.getInstance().unicodeWrap(action);
                }
                txtLbl.setText(label);
                txtLbl.setVisibility(View.VISIBLE);
            }
            view.addView(leg);
        }
    }

    public static List parseLegsDetails(String description3) {
        List legsDetails = new ArrayList();

        if (description3 != null) {
            // Example: "BUY 1 ABC<br>SELL 2 XYZ" gives [[BUY, 1, ABC], [SELL, 2, XYZ]], and
            // consecutive spaces yield empty tokens. Each token list is copied into an ArrayList
            // so it can be modified, and a null input gives an empty list.
            String[] legsLines = description3.split("<br>");
            if (legsLines != null) {
                for (String legsDetail : legsLines) {
                    String[] legsDetailLines = legsDetail.split(" ");
                    if (legsDetailLines != null) {
                        List details = new ArrayList(Arrays.asList(legsDetailLines));
                        legsDetails.add(details);
                    }
                }
            }
        }
        return legsDetails;
    }

}
