/*
 * Drives the top price panel of a contract-details screen from market-data `Record` updates. The
 * price block, bid/ask row, market-hours line, today's range band, bond, fund and snapshot widgets
 * all take their text and visibility from these records. The constructor looks up every view and
 * restores saved header state. `updateFromRecord` and `updateTexts` then push each new record into
 * the widgets. A once-per-second `Timer` posts a countdown to market close or open onto the UI
 * thread. An inner app-bar listener cross-fades header prices against the company name as the big
 * price block scrolls out of view. Lifecycle hooks are needed to keep everything consistent:
 * `onResume`/`onPause` pair the listener registration, `onSaveInstanceState` stores header
 * visibility, and `onDestroyView` drops the fragment and stops the timer.
 */
package com.lannelor.activity.contractdetails4;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.RelativeSizeSpan;
import android.text.style.SuperscriptSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.FragmentActivity;
import androidx.transition.ChangeBounds;
import androidx.transition.TransitionManager;

import column.WebAppColumnsDescriptorWrapper;

import com.lannelor.activity.base.SharedBaseFragment;
import com.lannelor.activity.contractdetails.ContractDetailsData;
import com.lannelor.activity.contractdetails2.ContractDetailsActivity2;
import com.lannelor.handydsa.R;
import com.lannelor.shared.activity.contractdetails.SnapshotDialog;
import com.lannelor.shared.fyi.TwsNotificationButton;
import com.lannelor.shared.i18n.L;
import com.lannelor.shared.persistent.Config;
import com.lannelor.shared.persistent.IUserPersistentStorage;
import com.lannelor.shared.persistent.UserPersistentStorage;
import com.lannelor.shared.ui.BasePricePanelViewModel;
import com.lannelor.shared.ui.CheckableImageView;
import com.lannelor.shared.ui.component.IPrivacyModeHolder;
import com.lannelor.shared.ui.component.PrivacyModeTextView;
import com.lannelor.shared.ui.table.BaseLayoutManager;
import com.lannelor.shared.util.BaseUIUtil;
import com.connection.util.BaseUtils;
import com.google.android.material.appbar.AppBarLayout;

import contract.ContractInfo;
import contract.SecType;

import control.Control;
import control.MktDataAvailability;
import control.Record;

import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;

import utils.NumberUtils;
import utils.TimeUtilities;

/**
 * Subclass of `BasePricePanelViewModel` that supplies the concrete views and overrides the price
 * and change text setters; the base class calls these from its own update paths.
 */
public class PricePanelViewModel4 extends BasePricePanelViewModel {

    /**
     * Taken from the contract once at construction; when true, `getExchange` returns null so
     * descriptions carry no exchange suffix.
     */
    public final boolean m_isCombo;

    public final ContractInfo m_contractInfo;
    public ContractDetailsFragment4 m_fragment;

    /**
     * Latest record; it is replaced on every `updateFromRecord` and is read by the countdown task,
     * the click listeners and the `set*` helpers.
     */
    public Record m_record;

    /**
     * Nearest `CoordinatorLayout` ancestor of the container, used as the transition root for
     * expand/collapse; it may be null, and then the change happens without animation.
     */
    public final View m_toAnimateOn;

    public AppBarLayout m_appbarLayout;
    public HighlightManager m_highlightManager;

    public final AppbarOffsetChangeListener m_appbarOffsetChangeListener;

    public final ViewGroup m_pricesInHeader;
    /**
     * Last external-position holder written to the header, so that it is rewritten only when the
     * value changes.
     */
    public String m_lastExtPosHolder = "";

    public final View m_mktDataContainer;

    public final CheckableImageView m_privacyModeToggle;

    public final View m_mktExpanderContainer;
    public final View m_mktExpanderHighlighter;
    public final ImageView m_mktExpander;
    public final View m_mktExpanderTapArea;

    public final View m_pageConfigMenuHighlighter;

    public final View m_fundLabels;
    public final View m_fundValues;
    public final TextView m_fundDesc;

    public final ViewGroup m_pricesLayoutBig;
    public final TextView m_priceHeader;
    public final TextView m_priceBody;

    public final TextView m_priceChangeHeader;
    public final TextView m_priceChangeBody;

    public final TextView m_priceChangePercentHeader;
    public final TextView m_priceChangePercentBody;

    public final TextView m_descriptionHeader;
    /**
     * Caches the last description text so that an unchanged value does not cause another
     * `setText`.
     */
    public String m_lastDescExch;
    public final TextView m_companyNameHeader;
    public String m_lastCompanyName;

    public final ContractDetailsActivity2.QuoteInfoPermissionBar m_quoteInfoPermissionBar;
    /**
     * Every view of the bid/ask row, including yields, slashes and spread, so that
     * `setBidAskVisibility` can show or hide the row as one unit.
     */
    public final View[] m_bidAskViews;

    public final View m_bidLabelBody;
    public final TextView m_bidPriceBody;
    public final View m_bidXBody;
    public final TextView m_bidVolumeBody;

    public final TextView m_lastYieldValue;
    public final TextView m_askYieldValue;
    public final TextView m_bidYieldValue;
    public final TextView m_yieldLabel;

    public final View m_lastYieldValueSlash;
    public final View m_askYieldValueSlash;

    public final View m_askLabelBody;
    public final TextView m_askPriceBody;
    public final View m_askXBody;
    public final TextView m_askVolumeBody;

    public final TextView m_spreadValue;
    public final View m_spreadImg;

    public final String m_secType;

    public final TwsNotificationButton m_notifications;

    public final View m_snapshotSeparator;
    public final View m_snapshotRefreshIcon;
    public final View m_snapshotDetailsIcon;

    public final TextView m_marketOpenState;
    public final TextView m_marketOpenState2;
    public final TextView m_extPosHeader;
    public final HighLowTodayBand4 m_highLowToday;
    public final View m_bondReportBtn;

    public final TextView m_high52;
    public final TextView m_low52;
    public final TextView m_netExp;

    /**
     * Created lazily by `setMktOpenState` and cancelled in `onDestroyView`, or by the task itself
     * once neither countdown applies.
     */
    public Timer m_mktOpenTimer;
    /**
     * Runs on the `Timer` background thread, so every view change is posted to
     * `m_marketOpenState2` to reach the UI thread.
     */
    public TimerTask m_timerTask = new TimerTask() {
        @Override
        public void run() {
            // `marketTimeTillClose`/`marketTimeTillOpen` are absolute epoch milliseconds, so
            // subtracting `now` gives the time left. For example, a close 90 minutes away gives
            // 5,400,000 ms; a missing value becomes -1.
            long now = System.currentTimeMillis();
            // check if mkt is open or closed,then, calculate till close/open date and time
            Long tillClose = m_record.marketTimeTillClose();
            Long tillOpen = m_record.marketTimeTillOpen();
            final long tillCloseDuration = tillClose != null ? tillClose - now : -1;
            final long tillOpenDuration = tillOpen != null ? tillOpen - now : -1;

            // its market open "Till close"
            if (m_record.marketTradingHourStatus() != Record.MktOpenStatus.CLOSED && tillCloseDuration >= 0) {
                // Close countdown applies while the status is anything but `CLOSED` and the close
                // time is not yet past; otherwise, with the market closed and an open time ahead,
                // the open countdown is shown instead.
                m_marketOpenState2
                        .post(() -> m_marketOpenState2.setText(
                                L.getString(R.string.TILL_CLOSE, TimeUtilities.hoursOfDuration(tillCloseDuration) + L.getString(R.string.H) + " " + TimeUtilities.minutesOfDuration(tillCloseDuration) + L.getString(R.string.M))));

            } else if (m_record.marketTradingHourStatus() == Record.MktOpenStatus.CLOSED && tillOpenDuration >= 0) {
                // its market open "Till open"
                m_marketOpenState2
                        .post(() -> m_marketOpenState2.setText(
                                L.getString(R.string.TILL_OPEN, TimeUtilities.hoursOfDuration(tillOpenDuration) + L.getString(R.string.H) + " " + TimeUtilities.minutesOfDuration(tillOpenDuration) + L.getString(R.string.M))));
            }
            // With both durations negative there is nothing left to count down, so the timer is
            // cancelled from the UI thread. The field keeps its non-null reference, so
            // `setMktOpenState` will not start a new timer.
            if (tillCloseDuration < 0 && tillOpenDuration < 0) {
                //now closed and not open
                m_marketOpenState2.post(() -> {
                    if (m_mktOpenTimer != null) {
                        m_mktOpenTimer.cancel();
                    }
                });
            }
        }
    };

    @Override
    public String loggerName() {
        return "PricePanelViewModel4";
    }

    /**
     * Binds all views from `container`, wires the click listeners and restores header visibility
     * from `savedInstanceState`. Views must be looked up before the helpers that use them run.
     */
    public PricePanelViewModel4(@NonNull final View container, @NonNull AppBarLayout appbarLayout, @NonNull ContractDetailsFragment4 fragment, final Record rec, @NonNull final ContractInfo contractInfo, @Nullable final Bundle savedInstanceState) {
        super(container);

        // The activity is required for the quote permission bar and the snapshot dialog, so a
        // detached fragment fails fast here.
        FragmentActivity activity = fragment.getActivity();
        if (activity == null) {
            throw new IllegalStateException("Fragment has no activity");
        }

        m_appbarLayout = appbarLayout;

        m_fragment = fragment;
        m_record = rec;
        m_secType = contractInfo.secType();
        m_privacyModeToggle = container.findViewById(R.id.privacy_mode_toggleS);

        m_pricesInHeader = container.findViewById(R.id.pricesLayout);
        m_pricesLayoutBig = container.findViewById(R.id.pricesLayoutBig);
        m_priceBody = container.findViewById(R.id.priceBody);
        m_priceHeader = container.findViewById(R.id.priceHeader);

        m_priceChangeBody = container.findViewById(R.id.priceChangeBody);
        m_priceChangeHeader = container.findViewById(R.id.priceChangeHeader);

        m_priceChangePercentBody = container.findViewById(R.id.priceChangePercentBody);
        m_priceChangePercentHeader = container.findViewById(R.id.priceChangePercentHeader);

        m_descriptionHeader = container.findViewById(R.id.descriptionHeader);
        m_askLabelBody = container.findViewById(R.id.askLabelBody);
        m_askPriceBody = container.findViewById(R.id.askPriceBody);
        m_askXBody = container.findViewById(R.id.askXBody);
        m_askVolumeBody = container.findViewById(R.id.askVolumeBody);

        m_bidLabelBody = container.findViewById(R.id.bidLabelBody);
        m_bidPriceBody = container.findViewById(R.id.bidPriceBody);
        m_bidXBody = container.findViewById(R.id.bidXBody);
        m_bidVolumeBody = container.findViewById(R.id.bidVolumeBody);

        m_lastYieldValue = container.findViewById(R.id.lastYieldValue);
        m_askYieldValue = container.findViewById(R.id.askYieldValue);
        m_bidYieldValue = container.findViewById(R.id.bidYieldValue);
        m_yieldLabel = container.findViewById(R.id.YieldLabel);
        m_lastYieldValueSlash = container.findViewById(R.id.lastYieldValueSlash);
        m_askYieldValueSlash = container.findViewById(R.id.askYieldValueSlash);
        m_companyNameHeader = container.findViewById(R.id.companyNameHeader);

        m_spreadValue = container.findViewById(R.id.spreadValue);
        m_spreadImg = container.findViewById(R.id.spreadImg);

        m_bidAskViews = new View[]{m_bidYieldValue, m_askYieldValue, m_lastYieldValue, m_yieldLabel, m_bidVolumeBody, m_bidXBody, m_bidPriceBody, m_bidLabelBody, m_askVolumeBody, m_askXBody, m_askPriceBody, m_askLabelBody, m_askYieldValueSlash, m_lastYieldValueSlash ,m_spreadValue,m_spreadImg};

        m_extPosHeader = container.findViewById(R.id.extPosHeader);

        m_pageConfigMenuHighlighter = container.findViewById(R.id.page_config_menu_highlighter);

        //market data panel group
        m_mktDataContainer = container.findViewById(R.id.mkt_data_holder);
        m_mktExpanderContainer = container.findViewById(R.id.mkt_expand_container);
        m_mktExpanderTapArea = container.findViewById(R.id.mkt_expand_tap_area);

        //market data icon
        m_mktExpander = container.findViewById(R.id.mkt_data_expand);
        m_mktExpanderHighlighter = container.findViewById(R.id.mkt_expand_highlighter);

        // Each tap toggles from the arrow's activated state, so the expander icon is the single
        // source of truth for expanded or collapsed.
        View.OnClickListener onClickListener = v -> expandCollapse(!m_mktExpander.isActivated());
        m_mktExpanderContainer.setOnClickListener(onClickListener);
        m_mktExpanderTapArea.setOnClickListener(onClickListener);
        // For security types whose market-data panel is unsupported, all four market-data views
        // are hidden. Otherwise the expander's visibility follows whether the layout has any
        // columns.
        if (!WebAppColumnsDescriptorWrapper.isMktPanelSupported(SecType.get(rec.secType()))) {
            BaseUIUtil.visibleOrGone(m_mktDataContainer, false);
            BaseUIUtil.visibleOrGone(m_mktExpanderContainer, false);
            BaseUIUtil.visibleOrGone(m_mktExpanderHighlighter, false);
            BaseUIUtil.visibleOrGone(m_mktExpanderTapArea, false);
        } else {
            // `m_highlightManager` is still null at this point, so `onMktDataFieldsChanged` sets
            // the highlighter visibility directly.
            onMktDataFieldsChanged();
        }

        m_quoteInfoPermissionBar = new ContractDetailsActivity2.QuoteInfoPermissionBar(container, activity, rec);

        // Must be assigned before `setDescription`, which reads `m_contractInfo` and, through
        // `getExchange`, `m_isCombo`.
        m_contractInfo = contractInfo;
        m_isCombo = m_contractInfo.isCombo();
        setDescription();

        m_marketOpenState = container.findViewById(R.id.mktOpenState);
        m_marketOpenState2 = container.findViewById(R.id.mktOpenState2);
        m_highLowToday = container.findViewById(R.id.highLow_today);

        m_bondReportBtn = container.findViewById(R.id.bond_report);
        // Reads `m_record` at click time, so the link always comes from the latest record;
        // `setBondReport` shows this button only for links starting with "http".
        m_bondReportBtn.setOnClickListener(view -> BaseUIUtil.openUrlIfPossible(view.getContext(), m_record.bondReport()));

        m_fundLabels = container.findViewById(R.id.fund_labels);
        m_fundValues = container.findViewById(R.id.fund_values);
        m_high52 = container.findViewById(R.id.high_52);
        m_low52 = container.findViewById(R.id.low_52);
        m_netExp = container.findViewById(R.id.net_exp);
        m_fundDesc = container.findViewById(R.id.fund_desc);

        m_notifications = container.findViewById(R.id.notification_button);
        m_notifications.updateNotificationButton();
        m_snapshotSeparator = container.findViewById(R.id.snapshot_separator);
        m_snapshotRefreshIcon = container.findViewById(R.id.snapshot_refresh_icon);
        m_snapshotDetailsIcon = container.findViewById(R.id.snapshot_details_icon);

        // Checks the fragment at click time because `onDestroyView` nulls `m_fragment`; a tap
        // after that point does nothing.
        View.OnClickListener snapshotOnClickListener = v -> {
            SharedBaseFragment f = m_fragment;

            if ((f != null ? f.getActivityIfSafe() : null) != null) {
                SnapshotDialog.showDialog(activity, m_record);
            }
        };
        m_snapshotRefreshIcon.setOnClickListener(snapshotOnClickListener);
        m_snapshotDetailsIcon.setOnClickListener(snapshotOnClickListener);

        // Created before the saved-state block; it restores its own ratio, direction flag and rect
        // from the same bundle.
        m_appbarOffsetChangeListener = new AppbarOffsetChangeListener(savedInstanceState);

        // The defaults, with header prices invisible and the company name visible, match the
        // listener's initial state where a forward animation is still allowed.
        if (savedInstanceState != null) {
            if (m_pricesInHeader != null) {
                m_pricesInHeader.setVisibility(savedInstanceState.getInt("PricePanelViewModel4.priceInHeaderVisibility", View.INVISIBLE));
            }

            if (m_companyNameHeader != null) {
                m_companyNameHeader.setVisibility(savedInstanceState.getInt("PricePanelViewModel4.companyInHeaderVisibility", View.VISIBLE));
            }
        }

        m_toAnimateOn = BaseUIUtil.findParent(container, CoordinatorLayout.class);
    }

    public View getPageConfigMenuHighlighter() {
        return m_pageConfigMenuHighlighter;
    }

    public View getMktDataExpHighlighter() {
        return m_mktExpanderHighlighter;
    }

    /**
     * Sets the arrow state, clears any highlight and animates the panel open or closed. It also
     * saves the flag so that `onResume` can restore it.
     */
    public final void expandCollapse(final boolean expand) {

        m_mktExpander.setActivated(expand);
        // Expanded shows the arrow at 0 degrees and collapsed rotates it to 180.
        m_mktExpander.setRotation(m_mktExpander.isActivated() ? 0 : 180);

        //disable highlight if was visible
        if (m_highlightManager != null) {
            m_highlightManager.disableItemHighlight(m_mktExpanderHighlighter);
        }

        //animate layout change
        if (m_toAnimateOn != null) {
            // The delayed transition must begin before the visibility change so that
            // `ChangeBounds` records the start bounds and animates to the new layout.
            TransitionManager.beginDelayedTransition((ViewGroup) m_toAnimateOn, new ChangeBounds());
        }

        //apply layout change
        BaseUIUtil.visibleOrGone(m_mktDataContainer, expand);

        // save expand flag to persistent storage
        IUserPersistentStorage storage = UserPersistentStorage.instance();
        // The storage singleton can be null, and then the state is not saved and `onResume` cannot
        // restore it.
        if (storage != null) {
            storage.mktDataPanelExpanded(expand);
        }
    }

    /**
     * Makes the toggle flip the activity-held privacy flag and broadcast the change through
     * `PrivacyModeTextView.sendBroadcast`. It ends by syncing the toggle's checked state and
     * visibility.
     */
    public void setupPrivacyMode() {
        if (m_privacyModeToggle != null) {
            m_privacyModeToggle.setOnClickListener(v -> {
                boolean isChecked = !privacyMode();
                m_privacyModeToggle.setChecked(isChecked);
                privacyMode(isChecked);
                PrivacyModeTextView.sendBroadcast(m_privacyModeToggle.getContext());
            });

            updatePrivacyMode();
        }
    }

    /**
     * The global `Config` flag decides if the toggle appears at all; when it is off the toggle is
     * `GONE`, whatever the activity's privacy state.
     */
    public void updatePrivacyMode() {
        if (m_privacyModeToggle != null) {
            if (Config.INSTANCE.privacyMode()) {
                m_privacyModeToggle.setChecked(privacyMode());
                m_privacyModeToggle.setVisibility(View.VISIBLE);
            } else {
                m_privacyModeToggle.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Returns false when the fragment has been released or its activity does not implement
     * `IPrivacyModeHolder`.
     */
    private boolean privacyMode() {
        FragmentActivity activity = m_fragment != null ? m_fragment.getActivity() : null;

        return activity instanceof IPrivacyModeHolder && ((IPrivacyModeHolder) activity).privacyMode();
    }

    /**
     * Silently does nothing when no privacy holder activity is reachable.
     */
    private void privacyMode(boolean flag) {
        FragmentActivity a = m_fragment != null ? m_fragment.getActivity() : null;

        if (a instanceof IPrivacyModeHolder) {
            ((IPrivacyModeHolder) a).privacyMode(flag);
        }
    }

    /**
     * Stores the record first because every `set*` helper below reads `m_record` rather than the
     * argument.
     */
    @Override
    public void updateFromRecord(final Record rec, int flags) {
        m_record = rec;
        super.updateFromRecord(rec, flags);
        m_quoteInfoPermissionBar.updateMarketData(rec);
        setDescription();
        setMktOpenState();
        setHighLow();
        setBondReport();
        setFundPanels();
        setSnapshotPanel(rec);
    }

    /**
     * Bid/ask text is refreshed here, on the text-update path, and not in `updateFromRecord`.
     */
    @Override
    public void updateTexts(Record rec, int flags) {
        super.updateTexts(rec, flags);
        setBidAskPanel(rec);
    }


    /**
     * The expander shows only when the market-data panel layout for this security type has at
     * least one web-app column. If a highlight manager is attached it controls the highlighter;
     * otherwise visibility is set directly.
     */
    public void onMktDataFieldsChanged() {

        boolean visible = !(BaseLayoutManager.getMktDataPanelLayout(m_secType)).webAppColumns().isEmpty();
        BaseUIUtil.visibleOrGone(m_mktExpanderContainer, visible);

        if (m_highlightManager != null) {
            if (visible) {
                m_highlightManager.showHighlight(m_mktExpanderHighlighter);
            } else {
                m_highlightManager.hideHighlight(m_mktExpanderHighlighter);
            }
        } else {
            BaseUIUtil.visibleOrGone(m_mktExpanderHighlighter, visible);
        }
    }


    @Override
    public List<TextView> getPricesFields() {
        return BasePricePanelViewModel.fieldsAsList(m_priceBody, m_priceHeader);
    }

    @Override
    public List<TextView> getChangePriceFields() {
        return BasePricePanelViewModel.fieldsAsList(m_priceChangeBody, m_priceChangeHeader);
    }

    @Override
    public List<TextView> getChangePercentFields() {
        return BasePricePanelViewModel.fieldsAsList(m_priceChangePercentBody, m_priceChangePercentHeader);
    }

    /**
     * Hides the change view when the string is null according to `BaseUtils.isNotNull`, and shows
     * it when there is text.
     */
    @Override
    public void setChangeText(TextView view, CharSequence changeStr) {
        super.setChangeText(view, changeStr);
        BaseUIUtil.visibleOrGone(view, BaseUtils.isNotNull(changeStr));

    }

    @Override
    public void setChangPercentText(TextView view, CharSequence changPercentStr) {
        super.setChangPercentText(view, changPercentStr);
        BaseUIUtil.visibleOrGone(view, BaseUtils.isNotNull(changPercentStr));
    }

    /**
     * Shows the last price, or the mid price tagged "Mid" when no last price exists. It hides the
     * price fields only when both the price and the change are null.
     */
    @Override
    public void setPriceText(Record rec, int flags) {


        boolean isMid = false;
        String lastPrice = rec.lastPrice();

        // Falls back to the mid price and remembers it, so that the rendered text gets a
        // superscript marker.
        if (BaseUtils.isNull(lastPrice)) {
            isMid = true;
            lastPrice = rec.midPrice();
        }

        Collection<TextView> priceFields = getPricesFields();

        // Hides only the fields that are not already `GONE`, which avoids needless visibility
        // calls.
        if (lastPrice == null && rec.changePrice() == null) {
            priceFields.stream().filter(f -> f.getVisibility() != View.GONE)
                    .forEach(f -> f.setVisibility(View.GONE));
            return;
        }

        final CharSequence formattedPrice = formatLastPrice(flags, lastPrice);
        final boolean isMidPrice = isMid;

        // Only fields whose current text differs from the newly formatted price are rewritten.
        priceFields.stream().filter(f -> !f.getText().toString().equals(formattedPrice.toString()))
                .forEach(f -> {
                    final CharSequence pipsPrice = BaseUIUtil.createPipsPrice(formattedPrice, rec.priceRenderingHint());

                    if (isMidPrice) {
                        CharSequence price = TextUtils.concat(pipsPrice, "Mid");
                        SpannableStringBuilder builder = new SpannableStringBuilder(price);
                        // The "Mid" suffix is superscript and half size. For example, with
                        // `pipsPrice` "101.25" (length 6) the spans cover characters 6 to 9 of
                        // "101.25Mid".
                        builder.setSpan(new SuperscriptSpan(), pipsPrice.length(), price.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        builder.setSpan(new RelativeSizeSpan(0.5f), pipsPrice.length(), price.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        setPriceText(f, builder, true);
                    } else {
                        setPriceText(f, pipsPrice, true);
                    }
                });

        // Runs after the text update, so hidden fields reappear with the new value already set.
        priceFields.stream().filter(f -> f.getVisibility() != View.VISIBLE)
                .forEach(f -> f.setVisibility(View.VISIBLE));
    }


    /**
     * Shows the bid/ask row for non-fund records that have a bid or an ask price. Bond-allowed
     * types show yields instead of the spread; other non-fund types show the spread.
     */
    private void setBidAskPanel(@NonNull Record rec) {

        if (!SecType.isFund(rec.secTypeObj()) && (BaseUtils.isNotNull(rec.bidPrice()) || BaseUtils.isNotNull(rec.askPrice()))) {
            setBidAskVisibility(View.VISIBLE);

            CharSequence bidPrice = BaseUIUtil.createBidAskPrice(rec.bidPrice(), rec.priceRenderingHint());
            String bidSize = rec.bidSize();
            m_bidPriceBody.setText(bidPrice);
            m_bidVolumeBody.setText(bidSize);
            // The "x" separator uses `INVISIBLE` rather than `GONE`, so a missing side keeps its
            // layout space.
            BaseUIUtil.visibleOrInvisible(m_bidXBody, BaseUtils.isNotNull(bidPrice) || BaseUtils.isNotNull(bidSize));

            CharSequence askPrice = BaseUIUtil.createBidAskPrice(rec.askPrice(), rec.priceRenderingHint());
            String askSize = rec.askSize();
            m_askPriceBody.setText(askPrice);
            m_askVolumeBody.setText(askSize);
            m_askXBody.setVisibility(BaseUtils.isNotNull(askPrice) || BaseUtils.isNotNull(askSize) ? View.VISIBLE : View.INVISIBLE);

            //only shown for bond security type

            boolean isBond = ContractDetailsData.isBondDataAllowed(m_record.secType());
            // First sets all yield widgets by bond type; inside the bond branch the slashes are
            // then narrowed further to whether their yield value exists.
            BaseUIUtil.visibleOrGone(m_lastYieldValue, isBond);
            BaseUIUtil.visibleOrGone(m_bidYieldValue, isBond);
            BaseUIUtil.visibleOrGone(m_askYieldValue, isBond);
            BaseUIUtil.visibleOrGone(m_yieldLabel, isBond);
            BaseUIUtil.visibleOrGone(m_lastYieldValueSlash, isBond);
            BaseUIUtil.visibleOrGone(m_askYieldValueSlash, isBond);


            if (isBond) {
                m_lastYieldValue.setText(rec.lastYield());
                BaseUIUtil.visibleOrGone(m_lastYieldValueSlash, BaseUtils.isNotNull(rec.lastYield()));
                m_bidYieldValue.setText(rec.bidYield());
                m_askYieldValue.setText(rec.askYield());
                BaseUIUtil.visibleOrGone(m_askYieldValueSlash, BaseUtils.isNotNull(rec.askYield()));
                m_spreadImg.setVisibility(View.GONE);
                m_spreadValue.setVisibility(View.GONE);

            } else if (!SecType.isFund(m_record.secTypeObj())) {
                // The spread text is always visible here, while the spread icon appears only when
                // a spread value exists.
                m_spreadValue.setVisibility(View.VISIBLE);
                String spread = m_record.spread();
                BaseUIUtil.visibleOrGone(m_spreadImg, BaseUtils.isNotNull(spread));
                m_spreadValue.setText(BaseUIUtil.createBidAskPrice(spread, rec.priceRenderingHint()));
            } else {
                m_spreadImg.setVisibility(View.GONE);
                m_spreadValue.setVisibility(View.GONE);
            }


        } else {

            setBidAskVisibility(View.GONE);
        }
    }

    /**
     * Uses the bid price view, which is a member of the array, as a marker: when it already has
     * the requested visibility the whole loop is skipped. Views changed individually since then
     * are not touched.
     */
    public final void setBidAskVisibility(int visibility) {

        if (m_bidPriceBody.getVisibility() != visibility) {
            for (View v : m_bidAskViews) {
                v.setVisibility(visibility);
            }
        }
    }

    /**
     * Hides both market-state lines for bond-allowed, crypto and fund types. Otherwise it shows
     * the status name and, when close or open times exist, starts the per-second countdown.
     */
    public final void setMktOpenState() {

        SecType secType = m_record.secTypeObj();
        if (ContractDetailsData.isBondDataAllowed(m_record.secType()) || SecType.isCrypto(secType) || SecType.isFund(secType)) {
            m_marketOpenState.setVisibility(View.GONE);
            m_marketOpenState2.setVisibility(View.GONE);
            return;
        }

        Record.MktOpenStatus status = m_record.marketTradingHourStatus();

        if (status != null) {
            m_marketOpenState.setVisibility(View.VISIBLE);
            m_marketOpenState.setText(status.displayName());
        } else {
            m_marketOpenState.setVisibility(View.GONE);
        }

        //show the time till market close or open when the record provides it
        if (m_record.marketTimeTillClose() != null || m_record.marketTimeTillOpen() != null) {
            m_marketOpenState2.setVisibility(View.VISIBLE);
            // Starts the timer at most once for this object: first run immediately, then every
            // 1000 ms, always with the same `m_timerTask` instance.
            if (m_mktOpenTimer == null) {

                m_mktOpenTimer = new Timer();

                m_mktOpenTimer.scheduleAtFixedRate(m_timerTask, 0, 1000);
            }
        } else {
            m_marketOpenState2.setVisibility(View.GONE);

        }
    }

    /**
     * Restores the saved expand state without animating or saving it again. It also registers the
     * app-bar listener, which `onPause` removes.
     */
    public void onResume() {
        IUserPersistentStorage storage = UserPersistentStorage.instance();
        // if market data panel expand flag was set in persistent storage, need to load it
        if (storage != null) {
            // Applies the same activated-state and rotation rule as `expandCollapse`.
            boolean expanded = storage.mktDataPanelExpanded();
            m_mktExpander.setActivated(expanded);
            m_mktExpander.setRotation(m_mktExpander.isActivated() ? 0 : 180);
            BaseUIUtil.visibleOrGone(m_mktDataContainer, expanded);
        }

        if (m_appbarLayout != null) {
            m_appbarLayout.addOnOffsetChangedListener(m_appbarOffsetChangeListener);
        }
    }

    public void onStop() {
    }

    /**
     * Counterpart of the registration in `onResume`, so that no offset callbacks arrive while
     * paused.
     */
    public void onPause() {
        if (m_appbarLayout != null) {
            m_appbarLayout.removeOnOffsetChangedListener(m_appbarOffsetChangeListener);
        }
    }

    /**
     * Uses the same keys the constructor reads; the listener then adds its own animation state to
     * the bundle.
     */
    public void onSaveInstanceState(Bundle outState) {
        if (m_pricesInHeader != null) {
            outState.putInt("PricePanelViewModel4.priceInHeaderVisibility", m_pricesInHeader.getVisibility());
        }

        if (m_companyNameHeader != null) {
            outState.putInt("PricePanelViewModel4.companyInHeaderVisibility", m_companyNameHeader.getVisibility());
        }

        m_appbarOffsetChangeListener.onSaveInstanceState(outState);
    }

    /**
     * Releases the fragment, app bar and highlight manager references. The snapshot click
     * listeners and the privacy-mode path check `m_fragment` and do nothing once it is null.
     */
    public void onDestroyView() {
        m_fragment = null;
        m_appbarLayout = null;
        m_highlightManager = null;

        // Cancelling stops future runs; nulling both fields means a later `setMktOpenState` would
        // build a new timer.
        if (m_mktOpenTimer != null) {
            m_mktOpenTimer.cancel();
            m_mktOpenTimer = null;
            m_timerTask = null;
        }
        m_snapshotRefreshIcon.setOnClickListener(null);
        m_snapshotDetailsIcon.setOnClickListener(null);
    }

    public void setHighlightManager(HighlightManager highlightManager) {
        m_highlightManager = highlightManager;
    }

    /**
     * Fills today's range band from the high, low, last and open prices. The band is hidden for
     * bond-allowed, crypto and fund types, and for records with legs.
     */
    public final void setHighLow() {
        SecType secType = m_record.secTypeObj();

        if (ContractDetailsData.isBondDataAllowed(m_record.secType()) || SecType.isCrypto(secType) || SecType.isFund(secType) || !m_record.getLegsList().isEmpty()) {
            m_highLowToday.setVisibility(View.GONE);
            return;
        }

        String high = m_record.high();
        String low = m_record.low();
        String last = m_record.lastPrice();

        // Open is not part of this check, so a missing open reaches `parsePrice` and becomes
        // `Double.MAX_VALUE`.
        if (BaseUtils.isNotNull(high) && BaseUtils.isNotNull(low) && BaseUtils.isNotNull(last)) {
            m_highLowToday.setVisibility(View.VISIBLE);
            String open = m_record.open();
            double openPrice = parsePrice(open);
            double lastPrice = parsePrice(last);
            double lowPrice = parsePrice(low);
            double highPrice = parsePrice(high);

            CharSequence lowText = BaseUIUtil.createPipsPrice(low, m_record.priceRenderingHint());
            CharSequence highText = BaseUIUtil.createPipsPrice(high, m_record.priceRenderingHint());
            CharSequence lastText = formattedBubbleText(R.string.IMPACT_LAST_0, last, m_record.priceRenderingHint());
            CharSequence openText = formattedBubbleText(R.string.IMPACT_OPEN_0, open, m_record.priceRenderingHint());

            // The last and open prices are each passed twice, once in every pair of positions the
            // band's API takes.
            m_highLowToday.setBandRangeAndValues(lowPrice, lowText, highPrice, highText, openPrice, lastPrice, lastPrice, lastText, openPrice, openText, false, L.getString(R.string.TODAYS_RANGE));

        } else {
            m_highLowToday.setVisibility(View.GONE);
        }
    }

    /**
     * Builds the localized bubble label and keeps the price's styling. When the formatted price
     * has spans, the plain copy inside the text is swapped for the spanned one.
     */
    public final CharSequence formattedBubbleText(int resId, CharSequence last, int priceRenderingHints) {

        CharSequence formattedPrice = BaseUIUtil.createPipsPrice(last, priceRenderingHints);
        String text = L.getString(resId, formattedPrice);

        if (formattedPrice instanceof SpannableString) {
            SpannableStringBuilder builder = new SpannableStringBuilder(text);
            // For example, text "Last 101.25" with price "101.25" gives index 5, and the
            // characters from 5 to 11 are replaced by the spanned price.
            int index = text.indexOf(formattedPrice.toString());
            builder.replace(index, index + formattedPrice.length(), formattedPrice);
            return builder;
        }

        return text;
    }

    /**
     * The button is shown only for a non-null link starting with "http", which also covers
     * "https". Any other non-null value is logged and hidden.
     */
    public final void setBondReport() {

        if (m_record.bondReport() != null) {
            if (m_record.bondReport().startsWith("http")) {
                m_bondReportBtn.setVisibility(View.VISIBLE);
            } else {
                logger().err(".setBondReport bond report link is invalid");
                m_bondReportBtn.setVisibility(View.GONE);
            }
        } else {
            m_bondReportBtn.setVisibility(View.GONE);
        }
    }

    /**
     * Fund records show the 52-week high and low, the net expense and the classification text; a
     * missing numeric value is shown as "-".
     */
    public final void setFundPanels() {
        SecType secType = m_record.secTypeObj();

        if (SecType.isFund(secType)) {
            m_fundLabels.setVisibility(View.VISIBLE);
            m_fundValues.setVisibility(View.VISIBLE);
            m_fundDesc.setVisibility(View.VISIBLE);

            String high52 = m_record.high52week();
            m_high52.setText(BaseUtils.isNull(high52) ? "-" : high52);

            String low52 = m_record.low52week();
            m_low52.setText(BaseUtils.isNull(low52) ? "-" : low52);

            String netExpense = m_record.totalNetExpense();
            m_netExp.setText(BaseUtils.isNull(netExpense) ? "-" : netExpense);

            m_fundDesc.setText(m_record.fundClassificationDetails());

        } else {
            m_fundLabels.setVisibility(View.GONE);
            m_fundValues.setVisibility(View.GONE);
            m_fundDesc.setVisibility(View.GONE);
        }
    }

    /**
     * Requires the show-exchanges feature and a non-null `conidExch`. A snapshot availability
     * shows the refresh icon; details availability that is not incomplete shows the details icon.
     * Both icons open the same dialog.
     */
    public final void setSnapshotPanel(Record rec) {
        if (Control.instance().allowedFeatures().allowShowExchanges() && BaseUtils.isNotNull(rec.conidExch())) {
            String mktDataAvailability = rec.mktDataAvailability();
            if (MktDataAvailability.isSnapshot(mktDataAvailability)) {
                m_snapshotSeparator.setVisibility(View.VISIBLE);
                m_snapshotRefreshIcon.setVisibility(View.VISIBLE);
                m_snapshotDetailsIcon.setVisibility(View.GONE);
            } else if (!MktDataAvailability.isIncomplete(mktDataAvailability) && MktDataAvailability.isDetails(mktDataAvailability)) {
                m_snapshotSeparator.setVisibility(View.VISIBLE);
                m_snapshotRefreshIcon.setVisibility(View.GONE);
                m_snapshotDetailsIcon.setVisibility(View.VISIBLE);
            } else {
                m_snapshotSeparator.setVisibility(View.GONE);
                m_snapshotRefreshIcon.setVisibility(View.GONE);
                m_snapshotDetailsIcon.setVisibility(View.GONE);
            }
        } else {
            m_snapshotSeparator.setVisibility(View.GONE);
            m_snapshotRefreshIcon.setVisibility(View.GONE);
            m_snapshotDetailsIcon.setVisibility(View.GONE);
        }
    }

    /**
     * A missing or unparsable value maps to `Double.MAX_VALUE` instead of throwing. For example,
     * "C101.5" loses its leading marker and parses to 101.5.
     */
    private double parsePrice(String str) {
        if (BaseUtils.isNull(str)) {
            return Double.MAX_VALUE;
        }
        // strip a leading "C" or "H" marker before parsing
        String number = !(str.startsWith("C") || str.startsWith("H")) ? str : str.substring(1);
        // When `Double.parseDouble` fails, `NumberUtils.stringToDouble` gets the same stripped
        // string; a null result also maps to `Double.MAX_VALUE`.
        Double d;
        try {
            d = Double.parseDouble(number);
        } catch (NumberFormatException e) {
            // The fallback parser gets the string with the marker stripped.
            d = NumberUtils.stringToDouble(number);
        }

        return (d != null ? d : Double.MAX_VALUE);
    }


    /**
     * Builds the description header, the external-position header and the company name from the
     * current record. Each view is written only when its value has changed since the last call.
     */
    private void setDescription() {

        // Prefers the record's description. When that is null it falls back to the contract's, and
        // for CFDs with a symbol the symbol is prefixed.
        String recDesc = BaseUIUtil.getDescription(ContractInfo.getDescription(m_record), m_record.secType());
        String extPosHolder = m_record.extPosHolder();

        String companyName = m_record.getOrCreateContractDetails().companyName();

        // if description is null, we will use previous way to get description
        String descr = BaseUtils.isNull(recDesc) ? BaseUIUtil.getDescription(m_contractInfo) : recDesc;
        if (BaseUtils.isNull(recDesc) && BaseUtils.equals(SecType.CFD.key(), m_contractInfo.secType()) && BaseUtils.isNotNull(m_contractInfo.symbol())) {
            descr = m_contractInfo.symbol() + " " + descr;
        }

        if (m_descriptionHeader != null) {
            Context c = m_descriptionHeader.getContext();

            CharSequence exchange = getExchange(c);

            //description may already end with the exchange,
            //for combo there is no exchange
            String descrForDisplay = BaseUtils.notNull(descr);
            CharSequence exchangeDescrForDisplay = descrForDisplay;

            if (BaseUtils.isNotNull(exchange)) {
                // Strips a trailing exchange so it is not shown twice. For example, "XYZ NASDAQ"
                // with exchange "NASDAQ" becomes "XYZ " and is then combined again for display.
                if (descrForDisplay.endsWith(exchange.toString())) {
                    descrForDisplay = descrForDisplay.substring(0, descrForDisplay.length() - exchange.length());
                }
                exchangeDescrForDisplay = BaseUIUtil.getDescriptionExchangeForDisplay(descrForDisplay, exchange);
            }

            String exchangeDescrStr = exchangeDescrForDisplay.toString();
            // The cache compares the plain-string form, so a change in span styling alone does not
            // trigger a rewrite.
            if (!exchangeDescrStr.equals(m_lastDescExch)) {
                m_lastDescExch = exchangeDescrStr;
                m_descriptionHeader.setText(exchangeDescrForDisplay);
            }
        }

        // `Objects.equals` handles null on either side; the header is updated only on a real
        // change.
        if (!Objects.equals(m_lastExtPosHolder, extPosHolder)) {
            m_lastExtPosHolder = extPosHolder;
            BaseUIUtil.updateExtPosHolder(m_extPosHeader, extPosHolder);
        }

        // `m_lastCompanyName` starts as null, so a null company name on the first call leaves the
        // header text untouched.
        if (!Objects.equals(m_lastCompanyName, companyName)) {
            m_lastCompanyName = companyName;
            if (m_companyNameHeader != null) {
                m_companyNameHeader.setText(companyName);
            }
        }
    }

    /**
     * Combos have no exchange, so this returns null and `setDescription` skips the exchange
     * handling.
     */
    public CharSequence getExchange(Context context) {
        return m_isCombo ? null : BaseUIUtil.getExchangeForDisplayWithOvernightTrading(context, m_record);
    }

    public View notificationsView() {
        return m_notifications;
    }

    /**
     * Always null: this panel provides no feedback view.
     */
    public View feedbackView() {
        return null;
    }

    /**
     * Goes through `expandCollapse`, so the collapsed state is also animated and saved.
     */
    public void collapseMktData() {
        expandCollapse(false);
    }

    /**
     * Watches app-bar scrolling and, by how much of the big price block is still visible,
     * cross-fades the header prices against the company name. `m_allowForwardAnimation` ensures
     * each direction fires once per crossing of the 0.5 threshold.
     */
    public class AppbarOffsetChangeListener implements AppBarLayout.OnOffsetChangedListener {
        /**
         * Duration in milliseconds of each header cross-fade.
         */
        private static final long ANIMATION_DURATION = 350; //ms

        /**
         * Visible fraction of the big price block at the previous offset; its change tells whether
         * the block is shrinking or growing.
         */
        public float m_prevVisibilityRatio = 1F;
        /**
         * True while the header shows the company name, so the next allowed animation is the
         * forward one that fades in the prices.
         */
        public boolean m_allowForwardAnimation = true;
        public int m_verticalOffset = 0;
        public Rect m_visibleRect;

        /**
         * Restores the animation state from the bundle; a rect is always created when none was
         * saved, so `m_visibleRect` is never null afterwards.
         */
        public AppbarOffsetChangeListener(Bundle savedInstanceState) {
            if (savedInstanceState != null) {
                m_prevVisibilityRatio = savedInstanceState.getFloat("AppbarOffsetChangeListener.visibilityRatio", 1);
                m_allowForwardAnimation = savedInstanceState.getBoolean("AppbarOffsetChangeListener.allowForwardAnimation", true);
                m_visibleRect = savedInstanceState.getParcelable("AppbarOffsetChangeListener.visibleRect");
            }

            if (m_visibleRect == null) {
                m_visibleRect = new Rect();
            }
        }

        public void onSaveInstanceState(Bundle outState) {
            outState.putFloat("AppbarOffsetChangeListener.visibilityRatio", m_prevVisibilityRatio);
            outState.putBoolean("AppbarOffsetChangeListener.allowForwardAnimation", m_allowForwardAnimation);
            outState.putParcelable("AppbarOffsetChangeListener.visibleRect", m_visibleRect);
        }

        @Override
        public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
            // Repeated callbacks with the same offset are ignored, so the ratio tracking sees only
            // real movement.
            if (verticalOffset == m_verticalOffset) {
                return;
            }
            m_verticalOffset = verticalOffset;

            // Reuses one `Rect`, which `getLocalVisibleRect` fills with the visible part of the
            // big price block in its own coordinates.
            m_pricesLayoutBig.getLocalVisibleRect(m_visibleRect);

            Boolean animationDirection = calculateAnimationDirection(m_visibleRect);
            if (animationDirection != null) {
                startAnimation(animationDirection);
            }
        }

        /**
         * Returns true to fade the prices into the header, false to fade them back out, or null
         * for no change.
         */
        public final Boolean calculateAnimationDirection(Rect visibleRect) {
            // A zero bottom means the big price block has no visible area at all, which is treated
            // as a request to show prices in the header unless they are already shown; this also
            // keeps the ratio below from dividing by zero.
            if (visibleRect.bottom == 0) {
                // Returns before storing a ratio, so `m_prevVisibilityRatio` keeps its last value.
                return m_allowForwardAnimation ? Boolean.TRUE : null;
            }

            // Ratio is the visible height over the bottom edge, or 0 when the top is negative. For
            // example, top 40 and bottom 100 give 60 / 100 = 0.6.
            float visibilityRatio = visibleRect.top >= 0 ? ((float) (visibleRect.bottom - visibleRect.top)) / ((float) visibleRect.bottom) : 0F;
            float ratioDiff = visibilityRatio - m_prevVisibilityRatio;

            final Boolean animationDirection;
            // Forward fires only below 0.5 while shrinking. For example, going from 0.6 to 0.4
            // gives a difference of -0.2, so the result is true if forward is allowed.
            if (visibilityRatio < 0.5F && ratioDiff < 0F && m_allowForwardAnimation) {
                animationDirection = true;

            } else if (visibilityRatio > 0.5F && ratioDiff > 0F && !m_allowForwardAnimation) {
                // Backward needs a ratio above 0.5 that is growing, and only after a forward
                // animation has run.
                animationDirection = false;

            } else {
                animationDirection = null;
            }

            // Stored on every computed call, including no-change results, so the next difference
            // is measured from this offset.
            m_prevVisibilityRatio = visibilityRatio;

            return animationDirection;
        }

        /**
         * Forward fades the header prices in and the company name out; backward does the reverse.
         * The flag flips first so the same direction cannot repeat until the other has run.
         */
        public final void startAnimation(boolean forwardDirection) {
            m_allowForwardAnimation = !forwardDirection;

            if (m_pricesInHeader != null) {
                // Alpha is reset to the start value before animating, so each fade begins from a
                // known state even if an earlier one was interrupted.
                m_pricesInHeader.setAlpha(forwardDirection ? 0F : 1F);
                m_pricesInHeader.animate().alpha(forwardDirection ? 1F : 0F).setDuration(ANIMATION_DURATION).setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        // The view must be visible while its alpha animates, even when it fades
                        // out.
                        m_pricesInHeader.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // The final state uses `INVISIBLE` rather than `GONE`, so the header
                        // layout does not shift when the prices are hidden.
                        m_pricesInHeader.setVisibility(forwardDirection ? View.VISIBLE : View.INVISIBLE);
                    }
                });
            }

            if (m_companyNameHeader != null) {
                // Mirrors the prices' fade with opposite alpha values, so exactly one of the two
                // header elements ends up visible.
                m_companyNameHeader.setAlpha(forwardDirection ? 1F : 0F);
                m_companyNameHeader.animate().alpha(forwardDirection ? 0F : 1F).setDuration(ANIMATION_DURATION).setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        m_companyNameHeader.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // Ends invisible after a forward fade and visible after a backward one,
                        // the state the constructor's defaults restore.
                        m_companyNameHeader.setVisibility(forwardDirection ? View.INVISIBLE : View.VISIBLE);
                    }
                });
            }
        }
    }

}
