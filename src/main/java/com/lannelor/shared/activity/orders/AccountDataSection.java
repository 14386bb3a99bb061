/*
 * Binds the account part of an order entry screen: the account name, the current position, the
 * buying-power or available-funds line with its disclosure popup, and funds on hold. The
 * constructor finds every view once and blanks the values. The owner then calls the update methods
 * as data arrives, and each one rewrites only its own views. Clicking a non-zero position passes
 * its absolute size to the OrderEntryDataHolder.
 */
package com.lannelor.shared.activity.orders;

import account.Account;
import account.AccountAnnotateData;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.content.res.AppCompatResources;

import com.lannelor.shared.R;
import com.lannelor.shared.i18n.L;
import com.lannelor.shared.ui.AccountAnnotateFieldUtil;
import com.lannelor.shared.ui.component.LinkTextViewLogic;
import com.lannelor.shared.util.BaseUIUtil;
import com.lannelor.shared.util.FAQUtils;
import com.connection.util.BaseUtils;

import control.AllowedFeatures;
import control.Record;

import kotlin.Pair;

import utils.S;
import utils.StringUtils;

public class AccountDataSection {
    /**
     * Localized N/A text in upper case, resolved once at class load; updatePosition also compares
     * incoming positions to it, ignoring case.
     */
    public static final String NA = L.getString(R.string.N_A).toUpperCase();

    public final View m_fundsOnHoldContainer;
    public final ImageView m_fundsOnHoldWarning;
    public final TextView m_fundsOnHoldValue;
    public final TextView m_buyingPowerAvailableFundsLabel;
    public final TextView m_buyingPowerAvailableFundsValue;
    public final View m_disclosureIcon;
    public final TextView m_position;
    public final TextView m_account;
    public final View m_positionValueContainer;
    public final View m_positionHeader;

    public final Drawable m_positionCopyIcon;


    public AccountDataSection(View root) {
        m_account = root.findViewById(R.id.account_value_id);
        m_buyingPowerAvailableFundsLabel = root.findViewById(R.id.buying_power_available_funds_label);
        m_buyingPowerAvailableFundsValue = root.findViewById(R.id.buying_power_available_funds_value);
        m_position = root.findViewById(R.id.position_value_id);
        m_positionHeader = root.findViewById(R.id.position_value_header);
        m_positionCopyIcon = AppCompatResources.getDrawable(root.getContext(), R.drawable.arrow_use_position);
        // The arrow is drawn at the relative end of the position text, so auto-mirroring flips it
        // for right-to-left layouts.
        m_positionCopyIcon.setAutoMirrored(true);
        m_positionValueContainer = root.findViewById(R.id.position_value_container);
        m_fundsOnHoldContainer = root.findViewById(R.id.funds_on_hold_container);
        m_fundsOnHoldWarning = root.findViewById(R.id.funds_on_hold_warning);
        m_fundsOnHoldValue = root.findViewById(R.id.funds_on_hold_value);

        m_disclosureIcon = root.findViewById(R.id.cross_currency_info);
        // The popup only shows the disclosure text, so the link inside it is wired afterwards to
        // open the cross-currency FAQ entry.
        m_disclosureIcon.setOnClickListener(view -> {
            PopupWindow popup = BaseUIUtil.showTextInPopup(m_disclosureIcon,
                BaseUIUtil.convertToStyledText(
                    L.getString(R.string.IMPACT_ORDER_PREVIEW_DISCLOSURE_WITH_LINK)));
            // Link handling needs a TextView; any other popup content only logs an error and
            // leaves the link dead.
            if (popup.getContentView() instanceof TextView) {
                TextView tv = (TextView) popup.getContentView();
                new LinkTextViewLogic(tv).linkClickCallback(
                        () -> FAQUtils.openFaq("disclosure_auto_curr_conv", R.string.DISCLOSURE),
                        true);
            } else {
                S.err("AccountDataSection->Cross-Currency disclosure: " +
                    "TextView is expected to open Link.");
            }
        });

        // Everything starts blank, with funds on hold hidden, until the first update calls.
        m_account.setText("");
        m_buyingPowerAvailableFundsValue.setText("");
        m_position.setText("");
        m_fundsOnHoldValue.setText("");
        m_fundsOnHoldContainer.setVisibility(View.GONE);

    }

    public void updateSelectedAccount(Account selected) {
        // A null account and the Account.SELECT placeholder both show N/A instead of a name.
        m_account.setText(
            selected != null && !selected.equals(Account.SELECT) ? selected.displayName() : NA);
    }

    public void updatePosition(@Nullable String position, @NonNull OrderEntryDataHolder oeDataHolder) {
        // Listeners are cleared first so a position left over from an earlier call cannot be
        // applied after the value turns zero, null or N/A.
        m_positionValueContainer.setOnClickListener(null);
        m_positionHeader.setOnClickListener(null);
        m_positionValueContainer.setClickable(false);
        m_positionHeader.setClickable(false);

        // Only a real, non-zero position gets the click-to-load behaviour and the arrow; "0" is
        // still shown as text, with no icon.
        if (BaseUtils.isNotNull(position) &&
            !"0".equals(position) &&
            !NA.equalsIgnoreCase(position)) {

            View.OnClickListener loadPositionListener =
                createPositionLoadClickListener(position, oeDataHolder);
            m_positionValueContainer.setOnClickListener(loadPositionListener);
            m_positionHeader.setOnClickListener(loadPositionListener);
            m_position.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, m_positionCopyIcon, null);
        } else {
            m_position.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, null, null);
        }
        m_position.setText(BaseUtils.isNull(position) ? NA : position);
    }

    public final View.OnClickListener createPositionLoadClickListener(String position,
        OrderEntryDataHolder oeDataHolder) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The captured string is parsed only when clicked and its sign is dropped, so a
                // position of -100 loads 100; a parsed 0 applies nothing.
                final double absPosition = Math.abs(
                    BaseUIUtil.parsePosition(StringUtils.removeNonNumericFormatting(position)).doubleValue());
                if (absPosition > 0) {
                    oeDataHolder.applyPositionValue(absPosition);
                }
            }
        };
    }

    public void updateBuyingPowerAvailableFunds(OrderAccountRelatedData accountRelatedData, Record record) {
        // The caption (first) and the amount (second) both come from accountRelatedData for this
        // record, so the label is rewritten with the value on each call.
        Pair<String, String> captionAndValue = accountRelatedData.getCaptionAndValue(record);
        m_buyingPowerAvailableFundsValue.setText(captionAndValue.getSecond());
        m_buyingPowerAvailableFundsLabel.setText(captionAndValue.getFirst());

        // A null estimated flag counts as false, so the disclosure icon shows only when available
        // cash is explicitly marked as estimated.
        boolean showDisclosure = S.safeUnbox(accountRelatedData.getAvailableCashEstimated(), false);
        BaseUIUtil.visibleOrGone(m_disclosureIcon, showDisclosure);
    }

    public void updateFundsOnHold(String fundsOnHold, AccountAnnotateData annotateData) {
        if (BaseUtils.isNotEmptyNA(fundsOnHold)) {
            // With a value present, the row appears only if the funds-on-hold feature check
            // passes; the text and annotation are set either way.
            BaseUIUtil.visibleOrGone(m_fundsOnHoldContainer,
                AllowedFeatures.s_allowFundsOnHold.simulated(true));
            m_fundsOnHoldValue.setText(fundsOnHold);
            AccountAnnotateFieldUtil.applyAnnotation(annotateData, m_fundsOnHoldContainer,
                m_fundsOnHoldWarning, "OrderEntry", R.string.FUNDS_ON_HOLD_FAQ_TITLE);
        } else {
            // Empty or N/A amounts hide the row and leave the old text and annotation untouched.
            m_fundsOnHoldContainer.setVisibility(View.GONE);
        }
    }
}
