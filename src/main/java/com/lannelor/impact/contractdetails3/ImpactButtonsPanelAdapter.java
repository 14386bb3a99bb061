/*
 * Builds and updates the contract-details trading bar, made of buy, sell, swap and options buttons
 * plus the open-account and notice views. initializeUi caches the colours, wires the open-account
 * button and calls initTradingButtons. That method inflates one of two button layouts, chosen by
 * showNewButtons, and stores the resulting buttons in fields. showPanelUpdate reruns that choice
 * when its answer changes, then sets visibility, enabled state and click listeners from the
 * provider's record, permissions and option eligibility. When the record has trading ineligibility
 * reasons, a non-zero position marks one button as inactive and points it at the trade notice; a
 * flat position hides the buttons and shows the notice instead.
 */
package com.lannelor.impact.contractdetails3;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.text.style.SuperscriptSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;

import com.lannelor.activity.contractdetails.BaseButtonsPanelAdapter;
import com.lannelor.activity.contractdetails.BaseTradingRestrictedBottomSheetDialog;
import com.lannelor.activity.contractdetails.TradingPermissionsTradingUtils;
import com.lannelor.handydsa.R;
import com.lannelor.impact.contractdetails3.components.ImpactButtonsPanelAdapterProvider;
import com.lannelor.impact.contractdetails3.components.ImpactTradingRestrictedBottomSheetDialog;
import com.lannelor.impact.dialogs.openaccount.ImpactNonClientOpenAccountBottomSheetDialog;
import com.lannelor.shared.i18n.L;
import com.lannelor.shared.util.BaseUIUtil;
import com.lannelor.shared.util.ContractDetailsUtils;
import com.lannelor.shared.util.ImpactUtils;
import com.google.android.material.button.MaterialButton;

import contract.SecType;

import control.AllowedFeatures;
import control.Record;

import java.util.List;

import portfolio.PositionUtils;

public class ImpactButtonsPanelAdapter extends BaseButtonsPanelAdapter
{
    /**
     * Holds the result of showNewButtons from the last initTradingButtons call. showPanelUpdate
     * compares against it so it rebuilds only on change, and uses it to decide how an inactive
     * button is styled.
     */
    public boolean m_showNewButtons;
    public ViewGroup m_tradingButtonsContainer;
    public MaterialButton m_swapButton;
    public MaterialButton m_optionsButton;
    public View m_openAccount;
    /**
     * Background tint for an inactive buy or sell button, used only with the HSBC UI or the old
     * layout.
     */
    public ColorStateList m_inactiveButtonBackgroundColor;
    public ColorStateList m_inactiveButtonTextColor;

    public ImpactButtonsPanelAdapter(ImpactButtonsPanelAdapterProvider provider) {
        super(provider);
    }

    @Override public void initializeUi() {
        // Both colours are resolved once here, before any showPanelUpdate call applies them to an
        // inactive button.
        m_inactiveButtonTextColor = ContextCompat.getColorStateList(((ImpactButtonsPanelAdapterProvider) m_provider).getActivity(), R.color.impact_fg_basic_selector);
        m_inactiveButtonBackgroundColor = BaseUIUtil.getColorStateListFromTheme(((ImpactButtonsPanelAdapterProvider) m_provider).getActivity(), R.attr.impact_fg_disabled);

        m_openAccount = m_buttonsPanel.findViewById(R.id.btn_open_account);
        // Opens the non-client account dialog on the activity's fragment manager, with an empty
        // tag.
        m_openAccount.setOnClickListener(v ->
                        ImpactNonClientOpenAccountBottomSheetDialog.newInstance()
                                .show(((ImpactButtonsPanelAdapterProvider) m_provider).getActivity().getSupportFragmentManager(), ""));

        // The container must be looked up before initTradingButtons, which clears it and fills it.
        m_tradingButtonsContainer = m_buttonsPanel.findViewById(R.id.order_buttons_container);
        initTradingButtons();
        initializeNonTradingControls();
    }

    @Override public void initializeNonTradingControls()
    {
        super.initializeNonTradingControls();
        BaseUIUtil.visibleOrGone(m_buttonsPanel.findViewById(R.id.fund_account_message), false);
    }

    public final void initTradingButtons() {
        // choose the buttons layout to setup based on account/permissions
        m_showNewButtons = showNewButtons();
        if (m_showNewButtons) {
            configureTradingButtons();
        } else {
            configureOldTradingButtons();
        }
    }

    /**
     * Requires trading permission, a shown panel, and either both options and swap or the HSBC UI.
     * For example, with permission and a shown panel but swap off and no HSBC UI, this returns
     * false and the old layout is used.
     */
    public final boolean showNewButtons() {
        return TradingPermissionsTradingUtils.hasTradingPermission(((ImpactButtonsPanelAdapterProvider) m_provider).record())
                && ((ImpactButtonsPanelAdapterProvider) m_provider).showButtonsPanel()
                && ((showOptions() && ((ImpactButtonsPanelAdapterProvider) m_provider).showSwap()) || AllowedFeatures.useHsbcUi());
    }

    public final void configureTradingButtons() {
        // identify from Impact trading buttons layout
        m_tradingButtonsContainer.removeAllViews();

        int layout = AllowedFeatures.useHsbcUi()
                        ? R.layout.hsbc_trading_buttons
                        : R.layout.impact_trading_buttons;

        // Inflated with m_buttonsPanel only as the source of layout parameters and not attached;
        // it is added to the container on the next line.
        View tradingButtons = LayoutInflater.from(m_tradingButtonsContainer.getContext())
                .inflate(layout, m_buttonsPanel, false);
        m_tradingButtonsContainer.addView(tradingButtons);
        m_tradingButtonsContainer.requestLayout();

        // Lookups go through m_buttonsPanel, so they find these buttons only because the inflated
        // view was just added to the container inside the panel.
        m_buyButton  = m_buttonsPanel.findViewById(R.id.btn_buy);
        m_sellButton = m_buttonsPanel.findViewById(R.id.btn_sell);

        m_swapButton = m_buttonsPanel.findViewById(R.id.btn_swap);
        BaseUIUtil.visibleOrGone(m_swapButton, ((ImpactButtonsPanelAdapterProvider) m_provider).showSwap());
        // wrap the swap button caption
        if (m_swapButton.getText().toString().trim().contains(" ")) {
            m_swapButton.setMaxLines(2);
        }

        m_optionsButton = m_buttonsPanel.findViewById(R.id.btn_options);
        BaseUIUtil.visibleOrGone(m_optionsButton, showOptions());

        setTradingCaptions();

        // HSBC uses inverse icons for all four buttons. Otherwise the sell side's colour and icon
        // depend on the Global Trader flag.
        if (AllowedFeatures.useHsbcUi()) {
            setBtnIcon((MaterialButton) m_buyButton, R.drawable.ic_impact_order_buy_inverse);
            setBtnIcon((MaterialButton) m_sellButton, R.drawable.ic_impact_order_sell_inverse);
            setBtnIcon(m_swapButton, R.drawable.ic_impact_order_buy_sell);
            setBtnIcon(m_optionsButton, R.drawable.ic_impact_order_options);
        } else {
            // left (buy action)
            setBtnIcon((MaterialButton) m_buyButton, R.drawable.btn_impact_order_buy);
            // right (sell action)
            if (AllowedFeatures.globalTrader()) {
                ((MaterialButton) m_sellButton)
                        .setTextColor(AppCompatResources.getColorStateList(
                                ((MaterialButton) m_sellButton).getContext(), R.color.impact_red_selector));
                setBtnIcon((MaterialButton) m_sellButton, R.drawable.btn_impact_order_sell_gt);
            } else {
                setBtnIcon((MaterialButton) m_sellButton, R.drawable.btn_impact_order_sell);
            }
            setBtnIcon(m_swapButton, R.drawable.btn_impact_order_swap);
            setBtnIcon(m_optionsButton, R.drawable.btn_impact_order_options);
        }
    }

    /**
     * In this layout, swap and options are ViewStubs inflated here. Each rebuild inflates a fresh
     * layout, so each stub is inflated only once.
     */
    public final void configureOldTradingButtons() {
        m_tradingButtonsContainer.removeAllViews();

        int layout = R.layout.contract_details_3_trading_buttons_old;

        View tradingButtons = LayoutInflater.from(m_tradingButtonsContainer.getContext())
                .inflate(layout, m_buttonsPanel, false);
        m_tradingButtonsContainer.addView(tradingButtons);
        m_tradingButtonsContainer.requestLayout();

        // left (buy action)
        m_buyButton = m_buttonsPanel.findViewById(R.id.btn_buy);
        // right (sell action)
        m_sellButton = m_buttonsPanel.findViewById(R.id.btn_sell);

        {
            // Under Global Trader, the themed inflater must be set before inflate() for the
            // overlay to style the swap button.
            ViewStub stub = m_buttonsPanel.findViewById(R.id.btn_swap);
            if (AllowedFeatures.globalTrader()) {
                stub.setLayoutInflater(LayoutInflater.from(
                        new ContextThemeWrapper(stub.getContext(), R.style.ThemeOverlay_GlobalTrader_SwapButton)));
            }
            m_swapButton = (MaterialButton) stub.inflate();
        }
        {
            // The options stub reuses the swap button's Global Trader overlay.
            ViewStub stub = m_buttonsPanel.findViewById(R.id.btn_options);
            if (AllowedFeatures.globalTrader()) {
                stub.setLayoutInflater(LayoutInflater.from(
                        new ContextThemeWrapper(stub.getContext(), R.style.ThemeOverlay_GlobalTrader_SwapButton)));
            }
            m_optionsButton = (MaterialButton)stub.inflate();
        }

        setTradingCaptions();
    }

    /**
     * Both layouts end here, so captions always come from these strings rather than from layout
     * text. The casts assume buy and sell are MaterialButtons.
     */
    public final void setTradingCaptions()
    {
        ((MaterialButton)m_buyButton).setText(R.string.BUY);
        ((MaterialButton)m_sellButton).setText(R.string.SELL);
        m_swapButton.setText(R.string.IMPACT_SWAP);
        m_optionsButton.setText(R.string.IMPACT_OPTIONS);
    }

    public final void setBtnIcon(MaterialButton button, int iconId) {
        button.setIconResource(iconId);
    }

    /**
     * Rebuilds the panel in a fixed top-to-bottom order: notice, trading buttons, not-available
     * message, enable trading, open account, fund account.
     */
    @Override public void orderButtons()
    {
        m_buttonsPanel.removeAllViews();
        m_buttonsPanel.addView(m_tradeNotice);
        m_buttonsPanel.addView(m_tradingButtonsContainer);
        m_buttonsPanel.addView(m_notAvailableForTrading);
        m_buttonsPanel.addView(m_enableTrading);
        m_buttonsPanel.addView(m_openAccount);
        m_buttonsPanel.addView(m_fundAccount);
    }

    /**
     * Extends the base list with swap, options and open account, so shared handling also reaches
     * these views.
     */
    @Override public List buttons()
    {
        List buttons = super.buttons();
        buttons.add(m_swapButton);
        buttons.add(m_optionsButton);
        buttons.add(m_openAccount);
        return buttons;
    }

    @Override public void showPanelUpdate()
    {
        // once account is loaded, choose the buttons layout to setup based on account/permissions
        if (m_showNewButtons != showNewButtons()) {
            // Rebuilding replaces the button fields, so the rest of this method and the base
            // update act on the new views.
            initTradingButtons();
        }
        super.showPanelUpdate();

        boolean options = showOptions();

        // With the panel hidden, the only change made here is to show the options button alone,
        // and only when options are allowed.
        if (!((ImpactButtonsPanelAdapterProvider) m_provider).showButtonsPanel()) {
            if (options) {
                m_notAvailableForTrading.setVisibility(View.GONE);
                m_tradingButtonsContainer.setVisibility(View.VISIBLE);
                m_swapButton.setVisibility(View.GONE);
                ((MaterialButton) m_buyButton).setVisibility(View.GONE);
                ((MaterialButton) m_sellButton).setVisibility(View.GONE);
                m_optionsButton.setVisibility(View.VISIBLE);
                m_optionsButton.setOnClickListener(m_onClickListener);
            }
        } else {
            m_tradingButtonsContainer.setVisibility(View.VISIBLE);
            Record rec = ((ImpactButtonsPanelAdapterProvider) m_provider).record();
            if (TradingPermissionsTradingUtils.hasTradingPermission(rec)) {
                // The swap click listener is attached only when swap is enabled; a disabled swap
                // button keeps whatever listener it had.
                if (((ImpactButtonsPanelAdapterProvider) m_provider).showSwap()) {
                    m_swapButton.setVisibility(View.VISIBLE);
                    boolean enable = ((ImpactButtonsPanelAdapterProvider) m_provider).enableSwap();
                    m_swapButton.setEnabled(enable);
                    if (enable) {
                        m_swapButton.setOnClickListener(m_onClickListener);
                    }
                } else {
                    m_swapButton.setVisibility(View.GONE);
                }
                m_optionsButton.setVisibility(options ? View.VISIBLE : View.GONE);
                m_optionsButton.setOnClickListener(m_onClickListener);
                // A non-null reasons value means trading is restricted; the position then decides
                // between marking one button and hiding all of them.
                if (rec.tradingIneligibilityReasons() != null) {
                    if (PositionUtils.positionNotZero(rec)) {
                        // A negative position selects the sell button and a positive one the buy
                        // button.
                        boolean sell = PositionUtils.positionLessThanZero(rec);
                        // Wraps the caption in bullet characters, e.g. "•SELL•". The leading
                        // bullet is made transparent but keeps its width, balancing the visible
                        // trailing dot so the word stays centred.
                        String _text = "\u2022" + L.getString( sell ? R.string.SELL : R.string.BUY ) + "\u2022";
                        SpannableString text = new SpannableString( _text );
                        // Exclusive at both ends, so text inserted at the edges does not pick up
                        // the span.
                        text.setSpan( new RedDotSuperScriptSpan(), text.length()-1, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE );
                        // The trailing dot is raised, coloured with the theme's negative colour
                        // and bolded; each span covers only the last character.
                        text.setSpan( new ForegroundColorSpan( BaseUIUtil.getColorFromTheme(m_buyButton, R.attr.impact_negative) ), text.length()-1, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE );
                        text.setSpan( new ForegroundColorSpan( Color.TRANSPARENT ), 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE );
                        text.setSpan( new StyleSpan(Typeface.BOLD), text.length()-1, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE );
                        MaterialButton btn = sell ? (MaterialButton)m_sellButton : (MaterialButton)m_buyButton;
                        // The HSBC UI and the old layout grey the button's background; the new
                        // non-HSBC layout swaps in an inactive icon instead.
                        if (AllowedFeatures.useHsbcUi() || !m_showNewButtons) {
                            ViewCompat.setBackgroundTintList(btn, m_inactiveButtonBackgroundColor);
                        } else {
                            setBtnIcon(btn, sell ? R.drawable.btn_impact_order_sell_inactive : R.drawable.btn_impact_order_buy_inactive);
                        }
                        // Tapping the marked button runs the trade-notice listener instead of
                        // opening an order.
                        btn.setOnClickListener(m_tradeNoticeClickListener);
                        btn.setText(text);
                        btn.setTextColor(m_inactiveButtonTextColor);
                        // The notice is hidden here because the marked button leads to the
                        // explanation.
                        m_tradeNotice.setVisibility(View.GONE);
                    } else { // flat position
                        // show the warning that no trades are allowed
                        m_tradeNotice.setVisibility(View.VISIBLE);
                        // hide all trading buttons
                        m_tradingButtonsContainer.setVisibility(View.GONE);
                        ((MaterialButton) m_buyButton).setVisibility(View.GONE);
                        ((MaterialButton) m_sellButton).setVisibility(View.GONE);
                        m_optionsButton.setVisibility(View.GONE);
                    }
                } else {
                    // With no ineligibility reasons, the notice stays hidden and the buttons keep
                    // their normal state.
                    m_tradeNotice.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Needs the option-trading feature flag. Without an underlying record, the contract itself
     * must allow option trading. With one, the underlying must allow it and the contract must not
     * be a combo, so a combo on an allowed underlying returns false.
     */
    public final boolean showOptions()
    {
        Record rec = ((ImpactButtonsPanelAdapterProvider) m_provider).record();
        Record exchangeTradedRecord = ((ImpactButtonsPanelAdapterProvider) m_provider).underlyingRecord();
        return AllowedFeatures.allowImpactAndGTOptionTrading()
                && (exchangeTradedRecord == null
                    ? ContractDetailsUtils.allowOptionTrader(rec)
                    : (ContractDetailsUtils.allowOptionTrader(exchangeTradedRecord)
                        && !SecType.get(rec.secType()).isCombo())
                );
    }

    @Override public BaseTradingRestrictedBottomSheetDialog tradeRestrictionBottomDialog(CharSequence message) {
        return ImpactTradingRestrictedBottomSheetDialog.newInstance(message);
    }

    /**
     * Hides swap and options explicitly, besides their container.
     */
    @Override public void hideButtonsPanel() {
        m_tradingButtonsContainer.setVisibility(View.GONE);
        m_swapButton.setVisibility(View.GONE);
        m_optionsButton.setVisibility(View.GONE);
    }

    @Override public void hideTradingRelatedButtons() {
        super.hideTradingRelatedButtons();
        m_tradingButtonsContainer.setVisibility(View.GONE);
        m_swapButton.setVisibility(View.GONE);
        m_optionsButton.setVisibility(View.GONE);
    }

    @Override
    public boolean allowFund() {
        // Funding is allowed when account management is shown or the HSBC UI is in use.
        return ImpactUtils.showAccountMgmt() || AllowedFeatures.useHsbcUi();
    }

    @Override public String loggerName() { return "ImpactButtonsPanelAdapter"; }


    /**
     * Raises text by a third of the font's ascent, which is negative. For an ascent of -30, the
     * baseline shift grows by -10 and the dot rises 10 pixels. It overrides both methods without
     * calling super, and applies the same shift to measuring and drawing so layout matches what is
     * drawn.
     */
    static public class RedDotSuperScriptSpan extends SuperscriptSpan
    {
        @Override public void updateDrawState(TextPaint tp) {
            tp.baselineShift += (int) ((tp.ascent() / 3));
        }
        @Override public void updateMeasureState(TextPaint tp) {
            tp.baselineShift += (int) ((tp.ascent() / 3));
        }
    }

}
