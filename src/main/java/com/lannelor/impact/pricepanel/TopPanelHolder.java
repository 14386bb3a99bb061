/*
 * Binds one Record to the contract-details top panel, which has a ticker row and a price row, each
 * with its own copy of most views (the plain and the T-suffixed ones). The constructor inflates a
 * fund or non-fund layout into a ViewStub before looking up any view, so every lookup runs against
 * the inflated layout. updateFromRecordUi stores the record and runs the section updaters. The
 * stored record is read later when a tap on the icons container opens an MdDescriptionBalloon.
 * onBackPressed and destroy act on that same balloon.
 */
package com.lannelor.impact.pricepanel;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.text.Html;
import android.view.TouchDelegate;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.TextView;

import com.lannelor.activity.contractdetails.BaseMarketColoredWrapper;
import com.lannelor.activity.contractdetails.TradingPermissionsTradingUtils;
import com.lannelor.shared.R;
import com.lannelor.shared.activity.login.LanguageManager;
import com.lannelor.shared.i18n.L;
import com.lannelor.shared.ui.CheckableImageView;
import com.lannelor.shared.util.AccessibilityUtils;
import com.lannelor.shared.util.BaseUIUtil;
import com.lannelor.shared.util.ImpactUtils;
import com.connection.util.BaseUtils;

import contract.ContractDetails;
import contract.ContractInfo;
import contract.SecType;

import control.Record;

import java.util.ArrayList;
import java.util.List;

import utils.DateFormatHelper;
import utils.S;

/**
 * Wrapper class for top panel views. (both ticker and price panels).
 */
public class TopPanelHolder extends BaseMarketColoredWrapper {
    public final Activity m_activity;
    public final ViewGroup m_root; // top panel root view

    public final ViewGroup m_screenRoot; // base layout covering whole screen
    public final View m_iconsContainer;
    public final ImageView m_companyLogo;
    public final TextView m_symbolExchange;
    public final TextView m_symbolExchangeT;
    public final TextView m_companyName;
    public final TextView m_companyNameT;
    public final TextView m_lastPrice;
    public final TextView m_lastPriceT;
    public final TextView m_changePrice;
    public final TextView m_changePriceT;
    public final TextView m_date;
    public final ImageView m_mktDataIndicator;
    public final View m_partiallyRestrictedIndicator;
    public final TextView m_extPosHolder;
    public final TextView m_extPosHolderT;
    /**
     * Holds two entries, the plain add-to-watchlist view then its T variant, and is filled only in
     * the constructor.
     */
    public final List m_addToWatchlistViews;
    public final List m_privacyModeToggles;
    public final TextView m_expireInDaysView;
    public final TextView m_fundCloseTradeDate;
    /**
     * Last day count rendered by updateExpireInDays, with -1 before any render. When the new count
     * matches it, the text and colours are not rebuilt.
     */
    public int m_optExpDays = -1;
    /**
     * Non-null only after showMdDescriptionBalloon has run with a record, and reset to null by
     * destroy.
     */
    public MdDescriptionBalloon m_mdDescriptionBalloon;
    /**
     * Last record passed to updateFromRecordUi. While it is null, tapping the icons does not open
     * a balloon.
     */
    public Record m_record;

    public TopPanelHolder(final Activity activity, final ViewGroup root, final ViewGroup screenRoot, final SecType secType) {
        super(activity);

        m_activity = activity;
        m_root = root;
        m_screenRoot = screenRoot;

        // Must run before the lookups below so that they can reach views from whichever layout the
        // stub inflated.
        inflateLayoutDependingOnSecType(root, secType);
        m_iconsContainer = initIconsContainer(root);

        final ImageView back = root.findViewById(R.id.back_navigation);
        back.setOnClickListener(v -> m_activity.onBackPressed());
        // Auto-mirroring flips the back arrow when the layout direction is right-to-left.
        back.getDrawable().setAutoMirrored(true);
        BaseUIUtil.accessabilityDescription(back, R.string.BACK, "BACK");
        m_companyLogo = root.findViewById(R.id.company_logo);
        m_symbolExchange = root.findViewById(R.id.symbol_exchange);
        m_symbolExchangeT = root.findViewById(R.id.symbol_exchangeT);
        m_companyName = root.findViewById(R.id.company_name);
        m_companyNameT = root.findViewById(R.id.company_nameT);
        m_lastPrice = root.findViewById(R.id.last_price);
        m_lastPriceT = root.findViewById(R.id.last_priceT);
        m_changePrice = root.findViewById(R.id.change_price);
        m_changePriceT = root.findViewById(R.id.change_priceT);
        m_date = root.findViewById(R.id.date);
        m_mktDataIndicator = root.findViewById(R.id.mkt_data_indicator);
        m_partiallyRestrictedIndicator = root.findViewById(R.id.partially_restricted_indicator);
        m_extPosHolder = root.findViewById(R.id.ext_pos_holder);
        m_extPosHolderT = root.findViewById(R.id.ext_pos_holderT);
        m_addToWatchlistViews = new ArrayList<>();
        m_addToWatchlistViews.add(root.findViewById(R.id.add_to_watchlist));
        m_addToWatchlistViews.add(root.findViewById(R.id.add_to_watchlistT));
        m_privacyModeToggles = new ArrayList<>();
        // The casts throw ClassCastException if either toggle id resolves to a view that is not a
        // CheckableImageView.
        m_privacyModeToggles.add((CheckableImageView) root.findViewById(R.id.privacy_toggle));
        m_privacyModeToggles.add((CheckableImageView) root.findViewById(R.id.privacy_toggleT));
        m_expireInDaysView = root.findViewById(R.id.optExpireInDays);
        m_fundCloseTradeDate = root.findViewById(R.id.fundsCloseTradeDate);

        AccessibilityUtils.setPausedAccessibilityDelegate(root.findViewById(R.id.pricePanel));
    }

    /**
     * A ViewStub inflates only once and is then removed from the hierarchy, so a second call on
     * the same root finds no stub. A fund sec type selects contract_details_3_top_funds, and any
     * other type selects contract_details_3_top.
     */
    public final void inflateLayoutDependingOnSecType(final View root, final SecType secType) {
        ViewStub stub = root.findViewById(R.id.topPanelStub);

        stub.setLayoutResource(SecType.isFund(secType) ? R.layout.contract_details_3_top_funds : R.layout.contract_details_3_top);

        stub.inflate();
    }

    public void updateFromRecordUi(final Record record) {
        // This overload takes the company name from the record's backend. updateCompanyName still
        // prefers a non-null name from the contract details.
        updateFromRecordUi(record, record.impactBackendCompanyName());
    }

    public void updateFromRecordUi(final Record record, final String backendCompanyName) {
        // Stored first so that a balloon opened from the icons shows the record currently on
        // screen.
        m_record = record;

        updateCompanyName(record, backendCompanyName);
        updateLastPrice(record);
        updateChangePrice(record);
        updateIcons(record);
        updateExtPosHolder(record);
        updateExpireInDays(record);
        updateFundCloseTradeDate(record);
    }

    /**
     * Icons are placed in linear layout so they should not be clickable by default
     * Here we're setting touch delegate so touch anywhere on the parent view over the icons
     * will be transmitted to the icons container.
     */
    public final View initIconsContainer(final ViewGroup root) {
        final View container = root.findViewById(R.id.icons);
        // The delegate area is rebuilt on every layout change so that it follows the container's
        // current bounds. Each parent keeps one TouchDelegate, and each rebuild replaces it.
        container.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
            Rect delegateArea = new Rect();
            v.getHitRect(delegateArea);
            View parent = (View) v.getParent();

            final int touchOutsideIconsRange = v.getResources().getDimensionPixelSize(R.dimen.impact_logo_touch_extension);
            // A negative inset grows the rectangle. For example, a hit rect of (10,10,50,30) with
            // an 8px extension becomes (2,2,58,38).
            delegateArea.inset(touchOutsideIconsRange * -1, touchOutsideIconsRange * -1);
            parent.setTouchDelegate(new TouchDelegate(delegateArea, v));
        });

        // Checked once, when the container is set up. With a screen reader active, no click
        // listener is installed, so a tap opens no balloon.
        if (!AccessibilityUtils.isScreenReaderOn(root.getContext())) {
            container.setOnClickListener(v -> showMdDescriptionBalloon());
        }
        return container;
    }

    public final void updateLastPrice(final Record record) {
        final CharSequence price = BaseUIUtil.createPipsPrice(record.lastPrice(), record.priceRenderingHint());
        // Both rows share one visibility rule. Their text is set even while they are hidden.
        BaseUIUtil.visibleOrGone(m_lastPrice, BaseUtils.isNotEmptyNA(price));
        BaseUIUtil.visibleOrGone(m_lastPriceT, BaseUtils.isNotEmptyNA(price));
        m_lastPrice.setText(BaseUIUtil.forceLTRTextDirection(price));
        m_lastPriceT.setText(BaseUIUtil.forceLTRTextDirection(price));
        // The spoken description uses the price without the forced left-to-right wrapping.
        m_lastPrice.setContentDescription(L.getString(R.string.LAST_PRICE_FORMAT, price));
        m_lastPriceT.setContentDescription(L.getString(R.string.LAST_PRICE_FORMAT, price));

    }

    public final void updateChangePrice(final Record record) {
        // Fund panels never show the change or the date. For other types, both change views are
        // filled, and the date appears only when the record has a formatted change.
        if (SecType.isFund(SecType.get(record.secType()))) {
            m_changePrice.setVisibility(View.GONE);
            m_changePriceT.setVisibility(View.GONE);
            m_date.setVisibility(View.GONE);
        } else {
            setPriceChange(m_changePrice, record);
            setPriceChange(m_changePriceT, record);
            BaseUIUtil.visibleOrGone(m_date, BaseUtils.isNotNull(record.changePriceFormatted()));
        }
    }

    public final void updateIcons(final Record record) {
        final String tickerExchange = record.getExchangeOrListingExchange();
        final int mktDataState = BaseUIUtil.getMktDataShowMode(record, tickerExchange, true);
        final int mktDataIndicatorRes = BaseUIUtil.getMktDataIndicator(mktDataState);
        m_mktDataIndicator.setImageResource(mktDataIndicatorRes);
        m_mktDataIndicator.setContentDescription(L.getString(BaseUIUtil.getImpactMktDataIndicatorDescription(mktDataState)));
        // A resource id of 0 means the market-data mode has no indicator, so the icon is hidden.
        final boolean mktDataEnabled = mktDataIndicatorRes != 0;
        final boolean partiallyRestricted = TradingPermissionsTradingUtils.showNonTradeableWarning(record);

        BaseUIUtil.visibleOrGone(m_mktDataIndicator, mktDataEnabled);
        BaseUIUtil.visibleOrGone(m_partiallyRestrictedIndicator, partiallyRestricted);
        // Update visibility of the container only if it should be updated.
        if ((m_iconsContainer.getVisibility() == View.VISIBLE) != (mktDataEnabled || partiallyRestricted)) {
            BaseUIUtil.visibleOrGone(m_iconsContainer, mktDataEnabled || partiallyRestricted);
        }
    }

    public final void updateCompanyName(final Record record, String backendCompanyName) {
        // Fund names are skipped here because updateFundsTitleIfNeeded writes them. Otherwise, a
        // non-null company name from the contract details replaces the backend name.
        if (!SecType.isFund(record.secTypeObj())) {
            String companyName = record.getOrCreateContractDetails().companyName();
            if (BaseUtils.isNotNull(companyName)) {
                backendCompanyName = companyName;
            }
            if (m_companyName != null) m_companyName.setText(backendCompanyName);
            if (m_companyNameT != null) m_companyNameT.setText(backendCompanyName);
        }
    }

    public final void updateExpireInDays(Record record) {
        String days = record.calendarDaysToLtd();
        // Shown only for a non-zero position with a non-null day string and an existing view. In
        // every other case it is hidden.
        boolean visible = record.positionNotZero() && BaseUtils.isNotNull(days) && m_expireInDaysView != null;
        int optExpireInDays = -1;

        if (visible) {
            try {
                optExpireInDays = Integer.parseInt(days);
                // Formatting runs only when the parsed count differs from the cached m_optExpDays.
                // A value of 0 uses the today string, and any other value uses the English or
                // non-English days format.
                if (optExpireInDays != m_optExpDays) {
                    m_optExpDays = optExpireInDays;
                    String formattedDaysToEpxiration;
                    if (optExpireInDays == 0) {
                        formattedDaysToEpxiration = L.getString(R.string.OPTION_CD_PRICE_PANEL_EXP_TODAY);
                    } else {
                        if (LanguageManager.isEnglish()) {
                            formattedDaysToEpxiration = L.getString(R.string.OPTION_CD_PRICE_PANEL_EXP_DAYS, BaseUIUtil.forceLTRTextDirection(Integer.toString(optExpireInDays)));
                        } else {
                            formattedDaysToEpxiration = L.getString(R.string.OPTION_CD_PRICE_PANEL_EXP_DAYS_NON_ENGLISH, BaseUIUtil.forceLTRTextDirection(Integer.toString(optExpireInDays)));
                        }
                    }
                    m_expireInDaysView.setText(formattedDaysToEpxiration);
                    // More than 5 days gets the next-week background and the accent colour. For
                    // example, "3" gets the this-week background and the strong foreground colour.
                    int bgRes = optExpireInDays > 5 ? R.drawable.impact_expires_next_week_and_later : R.drawable.impact_expires_this_week;
                    int color = BaseUIUtil.getColorFromTheme(m_expireInDaysView.getContext(), optExpireInDays > 5 ? R.attr.impact_accent : R.attr.impact_fg_strong);
                    m_expireInDaysView.setBackgroundResource(bgRes);
                    m_expireInDaysView.setTextColor(color);
                }
                // A parsed negative count such as "-2" hides the view.
                visible = optExpireInDays > -1;
            } catch (NumberFormatException e) {
                // Unparseable text hides the view and logs it, and the cached count stays as it
                // was.
                visible = false;
                final String msg = "TopPanelHolder.updateUiFromRecord. Can't parse string '" + days + "' to int";
                S.err(msg);
            }
        }

        // Visibility is touched only when it actually differs from the target.
        if (BaseUIUtil.visibilityShouldBeChanged(m_expireInDaysView, visible)) {
            BaseUIUtil.visibleOrGone(m_expireInDaysView, visible);
        }
    }

    public final void updateFundCloseTradeDate(final Record record) {
        String date = record.closeTradeDate();
        String lastPrice = record.lastPrice();
        // The view is shown only for a fund with a non-null close date and a last price that is
        // non-empty and starts with "C".
        final boolean visible = BaseUtils.isNotNull(date) && record.secTypeObj().isFund() && BaseUtils.isNotEmptyNA(lastPrice) && lastPrice.startsWith("C");

        if (BaseUIUtil.visibilityShouldBeChanged(m_fundCloseTradeDate, visible)) {
            // The text is rebuilt only when the visibility is about to flip to visible. A
            // different date arriving while the view stays visible does not change the text.
            if (visible) {
                try {
                    // The date is parsed with the YYYYMMDD format, reformatted as full month name,
                    // day, comma and year, placed into the FUNDS_CLOSE_TRADE_DATE template, and
                    // then rendered from HTML.
                    CharSequence message = BaseUIUtil.forceLTRTextDirection(
                            Html.fromHtml(
                                    L.getString(R.string.FUNDS_CLOSE_TRADE_DATE,
                                            DateFormatHelper.mmmmDdCommaYyyyFormat().format(
                                                    DateFormatHelper.YYYYMMDD_FORMAT.parse(date)
                                            )
                                    ), Html.FROM_HTML_MODE_LEGACY));

                    m_fundCloseTradeDate.setText(message);
                } catch (Exception ignore) {
                }
            }
            BaseUIUtil.visibleOrGone(m_fundCloseTradeDate, visible);
        }
    }


    public void updateExtPosHolder(final Record record) {
        // Both rows receive the same external position holder value.
        BaseUIUtil.updateExtPosHolder(m_extPosHolder, record.extPosHolder());
        BaseUIUtil.updateExtPosHolder(m_extPosHolderT, record.extPosHolder());
    }

    public void setLogo(final Bitmap logo) {
        // The bitmap is sized to the logo view before it is shown. Requesting layout on the root
        // lets the panel remeasure for the new logo.
        m_companyLogo.setImageBitmap(BaseUIUtil.companyLogoSizer(logo, m_companyLogo));
        BaseUIUtil.visibleOrGone(m_companyLogo, true);
        m_root.requestLayout();
    }

    public void showMdDescriptionBalloon() {
        if (m_record != null) {
            // Each call builds a new balloon anchored to the icons container inside the
            // full-screen root, and the field keeps the newest one.
            m_mdDescriptionBalloon = new MdDescriptionBalloon(m_screenRoot, m_iconsContainer);
            m_mdDescriptionBalloon.show(m_record);
        }
    }

    public boolean onBackPressed() {
        // Returns true only when a balloon exists and handles the back press itself. Otherwise the
        // caller keeps the default back handling.
        return m_mdDescriptionBalloon != null && m_mdDescriptionBalloon.onBackPressed();
    }

    public void destroy() {
        // After release the field is null, so a second call does nothing.
        if (m_mdDescriptionBalloon != null) {
            m_mdDescriptionBalloon.destroy();
            m_mdDescriptionBalloon = null;
        }
    }

    public void updateTitleIfNeeded(final Record record, final SecType secType,
                                    final String contractDescription1, final CharSequence suffix) {
        // Funds take both the ticker and the company name from the contract details. Other types
        // build a description from the record, using the record's underlying when it is non-null
        // and the passed contractDescription1 otherwise.
        if (SecType.isFund(secType)) {
            final ContractDetails cd = record.getOrCreateContractDetails();
            updateFundsTitleIfNeeded(cd.underlying(), cd.companyName(), suffix);
        } else {
            final String symbolExchange = ContractInfo.getDescription(record.conidExchObj(), secType.key(), BaseUtils.isNotNull(record.underlying()) ? record.underlying() : contractDescription1, record.contractDescription1(),
                    record.contractDescription2(), record.contractDescription4(), record.isEventTrading()).toString();
            if (m_symbolExchange != null) m_symbolExchange.setText(symbolExchange);
            if (m_symbolExchangeT != null) m_symbolExchangeT.setText(symbolExchange);
        }
    }

    public void updateFundsTitleIfNeeded(String symbol, String backendCompanyName,
                                         final CharSequence suffix) {
        final String companyName = backendCompanyName;
        final String ticker = symbol;

        // Unlike the non-fund path, this puts the ticker plus suffix into both company-name views,
        // and only if both exist. The company name goes into the plain symbol view only, and
        // m_symbolExchangeT is left as it is.
        if (m_companyName != null && m_companyNameT != null) {
            final CharSequence symbolExchangeFundSS = BaseUIUtil.forceLTRTextDirection(ImpactUtils.symbolExchangeSpannableForImpact(m_companyName.getContext(), ticker, suffix));

            m_companyName.setText(symbolExchangeFundSS);
            m_companyNameT.setText(symbolExchangeFundSS);
        }

        if (null != m_symbolExchange) {
            m_symbolExchange.setText(companyName);
        }
    }

    public List addToWatchlistViews() {
        // Returns the live list built in the constructor, holding the plain view first and then
        // the T variant.
        return m_addToWatchlistViews;
    }

    public List privacyModeToggles() {
        // Returns the live list of the two privacy toggles, plain first and T second, both cast to
        // CheckableImageView when built.
        return m_privacyModeToggles;
    }
}
