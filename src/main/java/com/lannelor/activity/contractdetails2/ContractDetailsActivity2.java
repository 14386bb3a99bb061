/*
 * Runs a contract-details screen. It reads a contract from the launching intent into a
 * ContractDetailsData, then gets or reuses a ContractDetailsSubscription2, and builds a price
 * panel, an optional embedded chart, a buttons panel and a scrolling list of section wrappers.
 * Market-data updates reach CdRecordListenable, which runs updateFromRecordUi on the UI thread to
 * refresh the panel, chart, partitions, buttons and sections from the shared Record. The order of
 * sections and whether each is on come from user storage. onResumeGuarded rebuilds the sections
 * when that setting differs from the last build, and onPause saves which sections are expanded.
 * m_cdData must exist before the subscription or any section is built, and
 * initializeFromIntentIfNeeded ensures this.
 */
package com.lannelor.activity.contractdetails2;

import amc.datamodel.orders.BaseOrderRow;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Pair;
import android.view.Gravity;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.lannelor.activity.base.BaseActivity;
import com.lannelor.activity.base.IBaseFragment;
import com.lannelor.activity.base.ISharedBaseActivity;
import com.lannelor.activity.alrafen.AlraFenActivity;
import com.lannelor.activity.calendar.AndroidCalendarHelper;
import com.lannelor.activity.calendar.IExternalCalendarHandler;
import com.lannelor.activity.combo.OptionChainActivity;
import com.lannelor.activity.contractdetails.BaseButtonsPanelAdapter;
import com.lannelor.activity.contractdetails.BasePositionOnlyWrapper;
import com.lannelor.activity.contractdetails.ComboLegsQuotesActivity;
import com.lannelor.activity.contractdetails.ContractDetailsActUtils;
import com.lannelor.activity.contractdetails.ContractDetailsData;
import com.lannelor.activity.contractdetails.ContractDetailsOrderBottomSheet;
import com.lannelor.activity.contractdetails.ContractDetailsPricePanelViewModel;
import com.lannelor.activity.contractdetails.IContractDetails;
import com.lannelor.activity.contractdetails.JsAlertDialog;
import com.lannelor.activity.contractdetails.PricePanelViewModel;
import com.lannelor.activity.contractdetails.TradingPermissionsTradingUtils;
import com.lannelor.activity.funddescription.FundDescriptionCdSectionWrapper;
import com.lannelor.activity.futuredelivery.DeliveryIntentActivity;
import com.lannelor.activity.caltelor.CalteLorActivity;
import com.lannelor.activity.orders.BaseWitchChildOrdersActivity;
import com.lannelor.activity.orders.OrderActionsViewModel;
import com.lannelor.activity.orders.PostTradeExperienceFragment;
import com.lannelor.activity.orders.posttrade.PostTradeExperienceUtils;
import com.lannelor.activity.performancedetails.PerformanceDetailsCdSectionWrapper;
import com.lannelor.activity.performancedetails.PerformanceDetailsWebAppSubscription;
import com.lannelor.activity.performancedetails.PerformanceDetailsWebViewWrapper;
import com.lannelor.activity.melneno.restapiwebapp.RestWebAppSectionWrapper;
import com.lannelor.activity.melneno.restapiwebapp.fundamentals.FundamentalsWebAppActivity;
import com.lannelor.activity.melneno.restapiwebapp.tradingview.ITradingViewChartOwner;
import com.lannelor.activity.melneno.restapiwebapp.tradingview.TradingViewChartWebAppFragment;
import com.lannelor.activity.melneno.section.ISectionComponentHolder;
import com.lannelor.chart.FullScreenChartActivity;
import com.lannelor.fragment.addtowatchlists.AddToWatchlistsBottomSheetDialogFragment;
import com.lannelor.handydsa.Client;
import com.lannelor.handydsa.R;
import com.lannelor.handydsa.TwsApp;
import com.lannelor.shared.activity.base.ActivityStateMask;
import com.lannelor.shared.activity.base.BaseSubscription;
import com.lannelor.shared.activity.base.ChartSubscription;
import com.lannelor.shared.activity.configmenu.IPageConfigDialog;
import com.lannelor.shared.activity.configmenu.PageConfigContext;
import com.lannelor.shared.activity.contractdetails.ExtraButtonLogic;
import com.lannelor.shared.activity.contractdetails.IExtraButtonCallback;
import com.lannelor.shared.activity.contractdetails.QuoteInfoPermissionDescriptor;
import com.lannelor.shared.activity.liveorders.LiveOrderRow;
import com.lannelor.shared.activity.selectcontract.ContractSelectedParcelable;
import com.lannelor.shared.chart.ChartAdapter;
import com.lannelor.shared.chart.ChartSettingsDialog;
import com.lannelor.shared.chart.ChartTraderHelper;
import com.lannelor.shared.chart.ChartTraderLine;
import com.lannelor.shared.chart.ChartTraderModel;
import com.lannelor.shared.chart.ChartUtils;
import com.lannelor.shared.chart.ChartView;
import com.lannelor.shared.chart.IChartPaintCallback;
import com.lannelor.shared.chart.XScroll;
import com.lannelor.shared.columnchooser.ServerIconManager;
import com.lannelor.shared.crypto.ContractClarificationUILogic;
import com.lannelor.shared.db.recentvisited.RecentVisitedHelper;
import com.lannelor.shared.i18n.L;
import com.lannelor.shared.interfaces.SharedFactory;
import com.lannelor.shared.md.IRecordListenable;
import com.lannelor.shared.md.IRecordListenableWithFlags;
import com.lannelor.shared.orders.swap.SwapBottomSheetDialogFragment;
import com.lannelor.shared.persistent.CdSectionWrapperId;
import com.lannelor.shared.persistent.Config;
import com.lannelor.shared.persistent.IUserPersistentStorage;
import com.lannelor.shared.persistent.UserPersistentStorage;
import com.lannelor.shared.ui.TwsCollapsingLayout;
import com.lannelor.shared.ui.component.AccountChooserAdapter;
import com.lannelor.shared.ui.component.FloatingButtonAnimation;
import com.lannelor.shared.ui.table.BaseTableAdapter;
import com.lannelor.shared.ui.table.IBaseTableModelAdapter;
import com.lannelor.shared.ui.tooltip.TextTooltip;
import com.lannelor.shared.ui.tooltip.TooltipType;
import com.lannelor.shared.util.ActivityRequestCodes;
import com.lannelor.shared.util.BaseUIUtil;
import com.lannelor.shared.util.ContractDetailsUtils;
import com.lannelor.shared.util.QueryContractStarter;
import com.lannelor.shared.util.TwsThemeUtils;
import com.connection.util.BaseUtils;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;

import contract.ConidEx;
import contract.ContractDetails;
import contract.ContractInfo;
import contract.QuoteInfoAndPermissionWrapper;
import contract.SecType;

import control.AbstractRecord;
import control.AllowedFeatures;
import control.Control;
import control.Record;
import control.Side;
import control.SnapshotRecordManager;

import crypto.ContractClarificationOrigin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import mktdata.FlagsHolder;
import mktdata.MktDataField;

import orders.OrderDataRecord;
import orders.OrderTypeToken;

import portfolio.PartitionAllocation;
import portfolio.PartitionAllocationData;
import portfolio.PartitionAllocationFlagsHolder;
import portfolio.PositionUtils;

import utils.NamedLogger;
import utils.S;

import melneno.WebDrivenCommand;

public class ContractDetailsActivity2 extends BaseWitchChildOrdersActivity<ContractDetailsSubscription2, IBaseFragment>
        implements ChartSubscription.IChartActivity, IExtraButtonCallback, ICdSectionHelper, ISectionComponentHolder,
        IExternalCalendarHandler, ICdSectionEventsListener, ITradingViewChartOwner, IContractDetails {
    private static final NamedLogger LOG = new NamedLogger("ContractDetailsActivity2: ");

    /**
     * Market-data fields this screen requests on top of the shared base set. They are merged with
     * ContractDetailsData.BASE_MARKET_DATA_FLAGS into MARKET_DATA_FLAGS, which
     * CdRecordListenable.flags uses as its starting point before adding fields that depend on
     * features and settings.
     */
    private static final FlagsHolder CD_MARKET_DATA_FLAGS = new FlagsHolder(
            MktDataField.UNDERLYING_CONID,
            MktDataField.ULTIMATE_UNDERLYING_CONID,
            MktDataField.COMBO_CAPABILITIES,
            MktDataField.CONTRACT_RESEARCH_CAPABILITY,
            MktDataField.RELATED_POSITIONS,
            MktDataField.PARTIAL_CLOSE_COMBO_POSITION,
            MktDataField.TRADING_INELIGIBILITY_REASONS,
            MktDataField.EXIT_STRATEGY_TOOL_AVAILABILITY,
            MktDataField.EXTERNAL_POSITION_HOLDER,
            MktDataField.CONTRACT_CLARIFICATION_TYPE,
            MktDataField.INDUSTRY,
            MktDataField.CATEGORY,
            MktDataField.CURRENCY,
            MktDataField.PRICE_SCALE,
            MktDataField.MINMOV,
            MktDataField.MINMOV2
    );
    private static final FlagsHolder MARKET_DATA_FLAGS =
            new FlagsHolder(ContractDetailsData.BASE_MARKET_DATA_FLAGS, CD_MARKET_DATA_FLAGS);

    /**
     * Fixed partition-allocation field codes requested with every subscription. partitionFlags
     * builds a new holder from them and appends one more code only when the client allows contract
     * P&L.
     */
    private static final String[] PARTITION_FLAGS = new String[]{
            "c", "cl", "cs", "fp", "p", "ap", "fupl", "rpl", "mv", "a", "cb"
    };

    /**
     * Root view inflated from contract_details_2. Its width and height drive defChartHeight and
     * setupTvChart, so those sizes mean something only after the first layout pass has run.
     */
    private ViewGroup m_contentView;

    private TextView m_title;

    /**
     * Built once from the launching intent by initializeFromIntentIfNeeded. Most methods read the
     * live Record through it, so it must be set before getSubscription, the body, the chart or the
     * sections are built.
     */
    private ContractDetailsData m_cdData;

    /**
     * Set lazily by getSubscription, either to a new subscription or to a located one for the same
     * contract. Reusing it is what lets onCreateGuarded find a selected order row for a restored
     * order bottom sheet.
     */
    private ContractDetailsSubscription2 m_subscription;

    /**
     * Created in onCreateGuarded after the layout is set and released in onDestroyGuarded.
     * updateFromRecordUi drives it whenever the record carries a clarification type.
     */
    private ContractClarificationUILogic m_contractClarificationLogic;

    private TextView m_watermarkTxt;

    /**
     * Moves between the floating button and the buttons panel. The scroll listener from
     * startListenScroll asks it to hide the panel whenever the vertical scroll changes while the
     * buttons are visible.
     */
    private FloatingButtonAnimation m_fabAnimation;

    private BaseButtonsPanelAdapter m_buttonsPanel;

    private FloatingActionButton m_floatingButton;

    // true if the last activity opened was ContractDetailsActivity2
    private boolean m_launchedFromContractDetails;

    /**
     * Native chart. It stays null when the embedded chart is not shown, and is destroyed and
     * nulled if the record later restricts charts, so every use checks for null first.
     */
    private ChartAdapter m_chartAdapter;

    private ExtraButtonLogic m_extraLogic;

    private PricePanelViewModel m_pricePanel;

    private TwsCollapsingLayout m_pricePanelView;

    /**
     * Set after the first global layout. onResumeGuarded resizes the chart for a changed
     * larger-charts setting only once this is true, because view heights read before layout are
     * zero.
     */
    private boolean m_globalLayoutListenerCalled;
    /**
     * Set on the first prev/next tap so that later taps are ignored while the replacement activity
     * starts.
     */
    private boolean m_nextPrevClicked;


    /**
     * Section wrappers keyed by section id, in the configured display order. Lifecycle callbacks,
     * saving expanded state and record updates all walk it in that order, and a second wrapper
     * with an id already present replaces the first in the map.
     */
    private final Map<String, BaseCdSectionWrapper> m_sections = new LinkedHashMap<>();
    /**
     * Partition-allocation wrappers, kept apart from m_sections and saved under their own
     * expanded-id set. getSection falls back to this map when an id is not among the main
     * sections.
     */
    private final Map<String, PartitionAllocationSectionWrapper> m_partitionSections = new LinkedHashMap<>();
    /**
     * Kept so getRelatedPositionsTableModelAdapter can reach the section's adapter. It stays null
     * when the section is off in the stored setting or the security type cannot have related
     * positions.
     */
    private RelatedPositionsSectionWrapper m_relatedPositionsSection;

    private boolean supportIntegratedChart() {
        return ChartUtils.supportsIntegratedChart(record());
    }

    /**
     * The embedded chart needs record support plus either a tablet or a device that is in portrait
     * right now. A phone in landscape gets no chart: initChart hides the holder and the config
     * menu leaves out chart settings.
     */
    private boolean showIntegratedChart() {
        return supportIntegratedChart() && (BaseUIUtil.isTablet(this) || inPortraitNow());
    }

    public IRecordListenable recordListenable() {
        return m_recordListenable;
    }

    private boolean isComboLoaded() {
        return m_cdData.isCombo();
    }

    private boolean canTrade() {
        return m_cdData.canTrade();
    }

    /**
     * The account's trade permission alone decides the buttons panel. The same result also gates
     * the exercise and book buttons and picks the footer height used in chart sizing.
     */
    public boolean showButtonsPanel() {
        return canTrade();
    }

    private int getDeviceWidth() {
        return BaseUIUtil.getScreenWidth(this);
    }

    /**
     * Needs both the research feature flag and the lowest bit of the record's research
     * capabilities. For example, capabilities 3 gives 3 & 1 = 1 and passes, while 2 gives 0 and
     * fails.
     */
    public boolean supportResearch() {
        if (!control().allowedFeatures().allowResearch()) {
            return false;
        }
        int contractResearchCapability = m_cdData.record().researchCapabilities();
        return (contractResearchCapability & 0x01) > 0;
    }

    private boolean calendarSectionAllowed() {
        return ContractDetailsUtils.allowedCalendar(m_cdData.secType());
    }

    @Override
    public void childNavigation(boolean child) {
        getSubscription().childNavigation(child);
    }

    @Override
    public void onCreateGuarded(Bundle savedInstanceState) {
        if (savedInstanceState == null) {   // if not recreating on configuration change or process termination
            // The shown-counter goes up only on a fresh start, so rotation and process restore are
            // not counted as new visits.
            final int counter = Config.INSTANCE.contractDetailsShownCounter();
            Config.INSTANCE.contractDetailsShownCounter(counter + 1);
        }
        LOG.debug("onCreateGuarded()");
        getIntent().getExtras();
        // m_cdData must be ready before anything below. getSubscription, the caption, the chart
        // and the sections all read from it.
        initializeFromIntentIfNeeded();

        S.log("Contract details open for: " + m_cdData.contractInfo(), true);

        // Called for its side effect. It creates or reuses the subscription and stores it in
        // m_subscription, which later steps here use directly without calling the getter.
        getSubscription();

        m_contentView = inflate(R.layout.contract_details_2);
        setContentView(m_contentView);

        m_title = getTwsToolbar().getTitleView().findViewById(R.id.title);

        m_extraLogic = new ExtraButtonLogic(m_contentView, this);
        getTwsToolbar().getNavigationView()
                .setOnClickListener(view -> finish());

        // Sets the title from the intent's contract info at once. updateFromRecordUi later
        // replaces it with the record's title when that text differs.
        updateCaptionIfNeeded(ContractDetailsUtils.getDescription(m_cdData.contractInfo()));

        {
            // The counter extra keys a contracts list stored by the launching screen. With no
            // extra the default Integer.MIN_VALUE finds no list, so the count is -1 and the
            // prev/next buttons are hidden, just as with a single-item list.
            int counter = getIntent().getExtras().getInt("com.lannelor.intent.counter", Integer.MIN_VALUE);
            ContractSelectedParcelable[] list = ContractDetailsUtils.getContractsListForCDWithId(counter);
            initContractsNavigation(list != null ? list.length : -1);
        }

        // fillInBody must come before initChart and initSections, because it assigns m_xScroll and
        // the buttons panel that those steps and chart sizing use.
        fillInBody();

        // Section wrappers are given this container. It must be assigned before initSections runs
        // below.
        m_sectionsContainer = findViewById(R.id.sections_container);

        initChart();

        m_watermarkTxt = findViewById(R.id.watermark_text);
        BaseUIUtil.setWatermark(m_watermarkTxt);

        final Record record = m_cdData.record();
        m_pricePanelView = findViewById(R.id.pricePanel);
        m_pricePanel = new ContractDetailsPricePanelViewModel(this, m_pricePanelView, m_cdData);
        View source = m_pricePanelView.findViewById(R.id.source);
        // The chart is resized when the price panel's source row changes height, because
        // defChartHeight subtracts that height. Comparing with m_lastPricePanelHeight skips layout
        // passes where the height stayed the same.
        source.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                int pricePanelHeight = source.getHeight();
                if (pricePanelHeight != m_lastPricePanelHeight) {
                    updateChartSize();
                }
                m_lastPricePanelHeight = pricePanelHeight;
            }
        });
        SecType secType = m_cdData.secType();
        if (!SecType.hiddenSecType(secType)) {
            m_extraLogic.showAddWatchlistButton();
        }

        // Connects m_recordListenable to the subscription's record, so later updates reach
        // updateFromRecordUi through CdRecordListenable.
        initRecordListener();

        ViewTreeObserver observer = m_contentView.getViewTreeObserver();
        // A one-shot listener. After the first full layout it sizes the chart, subscribes to chart
        // data if a native chart exists, and does the first UI refresh from the record.
        observer.addOnGlobalLayoutListener(new GlobalLayoutListener());

        // depends on data passed/present
        {
            // Uses the record as it came with the intent. updateFromRecordUi works out
            // exercisability again as market data arrives.
            boolean exercisable = PositionUtils.exercisable(record);
            showOptionExerciseButton(exercisable);
        }

        // Sections are built here, before onSecTypeUpdated notifies them. This build's setting is
        // remembered so onResumeGuarded can compare it with storage.
        initSections(m_cdData.contractInfo());

        // Skipped while the security type is unknown. When it is known, the subscription and every
        // built section are told the type, and the contract is recorded in the recent-visited
        // list.
        if (!SecType.isNULL(secType)) {
            onSecTypeUpdated(secType);
        }

        // After recreation the fragment manager restores the order sheet by its tag. It is set up
        // again from the row the subscription kept, and only when both the sheet and the row
        // exist.
        final ContractDetailsOrderBottomSheet bottomSheet = (ContractDetailsOrderBottomSheet) getSupportFragmentManager()
                .findFragmentByTag("ORDER_SHEET");

        LiveOrderRow selectedOrderRow = m_subscription.selectedOrderRow();
        if (bottomSheet != null && selectedOrderRow != null) {
            initSheetFromOrder(selectedOrderRow, bottomSheet);
        }

        // Needs the content view and the clarification container id, so it can only be built after
        // setContentView. It is cleaned up in onDestroyGuarded and whenever a non-zero position
        // hides the prompt.
        m_contractClarificationLogic = new ContractClarificationUILogic(
                m_contentView,
                R.id.cd_contract_clarification_container,
                false,
                true,
                null,
                true
        );

        // The close-side bottom sheet returns a boolean saying whether puts were chosen. It is
        // passed on through closeComboSide to the subscription.
        getSupportFragmentManager().setFragmentResultListener("CloseSideBottomSheet.PLACE_ORDER_REQUEST_ID", this, (requestKey, result) -> {
            closeComboSide(result.getBoolean("CloseSideBottomSheet.IS_PUTS"));
        });

    }

    @Override
    public void onResumeGuarded() {
        LOG.debug("onResumeGuarded()");

        // On the very first resume, dialog 105 is shown and the hint is marked seen. The snackbar
        // then waits for that dialog's dismiss listener set in onCreateDialog; on later resumes it
        // is tried at once.
        if (!Config.INSTANCE.navMenuHintSeen()) {
            Config.INSTANCE.navMenuHintSeen(true);
            showDialog(105);
        } else {
            showNextGenQDSnackbar();
        }

        Map<CdSectionWrapperId, Boolean> configuredSectionsList = getOrderedSectionIdsListFromStorage();

        List<CdSectionWrapperId> receivedIDsList = new ArrayList<>(configuredSectionsList.keySet());

        // Sections are rebuilt when nothing was built before, or when stored ids, order or on
        // flags differ, with ids compared ignoring case. Example: previous [A=true, B=true] and
        // stored [B=true, A=true] are the same size but differ at index 0, so all sections are
        // rebuilt.
        boolean sameSectionsList = true;
        if (m_lastOrderedSectionList == null) {
            refreshSections();
        } else {
            List<CdSectionWrapperId> oldIDsList = new ArrayList<>(m_lastOrderedSectionList.keySet());
            sameSectionsList = oldIDsList.size() == receivedIDsList.size();
            if (sameSectionsList) {
                for (int i = 0; i < receivedIDsList.size(); i++) {
                    CdSectionWrapperId newSectionId = receivedIDsList.get(i);
                    CdSectionWrapperId oldSectionId = oldIDsList.get(i);
                    if (!S.equalsIgnoreCase(newSectionId.id(), oldSectionId.id())
                            || !BaseUtils.equals(configuredSectionsList.get(newSectionId), m_lastOrderedSectionList.get(oldSectionId))) {
                        sameSectionsList = false;
                        break;
                    }
                }
            }
            if (!sameSectionsList) {
                refreshSections();
            }
        }

        if (m_accountChooserAdapter != null) {
            m_accountChooserAdapter.onResume();
        }
        // Expanded state is applied again on every resume, not only after a rebuild, from the two
        // stored expanded-id sets.
        restoreSectionsExpandedStatus(m_sections);
        super.onResumeGuarded();
        // A resubscribe follows only a rebuild, so the new set of sections gets its data requests
        // sent.
        if (!sameSectionsList) {
            getSubscription().resubscribe();
        }
        // Pushes the current record into every section, so a newly built or resumed section shows
        // data without waiting for the next update.
        restoreRecordData(m_sections);
        startListenScroll();
        applyConfigIconVisibility();
        if (m_chartAdapter != null) {
            // The larger-charts setting may have changed while paused. The chart is resized only
            // if a layout has already happened; otherwise the first global layout will size it.
            if (m_globalLayoutListenerCalled && m_lastLargerChartSetting != Config.INSTANCE.largerCharts()) {
                updateChartSize();
            }

            // Order-line changes are reset and the side-agnostic line is turned off on each
            // resume, before the saved chart state is applied.
            ChartTraderModel chartTraderModel = getSubscription().getChartSubscription().chartTraderModel();
            chartTraderModel.resetChangedOrderLines();
            chartTraderModel.setShowSideAgnosticLine(false);

            // Chart state is read from the subscription's shared bundle, the same bundle onPause
            // writes to, so it follows the subscription rather than this activity instance.
            Bundle sharedBundle = getSubscription().getChartSubscription().sharedBundle();
            m_chartAdapter.restoreState(sharedBundle);
            m_chartAdapter.setupTvAdsIfNeeded(false);
        }

        Record r = m_cdData.record();
        // Set on each resume and cleared in onPause, so a paused screen holds no bond-report click
        // listener.
        m_pricePanel.setBondReportOnClickListener(v -> BaseUIUtil.openUrlIfPossible(this, r.bondReport()));

        // When the newer contract-details screen is allowed and switched on, this screen passes
        // its intent extras there and finishes itself.
        if (Control.instance().allowedFeatures().contractDetails4AllowedAndOn()) {
            openNextGenContractDetails();
        }

        for (BaseCdSectionWrapper section : m_sections.values()) {
            section.onResume();
        }
    }

    /**
     * Shows at most once. Every condition must pass, including that the activity is not finishing,
     * and the ad flag is cleared right after showing so later resumes skip it. The snackbar stays
     * until the user taps OK.
     */
    private void showNextGenQDSnackbar() {
        if (!Control.instance().allowedFeatures().contractDetails4Allowed() || !Config.INSTANCE.showLegacyContractDetails() || !Config.INSTANCE.showTryNewContractDetailsAds() || activity().isFinishing()) {
            return;
        }
        Snackbar snackbar = Snackbar.make(snackBarView(), ContractDetailsUtils.getSpannableWithOverflowMenuIconForSnackbar(this, R.string.NEW_QUOTE_DETAILS_TRY_LATER), Snackbar.LENGTH_INDEFINITE);
        snackbar.setAction(R.string.OK, view -> snackbar.dismiss());
        snackbar.show();
        Config.INSTANCE.showTryNewContractDetailsAds(false);
    }

    /**
     * Tears down existing sections and their subscriptions before building from storage, so one id
     * is not built on top of an existing wrapper.
     */
    private void refreshSections() {
        removeAllSections();
        initSections(m_cdData.contractInfo());
    }

    @Override
    public void onPause() {
        // Expanded state is saved first, while every wrapper still exists. Chart state is written
        // into the subscription's shared bundle after the base pause.
        saveSections();
        if (m_accountChooserAdapter != null) {
            m_accountChooserAdapter.onPause();
        }
        if (m_pricePanel != null) {
            m_pricePanel.setSnapshotOnClickListener(null);
            m_pricePanel.setBondReportOnClickListener(null);
        }
        super.onPause();
        if (m_chartAdapter != null) {
            Bundle stateBundle = getSubscription().getChartSubscription().sharedBundle();
            m_chartAdapter.saveState(stateBundle);
        }
    }

    @Override
    public void onSaveInstanceStateGuarded(Bundle outState) {
        super.onSaveInstanceStateGuarded(outState);
        // Each section writes into the same Bundle, so section keys must not clash. Restore below
        // hands the same bundle back to every section in the same order.
        for (BaseCdSectionWrapper section : m_sections.values()) {
            section.saveInstanceState(outState);
        }
    }

    @Override
    public void onRestoreInstanceStateGuarded(Bundle savedInstanceState) {
        super.onRestoreInstanceStateGuarded(savedInstanceState);
        for (BaseCdSectionWrapper section : m_sections.values()) {
            section.restoreInstanceState(savedInstanceState);
        }
    }

    @Override
    public void onActivityResultGuarded(int requestCode, int resultCode, Intent data) {
        // Only the section whose local R2 id is built from "esg" is refreshed, by sending a
        // refresh action to its web view. This happens after a lens-settings result, or a
        // fundamentals result reporting a changed ESG setting. If the section or its web view is
        // missing, that is only logged, and all other results go to the base class.
        if (requestCode == ActivityRequestCodes.LENS_SETTING ||
                (requestCode == ActivityRequestCodes.FUNDAMENTALS && resultCode == FundamentalsWebAppActivity.ACTIVITY_RESULT_ESG_SETTING_CHANGED)) {
            BaseCdSectionWrapper sectionWrapper = getSection(CdSectionWrapperId.localIdForR2Section("esg"));
            if (sectionWrapper instanceof BaseWebViewCdSectionWrapper) {
                PerformanceDetailsWebViewWrapper holder = ((BaseWebViewCdSectionWrapper) sectionWrapper).webViewHolder();
                if (holder != null) {
                    holder.sendToWebApp("{\"action\":\"refresh\"}");
                } else {
                    S.err("ContractDetailsActivity2.onActivityResultGuarded can't refresh ESG section. Web view wrapper not found");
                }
            } else {
                S.err("ContractDetailsActivity2.onActivityResultGuarded can't refresh ESG section. Section not found");
            }
        } else {
            super.onActivityResultGuarded(requestCode, resultCode, data);
        }
    }

    @Override
    public void onDestroy() {
        // Destroys every wrapper in both maps and the chart after the base destroy. The chart
        // banner flag is set only when instance state is not being saved.
        super.onDestroy();
        for (BaseCdSectionWrapper section : m_sections.values()) {
            section.destroy();
        }
        m_sections.clear();

        for (PartitionAllocationSectionWrapper section : m_partitionSections.values()) {
            section.destroy();
        }
        m_partitionSections.clear();

        if (m_chartAdapter != null) {
            m_chartAdapter.destroy();
            if (!states().saveInstanceState()) {
                ChartAdapter.setTvChartBannerShownIfNeeded(true);
            }
        }
    }

    @Override
    public void onDestroyGuarded() {
        m_contractClarificationLogic.cleanUp();
        super.onDestroyGuarded();
    }

    @Override
    public Dialog onCreateDialog(int id, Bundle args) {
        // Dialog ids map to what is built: 84 an alert from args, 40 chart settings if a chart
        // exists, 86 a study subscription dialog if one can be made, 12 a cancel-order
        // confirmation while the order sheet exists, and 105 the base dialog with a dismiss hook.
        // Any branch that builds nothing falls through to the base implementation.
        if (id == 84) {
            return new JsAlertDialog(this, args);
        } else if (id == 40) {
            if (m_chartAdapter != null) {
                boolean darkTheme = supportsTheming() && TwsThemeUtils.isDarkTheme(this);
                return new ChartSettingsDialog(this, m_chartAdapter, record(), m_subscription, darkTheme);
            }
        } else if (id == 86) {
            Dialog d = ChartUtils.createSubscribeForStudyDialog(args, this);
            if (d != null) {
                return d;
            }
        } else if (id == 12) {
            final ContractDetailsOrderBottomSheet b = (ContractDetailsOrderBottomSheet) getSupportFragmentManager()
                    .findFragmentByTag("ORDER_SHEET");

            if (b != null) {
                // Marks the sheet as showing a confirmation. Both buttons remove dialog 12, so the
                // next showDialog(12) builds a new dialog bound to the current sheet. Yes cancels
                // the order and No clears the flag.
                b.confirmCancelOrderDialogActive(true);
                return BaseUIUtil.createOKCancelDialog(activity(), L.getString(R.string.ARE_YOU_SURE_TO_CANCEL_ORDER), R.string.YES, R.string.NO,
                        () -> {
                            BaseActivity a = (BaseActivity) activity();
                            if (a != null) {
                                a.removeDialog(12);
                                b.cancelOrder();
                            }
                        },
                        () -> {
                            BaseActivity a = (BaseActivity) activity();
                            if (a != null) {
                                a.removeDialog(12);
                                b.confirmCancelOrderDialogActive(false);
                            }
                        }
                );
            }
        }
        if (id == 105) {
            final Dialog dialog = super.onCreateDialog(id, args);
            // Shows the snackbar once the first-run hint is dismissed, so the two never appear
            // together.
            dialog.setOnDismissListener(dialogInterface -> showNextGenQDSnackbar());
            return dialog;
        }

        return super.onCreateDialog(id, args);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // With no config items the options menu is not shown.
        if (S.isNull(configItemsList())) {
            return false;
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onPrepareDialog(int id, Dialog dialog) {
        // Before chart settings open, the price panel is collapsed and the scroll view is moved so
        // the chart's top lines up with the scroll view's top. Scroll bit 2 is lifted for the move
        // if it was set, then set again.
        if (dialog instanceof ChartSettingsDialog) {
            ChartSettingsDialog settings = (ChartSettingsDialog) dialog;
            settings.updateSelection();
            int[] chartWindowLoc = new int[2];
            m_pricePanel.setExpanded(false, false);
            m_chartAdapter.chart().getLocationInWindow(chartWindowLoc);
            int[] scrollLoc = new int[2];
            m_xScroll.getLocationInWindow(scrollLoc);
            boolean scroll_was_enabled = m_xScroll.isScrollBitSet(2L);
            if (scroll_was_enabled) {
                m_xScroll.allowScroll(2L);
            }
            // Example: scrollY 300, chart top at window y 900 and scroll view top at y 200 give
            // scrollTo(0, 300 + 900 - 200) = scrollTo(0, 1000).
            m_xScroll.scrollTo(0, m_xScroll.getScrollY() + chartWindowLoc[1] - scrollLoc[1]);
            if (scroll_was_enabled) {
                m_xScroll.stopScroll(2L);
            }
        }
        // For dialog 82 the menu entries are enabled one by one. Buy and sell need trading allowed
        // for the account, trading permission, no ineligibility reasons and a non-event contract.
        // Close position needs the first two plus canClosePosition.
        if (id == 82 && dialog instanceof IPageConfigDialog) {
            Record record = record();
            final boolean allowedForCurrentAccount = canTrade();
            final boolean hasTradingPermissions = TradingPermissionsTradingUtils.hasTradingPermission(record);
            final boolean enableConfigItems = allowedForCurrentAccount && hasTradingPermissions;
            IPageConfigDialog configDialog = (IPageConfigDialog) dialog;
            List<Pair<String, Boolean>> list = new ArrayList<>();
            final boolean enableBuySellActions = enableConfigItems &&
                    BaseUtils.isNull(record.tradingIneligibilityReasons()) &&
                    !record.isEventTrading();
            list.add(Pair.create(L.getString(R.string.BUY), enableBuySellActions));
            list.add(Pair.create(L.getString(R.string.SELL), enableBuySellActions));
            list.add(Pair.create(L.getString(R.string.CLOSE_POSITION), enableConfigItems && m_cdData.record().canClosePosition()));

            boolean fundAccountEnabled = false;
            boolean enableTradingEnabled = false;
            // Fund-account and enable-trading can turn on only when SSO can be requested and the
            // account may trade but lacks permission. Which one turns on depends on whether
            // funding is also needed, and an unexpected permission value leaves both off and is
            // logged.
            if (AllowedFeatures.canRequestSSO()) {
                if (!allowedForCurrentAccount) {
                    fundAccountEnabled = false;
                    enableTradingEnabled = false;
                } else if (hasTradingPermissions) {
                    fundAccountEnabled = false;
                    enableTradingEnabled = false;
                } else if (TradingPermissionsTradingUtils.noTradingPermission(record)) {
                    fundAccountEnabled = false;
                    enableTradingEnabled = true;
                } else if (TradingPermissionsTradingUtils.noTradingPermissionAndFund(record)) {
                    fundAccountEnabled = true;
                    enableTradingEnabled = false;
                } else {
                    fundAccountEnabled = false;
                    enableTradingEnabled = false;
                    S.err("Invalid hasTradingPermission value during onPrepareDialog(). Value = " + record.hasTradingPermission());
                }
            }

            list.add(Pair.create(L.getString(R.string.FUND_ACCOUNT), fundAccountEnabled));
            list.add(Pair.create(L.getString(R.string.ENABLE_TRADING), enableTradingEnabled));

            configDialog.showConfigItems(list);
        }
        super.onPrepareDialog(id, dialog);
    }

    private TradingViewChartWebAppFragment m_tradingViewChartFragment;

    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);
        // Restored fragments can attach before onCreateGuarded has built m_cdData, so nothing is
        // wired until the record exists.
        if (m_cdData == null || m_cdData.record() == null) {
            return;
        }
        // A P&L sheet either adds its own subscription as a delegate or, when one with its key
        // already exists, is given that one. This keeps one delegate per key.
        if (fragment instanceof PnLComputationBottomSheetFragment) {
            PnLComputationBottomSheetFragment comp = (PnLComputationBottomSheetFragment) fragment;
            BaseSubscription s = getSubscription();
            BaseSubscription delegate = s.findDelegate(comp.subscriptionKey());
            if (delegate == null) {
                s.addDelegate(comp.getSubscription());
            } else {
                comp.subscription((PnLComputationSubscription) delegate);
            }
        } else if (fragment instanceof TradingViewChartWebAppFragment) {
            TradingViewChartWebAppFragment tv = (TradingViewChartWebAppFragment) fragment;
            ChartSubscription cs = getSubscription().getChartSubscription();
            tv.setChartSubscription(cs);
            m_tradingViewChartFragment = tv;
        }
    }

    /**
     * showTradingViewChart returns false, so a native ChartAdapter is created whenever the
     * embedded chart should show. Otherwise the chart holder is hidden and m_chartAdapter stays
     * null.
     */
    private void initChart() {
        boolean isPortraitMode = showIntegratedChart();
        if (isPortraitMode && showTradingViewChart()) {
            TradingViewChartWebAppFragment.initFragment(getSupportFragmentManager(), m_cdData, m_contentView);
            isPortraitMode = false;
        }

        ViewGroup chartContainer = m_contentView.findViewById(R.id.chart_holder);
        if (isPortraitMode) {
            ChartAdapter chart = createChart(chartContainer, false);
            m_chartAdapter = chart;
        } else {
            chartContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Returns null for a null id or an id that was not built. The cast is unchecked, so a wrong T
     * shows up as a ClassCastException where the caller assigns the result.
     */
    @SuppressWarnings("unchecked")
    private <T> T sectionWrapper(CdSectionWrapperId id) {
        return id != null ? (T) m_sections.get(id.id()) : null;
    }

    @Override
    public View.OnClickListener getSearchClickListener() {
        return vw -> inlineSearch();
    }

    /**
     * Starts the inline contract search with BAG in its own array and the searchable security
     * types encoded as one value.
     */
    private void inlineSearch() {
        Intent intent = QueryContractStarter.inlineSearchIntent(
                this,
                new String[]{SecType.BAG.toString()},
                null,
                SecType.encodeFromList(SecType.supportedSearchableSecTypes())
        );
        startActivity(intent);
    }

    //region sections

    public void restoreSections(Map<String, ? extends BaseCdSectionWrapper> sections) {
        restoreSectionsExpandedStatus(sections);
        restoreRecordData(sections);
    }

    /**
     * The union of both stored expanded sets is matched against each wrapper id. A match expands
     * the wrapper, but a wrapper in neither set is left as it is rather than collapsed. Without
     * storage nothing changes.
     */
    private void restoreSectionsExpandedStatus(Map<String, ? extends BaseCdSectionWrapper> sections) {
        final IUserPersistentStorage config = UserPersistentStorage.instance();
        if (config != null) {
            Set<String> sectionsExpandedIds = new HashSet<>();
            sectionsExpandedIds.addAll(config.cdSectionsExpanded());
            sectionsExpandedIds.addAll(config.cdPartitionsExpanded());

            List<BaseCdSectionWrapper> modelledList = new ArrayList<>(sections.values());
            for (BaseCdSectionWrapper wrapper : modelledList) {
                String id = wrapper.id();
                for (String s : sectionsExpandedIds) {
                    if (BaseUtils.equals(s, id)) {
                        wrapper.setExpanded(true);
                        break;
                    }
                }
            }
        }
    }

    private void restoreRecordData(Map<String, ? extends BaseCdSectionWrapper> sections) {
        Record record = m_cdData.record();
        for (BaseCdSectionWrapper section : sections.values()) {
            section.onRecordChangedInUI(record);
        }
    }

    /**
     * Edits the stored sets in place. Expanded ids are added and collapsed ones removed, so ids of
     * sections not built now keep their stored state. An expanded partition id is removed and
     * added again, which moves it to the end of the LinkedHashSet's insertion order.
     */
    private void saveSections() {
        final IUserPersistentStorage config = UserPersistentStorage.instance();
        if (config != null) {
            LinkedHashSet<String> expandedSections = config.cdSectionsExpanded();
            LinkedHashSet<String> expandedPartitionSections = config.cdPartitionsExpanded();
            for (BaseCdSectionWrapper section : m_sections.values()) {
                boolean isExpanded = section.isExpanded();
                String id = section.id();
                if (isExpanded) {
                    expandedSections.add(id);
                } else {
                    expandedSections.remove(id);
                }
            }

            for (BaseCdSectionWrapper section : m_partitionSections.values()) {
                boolean isExpanded = section.isExpanded();
                String id = section.id();
                if (isExpanded) {
                    expandedPartitionSections.remove(id);
                    expandedPartitionSections.add(id);
                } else {
                    expandedPartitionSections.remove(id);
                }
            }
            // Both sets are written back before saveCdSections is called, and nothing is saved
            // when storage is absent.
            config.cdPartitionsExpanded(expandedPartitionSections);
            config.cdSectionsExpanded(expandedSections);
            config.saveCdSections();
        }
    }

    private void fillInBody() {
        // m_xScroll is assigned here, so this method must run before initSections and
        // startListenScroll, which use it without a null check.
        m_xScroll = findViewById(R.id.ct_scroll);

        //region Fill Account Chooser
        {
            FrameLayout accountChooserPanel = findViewById(R.id.acc_chooser_panel);
            // The chooser is created here and added to its panel at full width. onResumeGuarded
            // and onPause forward the lifecycle to it.
            m_accountChooserAdapter = AccountChooserAdapter.createCustomAccountChooserAdapter(
                    this, R.layout.account_chooser_cd, false, true,
                    BaseUIUtil.getColorFromTheme(this, R.attr.primary_text));
            ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            accountChooserPanel.addView(m_accountChooserAdapter.content(), lp);
        }
        //endregion

        m_buttonsPanel = new ButtonsPanelAdapter(new IButtonsPanelAdapterProvider() {

            @Override
            public View getContainer() {
                return ContractDetailsActivity2.this.findViewById(R.id.buttons_panel);
            }

            @Override
            public boolean showButtonsPanel() {
                return ContractDetailsActivity2.this.showButtonsPanel();
            }

            @Override
            public Record record() {
                return m_cdData.record();
            }

            @Override
            public boolean supportsIntegratedChart() {
                return ContractDetailsActivity2.this.supportIntegratedChart();
            }

            @Override
            public boolean showIntegratedChart() {
                return ContractDetailsActivity2.this.showIntegratedChart();
            }

            @Override
            public boolean isComboLoaded() {
                return ContractDetailsActivity2.this.isComboLoaded();
            }

            @Override
            public void onButtonClick(int id) {
                if (id == R.id.btn_buy) {
                    ContractDetailsActivity2.this.createOrder('B', false, null);
                } else if (id == R.id.btn_sell) {
                    ContractDetailsActivity2.this.createOrder('S', false, null);
                } else if (id == R.id.full_chart) {
                    ContractDetailsActivity2.this.showFullScreenChart();
                }
            }

            @Override
            public FragmentActivity getActivity() {
                return ContractDetailsActivity2.this;
            }
        });

        m_floatingButton = findViewById(R.id.cd_fab);
        BaseUIUtil.accessabilityDescription(m_floatingButton, null, "FLOATING_BTN");

        View bottomPlaceHolder = findViewById(R.id.bottomPlaceholder);
        // Given the buttons container, the button height and the screen width so it can switch
        // between the floating button and the panel; bottomPlaceHolder is the last view passed in.
        m_fabAnimation = new FloatingButtonAnimation(m_floatingButton, m_buttonsPanel.getContainer(),
                (int) L.getDimension(R.dimen.ct_new_button_height), getDeviceWidth(), bottomPlaceHolder);
        m_fabAnimation.init();
    }

    private ViewGroup m_sectionsContainer;


    private XScroll m_xScroll;
    private AccountChooserAdapter m_accountChooserAdapter;


    /**
     * Walks the stored ids in order, skips those that are off, and builds each wrapper only when
     * its contract and feature conditions hold. Scroll bit 2 is lifted during the build, the view
     * is scrolled to the top, and the bit is set again only if it was set before.
     */
    private void initSections(final ContractInfo contractInfo) {
        boolean scroll_was_enabled = m_xScroll.isScrollBitSet(2L);
        m_xScroll.allowScroll(2L);

        Map<CdSectionWrapperId, Boolean> configuredSectionsList = getOrderedSectionIdsListFromStorage();

        for (CdSectionWrapperId id : configuredSectionsList.keySet()) {
            // Entries stored as false are configured but switched off, so nothing is built for
            // them.
            if (!configuredSectionsList.get(id)) {
                continue;
            }
            AbstractRecord record = record();
            if (BaseUtils.equals(id, CdSectionWrapperId.LEG)) {

                //region LEG DATA
                if (contractInfo.isCombo()) {
                    LegDataSectionWrapper section = new LegDataSectionWrapper(m_sectionsContainer, this, contractInfo);
                    addSection(section);
                }
                //endregion

            } else if (BaseUtils.equals(id, CdSectionWrapperId.PERFORMANCE_DETAILS)) {

                //region PERFORMANCE DETAILS
                if (!record.isEventTrading()) {
                    // Construction is wrapped so a failing web view only logs and leaves this
                    // section out, while the remaining sections still build.
                    try {
                        final PerformanceDetailsCdSectionWrapper section = new PerformanceDetailsCdSectionWrapper(
                                m_sectionsContainer, this, contractInfo);
                        addSection(section);
                        // Shown and subscribed only if the record's data availability allows it
                        // now. Otherwise updateFromRecordUi shows it once availability changes.
                        if (PerformanceDetailsWebAppSubscription.isAllowed(m_cdData.record().mktDataAvailability())) {
                            section.showSection();

                            m_subscription.subscribeForPerformanceDetailsIfNeeded(this);
                        }
                    } catch (Exception e) { // Catch exceptions during web view loading
                        S.err("Failed to initialize " + id.caption(), e);
                    }
                }
                //endregion

            } else if (BaseUtils.equals(id, CdSectionWrapperId.ASX_CONTRACT_DESCRIPTION)) {

                //region ASX CONTRACT DESCRIPTION
                AsxCdSectionWrapper section = new AsxCdSectionWrapper(m_sectionsContainer, this, contractInfo);
                addSection(section);
                //endregion

            } else if (BaseUtils.equals(id, CdSectionWrapperId.MKT_DATA)) {

                //region MKT DATA
                if (!(contractInfo.isCombo() || contractInfo.isCash() || contractInfo.isCrypto() || contractInfo.isBondOrBill() || contractInfo.isFund())) {
                    MktDataSectionWrapper section = new MktDataSectionWrapper(m_sectionsContainer, this, contractInfo);
                    addSection(section);
                }
                //endregion

            } else if (BaseUtils.equals(id, CdSectionWrapperId.COMBO_MARGIN)) {

                //region COMBO MARGIN
                if (contractInfo.isCombo()) {
                    ComboMarginSectionWrapper section = new ComboMarginSectionWrapper(
                            m_sectionsContainer, this, contractInfo);
                    addSection(section);
                }
                //endregion

            } else if (BaseUtils.equals(id, CdSectionWrapperId.POSITION)) {

                //region POSITION
                if (m_cdData.secType() != SecType.IND) {
                    // A nested container for partition wrappers is inflated and added to the
                    // section container before the position wrapper is built.
                    // updatePartitionAllocations rebuilds its contents later, and stays inactive
                    // while this container is null.
                    m_partitionSectionsContainer = inflate(R.layout.sections_container);
                    m_sectionsContainer.addView(m_partitionSectionsContainer);
                    addPartitionSections(m_partitionSectionsContainer);
                    PositionSectionWrapper section = new PositionSectionWrapper(m_sectionsContainer, this, contractInfo, true);
                    addSection(section);
                }
                //endregion

            } else if (BaseUtils.equals(id, CdSectionWrapperId.RELATED_POS)) {

                //region RELATED POSITIONS
                if (m_cdData.secType().canHaveRelatedPositions()) {
                    RelatedPositionsSectionWrapper section = new RelatedPositionsSectionWrapper(m_sectionsContainer, this, contractInfo);
                    addSection(section);
                    m_relatedPositionsSection = section;
                }
                //endregion

            } else if (BaseUtils.equals(id, CdSectionWrapperId.UNDERLYING)) {

                //region UNDERLYING
                if (showUnderlyingSection()) {
                    ContractDetails cd = record.contractDetails();
                    UnderlyingSectionWrapper section = new UnderlyingSectionWrapper(
                            m_sectionsContainer, this, contractInfo,
                            cd != null ? cd.underlying() : "");
                    addSection(section);
                }
                //endregion

            } else if (BaseUtils.equals(id, CdSectionWrapperId.IBOT)) {

                //region IBOT
                if (Control.instance().allowedFeatures().allowIBotShortcuts() && !record.isEventTrading()) {
                    AskIBotSectionWrapper section = new AskIBotSectionWrapper(this, m_sectionsContainer, contractInfo);
                    addSection(section);
                    // Kept so updateCaptionIfNeeded can pass title changes to this section.
                    m_askIbotSection = section;
                }
                //endregion

            } else if (BaseUtils.equals(id, CdSectionWrapperId.BOND)) {

                //region init/add BOND sections
                if (contractInfo.isBondOrBill() && control().allowedFeatures().allowBondTrading()) {
                    addBondSections(contractInfo);
                }
                //endregion

            } else if (BaseUtils.equals(id, CdSectionWrapperId.FUND)) {

                //region Fund Description
                if (contractInfo.isFund() && control().allowedFeatures().allowBondTrading()) {
                    try {
                        final BaseWebViewCdSectionWrapper section = new FundDescriptionCdSectionWrapper(
                                m_sectionsContainer, this, contractInfo);
                        addSection(section);
                        section.showSection();

                        m_subscription.subscribeForFundDescriptionIfNeeded();
                    } catch (Exception e) {
                        S.err("Failed to initialize " + id.caption(), e);
                    }
                }
                //endregion

            } else if (BaseUtils.equals(id, CdSectionWrapperId.ORDERS)) {

                //region ORDERS
                OrdersSectionWrapper section = new OrdersSectionWrapper(m_sectionsContainer, this, contractInfo);
                addSection(section);
                //endregion

            } else if (BaseUtils.equals(id, CdSectionWrapperId.ALIGNMENTS)) {
                AlignmentsSectionWrapper section = new AlignmentsSectionWrapper(m_sectionsContainer, this, contractInfo);
                addSection(section);
            } else {
                // Any other id is looked up again by its string id. Matching local R2 ids pick the
                // hot-news, news or calendar wrapper, and everything else becomes a generic REST
                // web-app section. The continue only skips the warning below.
                CdSectionWrapperId specifiedId = CdSectionWrapperId.byId(id.id());
                if (specifiedId != null) {
                    BaseCdSectionWrapper section;
                    if (id.id().equals(CdSectionWrapperId.localIdForR2Section("lasthot"))) {
                        section = new HotNewsCdSectionWrapper(specifiedId, m_sectionsContainer, this, contractInfo, R.layout.fund_description);
                    } else if (id.id().equals(CdSectionWrapperId.localIdForR2Section("news"))) {
                        section = new NewsWebAppCdSectionWrapper(specifiedId, m_sectionsContainer, this, contractInfo, R.layout.fund_description);
                    } else if (id.id().equals(CdSectionWrapperId.localIdForR2Section("calendar"))) {
                        section = new CalendarWebAppCdSectionWrapper(specifiedId, m_sectionsContainer, this, contractInfo, R.layout.fund_description);
                    } else {
                        section = new RestWebAppSectionWrapper(specifiedId, m_sectionsContainer, this, contractInfo, R.layout.fund_description);
                    }
                    addSection(section);
                    continue;
                }
                S.warning(String.format("ContractDetailsActivity2.initSectionsUnknown Section ID= %s is unknown or feature is OFF", id));
            }

        }

        // Remembers exactly which setting was built, so onResumeGuarded can tell when storage has
        // changed.
        m_lastOrderedSectionList = configuredSectionsList;
        m_xScroll.scrollTo(0, 0);
        if (scroll_was_enabled) {
            m_xScroll.stopScroll(2L);
        }

        // Lets the subscription drop section subscriptions that have no built wrapper after this
        // pass.
        getSubscription().cleanupSectionSubscriptionWithoutUI(this);
    }

    private boolean showUnderlyingSection() {
        SecType secType = m_cdData.secType();
        // True for options, futures options, warrants, IOPT and futures, and only when the type
        // reports an underlying.
        return (secType == SecType.OPT || secType == SecType.FOP || secType == SecType.WAR || secType == SecType.IOPT || secType == SecType.FUT) && secType.hasUnderlying();
    }

    /**
     * Registers by id only. A wrapper with an id already present replaces the earlier one in the
     * map.
     */
    private void addSection(BaseCdSectionWrapper sw) {
        m_sections.put(sw.id(), sw);
    }

    /**
     * Subscriptions are dropped before wrappers are destroyed. Then every child view is removed,
     * including the nested partition container.
     */
    private void removeAllSections() {
        getSubscription().unsubscribeAndRemoveSectionSubscriptions();
        for (BaseCdSectionWrapper section : m_sections.values()) {
            section.destroy();
        }
        m_sections.clear();
        m_sectionsContainer.removeAllViews();
    }

    /**
     * Main sections are searched first, then partition wrappers, so an id present in both resolves
     * to the main section.
     */
    public BaseCdSectionWrapper getSection(String id) {
        BaseCdSectionWrapper w = m_sections.get(id);
        return w != null ? w : m_partitionSections.get(id);
    }

    private Map<CdSectionWrapperId, Boolean> m_lastOrderedSectionList;

    /**
     * Falls back to every allowed id when storage is absent or its map counts as null or empty for
     * BaseUtils.isNull.
     */
    private Map<CdSectionWrapperId, Boolean> getOrderedSectionIdsListFromStorage() {
        IUserPersistentStorage config = UserPersistentStorage.instance();
        if (config != null) {
            Map<CdSectionWrapperId, Boolean> map = config.orderedCdSectionIds();
            if (!BaseUtils.isNull(map)) {
                return map;
            }
        }
        return CdSectionWrapperId.allAllowedValues();
    }
    //endregion

    //region partitions
    private ViewGroup m_partitionSectionsContainer;
    /**
     * Partition id passed in the intent. The first update that finds this partition expands it and
     * clears the field, so it takes effect once.
     */
    private String m_initiallyExpandedPartitionId;

    /**
     * Partitions apply only to stock records whose account does not forbid partitions, and only
     * with the feature on.
     */
    public static boolean supportPartitionedPortfolio(Record record) {
        return control().allowedFeatures().allowPartitionPortfolio()
                && !record.getPartitionAllocationData().partitionsForbiddenForAccount()
                && SecType.get(record.secType()) == SecType.STK;
    }

    /**
     * Builds from non-zero allocations only, and only when the partition feature is on.
     */
    private void addPartitionSections(ViewGroup container) {
        if (control().allowedFeatures().allowPartitionPortfolio()) {
            Record record = m_cdData.record();
            PartitionAllocationData partitionAllocationData = record.getPartitionAllocationData();
            addPartitionSections(container, partitionAllocationData.getNonZeroPartitionAllocations());
        }
    }

    /**
     * Nothing is built unless showAllocationSection accepts the list. Afterwards restoreSections
     * applies stored expanded state and the current record to every partition wrapper.
     */
    private void addPartitionSections(ViewGroup container, List<PartitionAllocation> allocationList) {
        if (PartitionAllocationData.showAllocationSection(allocationList)) {
            for (int i = 0; i < allocationList.size(); i++) {
                PartitionAllocation allocation = allocationList.get(i);
                PartitionAllocationSectionWrapper section =
                        PartitionAllocationSectionWrapper.createStandalonePartitionAllocationSectionWrapper(allocation.id(), container, this, m_cdData.contractInfo());
                addPartitionSection(section);
            }
            restoreSections(m_partitionSections);
        }
    }

    private void addPartitionSection(PartitionAllocationSectionWrapper section) {
        m_partitionSections.put(section.id(), section);
    }

    /**
     * Runs on every record update. Wrappers are rebuilt only when the number of non-zero
     * allocations differs from the number of wrappers. Example: wrappers {A, B} and allocations
     * {A, C} have the same size, so A is updated and B is logged as a mismatch with both id lists.
     */
    @Override
    public void updatePartitionAllocations() {
        if (m_partitionSectionsContainer != null) {
            if (supportPartitionedPortfolio(record())) {
                Record record = m_cdData.record();
                PartitionAllocationData partitionAllocationData = record.getPartitionAllocationData();
                if (partitionAllocationData != null) {
                    List<PartitionAllocation> list = partitionAllocationData.getNonZeroPartitionAllocations();
                    if (m_partitionSections.size() != list.size()) {
                        m_partitionSectionsContainer.removeAllViews();
                        m_partitionSections.clear();
                        addPartitionSections(m_partitionSectionsContainer, list);
                    }
                    PartitionAllocationSectionWrapper secWrapper = null;
                    for (PartitionAllocationSectionWrapper wrapper : m_partitionSections.values()) {
                        PartitionAllocation alloc = findPartitionAllocationById(list, wrapper.id());
                        if (alloc != null) {
                            wrapper.update(record, alloc);
                            // The partition named by the intent is picked here but expanded after
                            // the loop, once every wrapper has its new data.
                            if (m_initiallyExpandedPartitionId != null && alloc.id().equals(m_initiallyExpandedPartitionId)) {
                                m_initiallyExpandedPartitionId = null;
                                secWrapper = wrapper;
                            }
                        } else {
                            S.err("ContractDetailsActivity2.updatePartitionAllocations collections sizes don't match. " +
                                    "m_partitionSections size = " + m_partitionSections.size() +
                                    " allocations size = " + list.size());

                            StringBuilder builder = new StringBuilder();
                            builder.append("Wrapper ids is: ");
                            StringBuilder builder2 = new StringBuilder();
                            builder2.append("Allocation ids is: ");
                            for (PartitionAllocationSectionWrapper sectionWrapper : m_partitionSections.values()) {
                                builder.append(sectionWrapper.id()).append(", ");
                            }
                            for (PartitionAllocation allocation : list) {
                                builder2.append(allocation.id()).append(", ");
                            }
                            S.err("ContractDetailsActivity2.updatePartitionAllocations " + builder);
                            S.err("ContractDetailsActivity2.updatePartitionAllocations " + builder2);
                        }
                    }
                    if (secWrapper != null) {
                        secWrapper.setExpanded(true);
                    }
                }
            } else {
                // When partitions stop being supported, the container is emptied and the map
                // cleared, without destroying the wrappers.
                m_partitionSectionsContainer.removeAllViews();
                m_partitionSections.clear();
            }
        }
    }

    /**
     * Linear search by id; returns null when no allocation has that id.
     */
    private PartitionAllocation findPartitionAllocationById(List<PartitionAllocation> list, String id) {
        for (PartitionAllocation allocation : list) {
            if (BaseUtils.equals(allocation.id(), id)) {
                return allocation;
            }
        }
        return null;
    }
    //endregion

    private void addBondSections(ContractInfo contractInfo) {
        {
            BondDescriptionSectionWrapper section = new BondDescriptionSectionWrapper(m_sectionsContainer, this, contractInfo);
            addSection(section);
        }
        {
            BondFeaturesSectionWrapper section = new BondFeaturesSectionWrapper(m_sectionsContainer, this, contractInfo);
            addSection(section);
        }
        {
            BondGeneralSectionWrapper section = new BondGeneralSectionWrapper(m_sectionsContainer, this, contractInfo);
            addSection(section);
        }
    }

    private void initRecordListener() {
        m_cdData.initRecordListener(m_subscription, m_recordListenable);
    }

    //region Listen Scroll
    public void startListenScroll() {
        // Any vertical scroll change while the buttons are visible hides the buttons panel. This
        // is installed on each resume, and the new listener replaces the previous one.
        if (m_xScroll != null)
            m_xScroll.setOnScrollChangeListener(new NestedScrollView.OnScrollChangeListener() {
                @Override
                public void onScrollChange(NestedScrollView v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                    if (oldScrollY != scrollY && m_buttonsPanel.buttonsVisible()) {
                        m_fabAnimation.toggleButtonsPanel(false, scrollY);
                    }
                }
            });
    }
    //endregion Listen Scroll

    private void updateCaptionIfNeeded(CharSequence newCaption) {
        // Skips null or empty captions and unchanged text, and forces left-to-right direction. The
        // section in m_askIbotSection, when built, gets every caption, even ones equal to the
        // current title.
        if (m_title != null && BaseUtils.isNotNull(newCaption) && !BaseUtils.equals(m_title.getText(), newCaption)) {
            m_title.setText(BaseUIUtil.forceLTRTextDirection(newCaption));
        }
        if (m_askIbotSection != null) {
            m_askIbotSection.updateTitleIfNeeded(newCaption);
        }
    }

    /**
     * Removes itself on its first call, so it runs once per registration, after layout has given
     * the views real sizes.
     */
    public class GlobalLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
        @Override
        public void onGlobalLayout() {
            LOG.debug("onGlobalLayout");
            ViewTreeObserver observer = m_contentView.getViewTreeObserver();
            observer.removeGlobalOnLayoutListener(this);
            updateChartSize();
            if (m_chartAdapter != null) {
                m_subscription.getChartSubscription().subscribeToChart();
            }
            // The flag is set before the first record refresh, so a resume after this point may
            // resize the chart.
            m_globalLayoutListenerCalled = true;
            ContractDetailsActivity2.this.updateFromRecordUi();
        }
    }

    private void initContractsNavigation(int contractsCount) {
        View prevBtn = findViewById(R.id.prev_contract_Button);
        BaseUIUtil.accessabilityDescription(prevBtn, R.string.PREV_BUTTON, "PREVIOUS_BTN");
        View nextBtn = findViewById(R.id.next_contract_Button);
        BaseUIUtil.accessabilityDescription(nextBtn, R.string.NEXT_BUTTON, "NEXT_BTN");
        // Fewer than two contracts, or no list at all (count -1), hides both buttons and attaches
        // no click handlers.
        if (contractsCount <= 1) {
            nextBtn.setVisibility(View.GONE);
            prevBtn.setVisibility(View.GONE);
        } else {
            prevBtn.setOnClickListener(v -> onNextPrevContract(-1));
            nextBtn.setOnClickListener(v -> onNextPrevContract(+1));
        }
    }

    /**
     * Finds the current contract in the shared list by conidEx and wraps around the ends. With 5
     * contracts, delta -1 at index 0 gives ((0 - 1) + 5) % 5 = 4, and delta +1 at index 4 gives 0.
     * The list is stored again under a new counter for the new activity, which replaces this one.
     */
    private void onNextPrevContract(final int delta) {
        LOG.debug("onNextPrevContract(delta=" + delta + ")");
        if (m_nextPrevClicked) {
            return;
        }
        m_nextPrevClicked = true;
        Bundle extra = getIntent().getExtras();
        int counter = extra.getInt("com.lannelor.intent.counter", Integer.MIN_VALUE);
        ContractSelectedParcelable[] contractsList = ContractDetailsUtils.getContractsListForCDWithId(counter);
        if (contractsList != null) {
            int len = contractsList.length;
            for (int i = 0; i < len; ++i) {
                if (contractsList[i].quoteItem().conidEx().equals(m_cdData.data().quoteItem().conidEx())) {
                    int nextPrevContract = ((i + delta) + len) % len;
                    Intent intent = new Intent(this, SharedFactory.getClassProvider().getContractDetailsActivity());
                    ContractSelectedParcelable newContract = contractsList[nextPrevContract];
                    intent.putExtra("com.lannelor.contractdetails.data", newContract);
                    counter = ISharedBaseActivity.getNextActivityCounter();
                    ContractDetailsUtils.setContractsListForCDWithId(counter, contractsList);
                    intent.putExtra("com.lannelor.intent.counter", counter);
                    startActivity(intent);
                    finish();
                    break;
                }
            }
        }
    }

    /**
     * Only the first call builds m_cdData. It can run from getSubscription before onCreateGuarded
     * does. Because showTradingViewChart returns false, the mode chosen is always chartTrader.
     */
    private void initializeFromIntentIfNeeded() {
        if (m_cdData == null) {
            m_cdData = new ContractDetailsData(getIntent());

            if (supportIntegratedChart() && showTradingViewChart()) {
                m_chartTraderMode = ChartView.Mode.tradingView;
            } else {
                m_chartTraderMode = ChartView.Mode.chartTrader;
            }
            m_launchedFromContractDetails = BaseUtils.equals(SharedFactory.lastActivity(), ContractDetailsActivity2.class);
            // Reads the optional partition id to expand; null when the intent has none.
            m_initiallyExpandedPartitionId = getIntent().getExtras().getString("com.lannelor.pportfolio.partition.id");
        }
    }

    /**
     * Parses the record's position string into a double using the shared UI helper.
     */
    public double getPosition() {
        return BaseUIUtil.parsePosition(m_cdData.record().position());
    }

    private void openAlternativeOrderScreen(Class activityToOpen, String namePrefix) {
        ContractDetailsActUtils.openAlternativeOrderScreen(this, m_cdData.record(), m_cdData.data(), activityToOpen, namePrefix);
    }

    //region Chart Adapter
    private ChartView.Mode m_chartTraderMode;

    /**
     * Prefers the attached web-app chart fragment. Otherwise it returns the native adapter, which
     * may be null when no chart was created.
     */
    @Override
    public IChartPaintCallback getChartPaintCallback() {
        if (m_tradingViewChartFragment == null) {
            return m_chartAdapter;
        }
        return m_tradingViewChartFragment.getChartPaintCallback();
    }

    /**
     * Builds the native chart in chartTrader mode and adds its view to the container. Releasing a
     * trader line goes through ChartTraderHelper to openOrderEditActivity, pressing chart trader
     * opens the full screen chart in chart-trader mode, and a plain tap opens it normally.
     */
    private ChartAdapter createChart(ViewGroup chartContainer, boolean liteVersion) {
        ChartSubscription chartSubscription = getSubscription().getChartSubscription();
        final ChartAdapter chartAdapter = new ChartAdapter(
                this, chartContainer, liteVersion, chartSubscription, ChartView.Mode.chartTrader, m_cdData.record()) {
            @Override
            public void onChartLineReleased(
                    final ChartTraderLine lineChartTrade,
                    MotionEvent eventBeforeRelease) {
                final ChartView chartView = chartView();
                ChartTraderHelper.onChartLineSelected(new ChartTraderHelper.ILineSelectHelper() {
                    @Override
                    public Context context() {
                        return ContractDetailsActivity2.this;
                    }

                    @Override
                    public void openOrderEditActivity(Double price, OrderDataRecord record, Long orderId, Side side) {
                        ContractDetailsActivity2.this.openOrderEditActivity(price, record, orderId);
                    }
                }, lineChartTrade, eventBeforeRelease, chartView);
            }

            @Override
            public void onChartTraderPressed() {
                ContractDetailsActivity2.this.showFullScreenChart(true);
            }

            @Override
            public void showTooltip(View anchor) {
                final Activity activity = ContractDetailsActivity2.this.getActivity();
                // Shown one second later, and skipped if the activity is destroyed by then.
                // Dismissing the tooltip turns its setting off so it is not shown again.
                ContractDetailsActivity2.this.contentView().postDelayed(() -> {
                    if (!ContractDetailsActivity2.this.isDestroyed()) {
                        String title = L.getString(R.string.TRADING_VIEW);
                        String message = L.getString(R.string.TRY_TRADING_VIEW_CHART);
                        TextTooltip t = new TextTooltip(activity, title, message, Gravity.TOP | Gravity.END, TextTooltip.HighlightMode.RECTANGULAR, TooltipType.DUMMY, true);
                        t.dismissRunnable(() -> Config.INSTANCE.showTvChartTooltip(false));
                        ((BaseActivity) activity).showTooltip(t, anchor);
                    }
                }, 1000L);
            }
        };
        chartContainer.addView(chartAdapter.chart());

        chartAdapter.setOnClickListener(view -> showFullScreenChart());

        return chartAdapter;
    }

    /**
     * The line's side is dropped. Only the record and price reach the order editor, and the order
     * id is used only in debug logging.
     */
    private void openOrderEditActivity(Double price, OrderDataRecord record, Long lineOrderId) {
        if (ChartTraderModel.extraLogs()) {
            S.debug(" openOrderEditActivity: lineOrderId=" +
                    lineOrderId + "; price=" + price
            );
        }
        openOrderEditActivity(record, price);
    }

    public void showFullScreenChart() {
        showFullScreenChart(false);
    }

    /**
     * Ignored while paused, so a tap during a transition does not start the activity. An error
     * building the intent is logged and nothing opens.
     */
    public void showFullScreenChart(boolean chartTraderPress) {
        final ActivityStateMask staets = states();
        LOG.debug("showFullScreenChart() priceSelectMode=" + chartTraderPress + "; states: " + staets);
        if (staets.paused()) {
            LOG.warning("ignored showFullScreenChart: " + "ContractDetailsActivity is paused");
            return;
        }
        if (m_chartAdapter != null) {
            ChartAdapter.setTvChartBannerShownIfNeeded(false);
        }
        try {
            Intent fullScreenChartIntent = FullScreenChartActivity.createIntent(this, chartTraderPress, this, m_cdData);
            startActivity(fullScreenChartIntent);
        } catch (PackageManager.NameNotFoundException e) {
            LOG.err("showFullScreenChart error: " + e, e);
        }
    }

    /**
     * Called from the first layout, on price-panel height changes and on resume. It records the
     * larger-charts setting so onResumeGuarded can spot a later change.
     */
    @Override
    public void updateChartSize() {
        if (m_chartAdapter != null) {
            int width = m_contentView.getWidth();
            int height = defChartHeight(width);
            LOG.debug("updateChartSize() " +
                    "width=" + width +
                    "; defChartHeight=" + height +
                    "; chartAdapter=" + m_chartAdapter
            );
            m_chartAdapter.updateSize(width, height);
            m_chartAdapter.chart().requestLayout();
            m_contentView.requestLayout();
        }
        m_lastLargerChartSetting = Config.INSTANCE.largerCharts();
        if (showIntegratedChart() && showTradingViewChart()) {
            View tvFrame = m_contentView.findViewById(R.id.trading_view_chart_webapp_frag_container);
            if (tvFrame != null) {
                setupTvChart(tvFrame);
            }
        }
    }

    /**
     * Gives the web-app chart frame all the height left after the price-panel source row, the
     * footer and the watermark.
     */
    private void setupTvChart(View chart) {
        int headerHeight = m_pricePanelView.findViewById(R.id.source).getHeight();
        int footerHeight = L.getDimensionPixels(showButtonsPanel() ? R.dimen.ct_new_button_height : R.dimen.cd_error_height);
        int watermarkHeight = m_watermarkTxt.getHeight();
        int contentHeight = m_contentView.getHeight();
        int heightNeeded = contentHeight - headerHeight - footerHeight - watermarkHeight;
        ViewGroup.LayoutParams lp = chart.getLayoutParams();
        lp.height = heightNeeded;
        chart.setLayoutParams(lp);
    }

    /**
     * Available height is the content height minus the price-panel source row, the footer (button
     * height when the panel shows, error height otherwise) and the watermark. Larger charts use
     * all of it; otherwise width*14/27 is capped by it. Example: width 1080 and 900 available give
     * min(560, 900) = 560; with 400 available it is 400.
     */
    private int defChartHeight(int width) {
        boolean largerCharts = Config.INSTANCE.largerCharts();
        int headerHeight = m_pricePanelView.findViewById(R.id.source).getHeight();
        int footerHeight = L.getDimensionPixels(showButtonsPanel() ? R.dimen.ct_new_button_height : R.dimen.cd_error_height);
        int watermarkHeight = m_watermarkTxt.getHeight();
        int contentHeight = m_contentView.getHeight();
        int heightNeeded = contentHeight - headerHeight - footerHeight - watermarkHeight;
        if (largerCharts) {
            return heightNeeded;
        } else {
            int heightForChart = width * 14 / 27;
            return Math.min(heightForChart, heightNeeded);
        }
    }

    /**
     * Always false, so every web-app chart branch in this class is skipped and the native chart is
     * used.
     */
    private boolean showTradingViewChart() {
        return false;
    }
    //endregion

    private void showReuters2SectionsIfNeeded() {
        List<CdSectionWrapperId> availableSections = m_cdData.record().availableCDSections();
        List<CdSectionWrapperId> sectionIds = new ArrayList<>();
        CdSectionWrapperId hotNewsId = CdSectionWrapperId.byId(CdSectionWrapperId.localIdForR2Section("lasthot"));
        if (hotNewsId != null) {
            sectionIds.add(hotNewsId);
        }
        if (S.isNotNull(availableSections)) {
            sectionIds.addAll(availableSections);
        }
        if (S.isNotNull(sectionIds)) {
            for (CdSectionWrapperId sectionId : sectionIds) {
                BaseCdSectionWrapper section = m_sections.get(sectionId.id());
                if (section instanceof RestWebAppSectionWrapper) {
                    RestWebAppSectionWrapper web = (RestWebAppSectionWrapper) section;
                    web.showSection();
                    m_subscription.subscribeForRestApiWebappSections(sectionId, web);
                }
            }
        }
    }

    /**
     * Larger-charts value seen at the last resize, compared in onResumeGuarded to decide whether
     * to resize again.
     */
    private boolean m_lastLargerChartSetting;

    @Override
    public boolean subscribeInBind() {
        return true;
    }

    private AskIBotSectionWrapper m_askIbotSection;

    @Override
    public boolean launchedFromContractDetails() {
        return m_launchedFromContractDetails;
    }

    @Override
    public void openOrderEditActivity(OrderDataRecord srcOrder) {

    }

    @Override
    public boolean supportsTheming() {
        return true;
    }

    @Override
    public IBaseFragment createFragment() {
        return null;
    }

    @Override
    public boolean canShowNavigationCes() {
        return false;
    }

    @Override
    public Activity activity() {
        return this;
    }

    @Override
    public ICdSectionEventsListener eventListener() {
        return this;
    }

    @Override
    public int customTitleLayoutId() {
        return R.layout.window_title_contract_details;
    }

    @Override
    public int listId() {
        return R.id.live_orders_list;
    }



    /**
     * Binds the icon row of a quote-info bar found in the given view. Tapping the bar opens the
     * permission bottom sheet for the record passed at construction, not a record given later to
     * updateMarketData.
     */
    public static class QuoteInfoPermissionBar {
        public static final FlagsHolder QUOTE_INFO_MARKET_FLAGS = new FlagsHolder(
                MktDataField.QUOTE_INFO_AND_PERMISSIONS,
                MktDataField.EXCHANGE_LOCATION_ICON
        );

        public final View m_rootView;
        public final ImageView m_tradingPermission;
        public final ImageView m_marketData;
        public final ImageView m_marginInfo;
        public final ImageView m_shortability;
        public final ImageView m_nonTradeableIcon;
        public final View m_infoIcon;

        public QuoteInfoPermissionBar(View vw, FragmentActivity activity, Record record) {
            View contractInfoBarContainer = vw.findViewById(R.id.contract_info_bar);
            contractInfoBarContainer.setOnClickListener(view -> QuoteInfoPermissionBottomSheetDialog.newInstance(record)
                    .show(activity.getSupportFragmentManager(), ""));
            m_rootView = contractInfoBarContainer;
            m_tradingPermission = vw.findViewById(R.id.contract_info_trading_permission);
            m_marketData = vw.findViewById(R.id.contract_info_market_data);
            m_marginInfo = vw.findViewById(R.id.contract_info_margin);
            m_shortability = vw.findViewById(R.id.contract_info_shortability);
            m_nonTradeableIcon = vw.findViewById(R.id.contract_info_non_tradeable);
            m_infoIcon = vw.findViewById(R.id.info_icon);
        }

        /**
         * Hides the whole bar when the record has no quote-info data. The trading-permission view
         * shows the exchange-location icon. Each descriptor icon shows only when its row is found
         * and not hidden from the bar.
         */
        public void updateMarketData(Record record) {
            QuoteInfoAndPermissionWrapper quoteInfoAndPermissions = record.quoteInfoAndPermission();
            BaseUIUtil.visibleOrGone(m_rootView, quoteInfoAndPermissions != null);
            if (quoteInfoAndPermissions == null) {
                return;
            }
            String exchLocationIcon = record.exchangeLocationIcon();
            if (exchLocationIcon != null) {
                m_tradingPermission.setImageDrawable(ServerIconManager.getIcon(m_tradingPermission.getContext(), exchLocationIcon));
            }
            BaseUIUtil.visibleOrGone(m_tradingPermission, exchLocationIcon != null);
            QuoteInfoPermissionDescriptor.RowDescriptor md = QuoteInfoPermissionDescriptor.getInstance().findRowById(quoteInfoAndPermissions.marketData());
            Drawable marketDataIcon = null;
            if (!BaseUtils.isNull(md) && !md.hideFromBar()) {
                marketDataIcon = md.getIcon(m_tradingPermission.getContext());
            }
            QuoteInfoPermissionDescriptor.RowDescriptor mi = QuoteInfoPermissionDescriptor.getInstance().findRowById(quoteInfoAndPermissions.marginInformation());
            Drawable marginInfoIcon = null;
            if (!BaseUtils.isNull(mi) && !mi.hideFromBar()) {
                marginInfoIcon = mi.getIcon(m_tradingPermission.getContext());
            }
            QuoteInfoPermissionDescriptor.RowDescriptor sb = QuoteInfoPermissionDescriptor.getInstance().findRowById(quoteInfoAndPermissions.shortability());
            Drawable shortabilityIcon = null;
            if (!BaseUtils.isNull(sb) && !sb.hideFromBar()) {
                shortabilityIcon = sb.getIcon(m_tradingPermission.getContext());
            }

            m_marketData.setImageDrawable(marketDataIcon);
            BaseUIUtil.visibleOrGone(m_marketData, !BaseUtils.isNull(marketDataIcon));
            m_marginInfo.setImageDrawable(marginInfoIcon);
            BaseUIUtil.visibleOrGone(m_marginInfo, !BaseUtils.isNull(marginInfoIcon));
            m_shortability.setImageDrawable(shortabilityIcon);
            BaseUIUtil.visibleOrGone(m_shortability, !BaseUtils.isNull(shortabilityIcon));

            BaseUIUtil.visibleOrGone(m_nonTradeableIcon, TradingPermissionsTradingUtils.showNonTradeableWarning(record));

            // The info icon is the fallback: it shows only when none of the five icons is visible,
            // so the bar is never an empty strip.
            boolean isNoIconShown = m_tradingPermission.getVisibility() != View.VISIBLE &&
                    m_marketData.getVisibility() != View.VISIBLE &&
                    m_marginInfo.getVisibility() != View.VISIBLE &&
                    m_shortability.getVisibility() != View.VISIBLE &&
                    m_nonTradeableIcon.getVisibility() != View.VISIBLE;
            BaseUIUtil.visibleOrGone(m_infoIcon, isNoIconShown);
        }
    }

    /**
     * Initialized with the field, during construction, so it exists before onCreateGuarded hands
     * it to the subscription.
     */
    private final IRecordListenableWithFlags m_recordListenable = new CdRecordListenable();

    /**
     * Passes record updates to updateFromRecordUi through runOnUiThread, which runs at once on the
     * UI thread and posts otherwise. The record argument is ignored and m_cdData is read again
     * instead.
     */
    public class CdRecordListenable implements IRecordListenableWithFlags {
        @Override
        public void updateFromRecord(Record record) {
            runOnUiThread(m_mdUpdateRunnable);
        }

        /**
         * Builds a new holder on each call from MARKET_DATA_FLAGS, then adds fields based on the
         * exchanges setting, the feature flags and bond support for the record's type.
         */
        @Override
        public FlagsHolder flags() {
            AllowedFeatures allowedFeatures = Control.instance().allowedFeatures();

            FlagsHolder flags = new FlagsHolder(MARKET_DATA_FLAGS);

            final IUserPersistentStorage config = UserPersistentStorage.instance();
            if (config != null && config.showExchanges()) {
                flags.addAll(SnapshotRecordManager.EXCHANGES_FLAGS);
            }

            if (allowedFeatures.allowOptionExercise()) {
                flags.add(MktDataField.OPTION_EXERCISE_ZIGZAG);
            }
            if (ContractDetailsData.isBondDataAllowed(m_cdData.record().secType())) {
                flags
                        .add(MktDataField.YIELD_ASK)
                        .add(MktDataField.YIELD_BID)
                        .add(MktDataField.LAST_YIELD)
                        .add(MktDataField.BOND_REPORT);
            }

            if (allowedFeatures.allowPositionContext()) {
                flags.add(MktDataField.POSITION_CONTEXT);
            }
            if (allowedFeatures.allowShowPositionContext()) {
                flags.add(MktDataField.SHOW_POSITION_CONTEXT);
            }
            if (allowedFeatures.allowShowPositionValuesInBaseCurrency()) {
                flags.add(MktDataField.BASE_VALUE_CONVERSION);
            }
            if (allowedFeatures.allowReuters2CDSections()) {
                flags.add(MktDataField.REUTERS2_CD_SECTIONS);
            }
            if (allowedFeatures.allowTradingPermissions()) {
                flags.add(MktDataField.HAS_TRADING_PERMISSION);
            }
            if (allowedFeatures.allowQuoteInfoPermissions()) {
                flags.addAll(QuoteInfoPermissionBar.QUOTE_INFO_MARKET_FLAGS);
            }
            return flags;
        }

        @Override
        public PartitionAllocationFlagsHolder partitionFlags() {
            PartitionAllocationFlagsHolder flags = new PartitionAllocationFlagsHolder(PARTITION_FLAGS);
            if (Client.instance().allowContractPnl()) {
                flags.addFlag("dpl");
            }
            return flags;
        }
    }


    /**
     * One runnable reused for every update, so each post runs the same full refresh.
     */
    private final Runnable m_mdUpdateRunnable = () -> updateFromRecordUi();


    public static Client client() {
        return Client.instance();
    }

    public static Control control() {
        return Control.instance();
    }

    /**
     * Reuses a located subscription only if it is for the same contract. Otherwise it builds a new
     * one whose chart mode reads m_chartTraderMode. It can be called before onCreateGuarded has
     * read the intent, so it makes sure m_cdData exists first.
     */
    @Override
    public ContractDetailsSubscription2 getSubscription() {
        if (m_subscription == null) {
            initializeFromIntentIfNeeded();
            Record record = m_cdData.record();
            ContractDetailsSubscription2 subs = (ContractDetailsSubscription2) locateSubscription();
            if (subs == null || !subs.sameContract(record)) {
                m_subscription = new ContractDetailsSubscription2(this, record) {
                    @Override
                    public ChartView.Mode getChartTraderMode() {
                        return m_chartTraderMode;
                    }
                };
            } else {
                m_subscription = subs;
            }
        }
        return m_subscription;
    }

    @Override
    public void openLegsWatchList() {
        startActivity(ComboLegsQuotesActivity.createStartIntent(this, m_cdData));
    }

    /**
     * Tells the subscription, the recent-visited store and then every built section, in map order.
     */
    private void onSecTypeUpdated(SecType secType) {
        m_subscription.onSecTypeUpdated(secType);
        Context context = getApplicationContext();
        RecentVisitedHelper.insertOrUpdateRecentRecordIfAllowed(context, m_cdData.contractInfo().conidEx(), secType);
        for (BaseCdSectionWrapper sectionWrapper : m_sections.values()) {
            sectionWrapper.onSecTypeUpdated(secType);
        }
    }

    /**
     * Central refresh. It updates m_cdData, reveals performance details once allowed, syncs
     * partitions, reveals the exchange description section, and updates the title and price panel.
     * It then works out the exercise, research-book, options and futures buttons again, may drop
     * the chart, and handles contract clarification.
     */
    private void updateFromRecordUi() {
        m_cdData.updateFromRecord();
        Record r = m_cdData.record();
        // Shows a hidden performance section the first time availability allows it, and sends the
        // current quantity on every update while allowed.
        if (PerformanceDetailsWebAppSubscription.isAllowed(r.mktDataAvailability())) {
            PerformanceDetailsCdSectionWrapper section = (PerformanceDetailsCdSectionWrapper) getSection(CdSectionWrapperId.PERFORMANCE_DETAILS.id());
            if (section != null && !section.isSectionVisible()) {
                section.showSection();
                m_subscription.subscribeForPerformanceDetailsIfNeeded(this);
            }
            m_subscription.updateQtyForPerformanceDetails(r);
        }

        updatePartitionAllocations();

        if (r.asxProductData() != null) {
            AsxCdSectionWrapper section = (AsxCdSectionWrapper) getSection(CdSectionWrapperId.ASX_CONTRACT_DESCRIPTION.id());
            if (section != null && !section.isSectionVisible()) {
                section.showSection(true);
            }
        }
        updateCaptionIfNeeded(m_cdData.getTitle());
        // The display mode comes from the record and its exchange or listing exchange, and the
        // price panel is updated with it.
        int mode = BaseUIUtil.getMktDataShowMode(r, r.getExchangeOrListingExchange(), false);
        m_pricePanel.updateFromRecord(r, mode);
        // depends on data available
        if (control().allowedFeatures().allowOptionExercise() && !r.isEventTrading()) {
            boolean exercisable = PositionUtils.exercisable(r);
            showOptionExerciseButton(exercisable);
        }
        if (control().allowedFeatures().allowReuters2CDSections()) {
            showReuters2SectionsIfNeeded();
        }
        // depends on data
        m_extraLogic.showBookButton(showButtonsPanel() && ContractDetailsUtils.allowAlraFen(r));
        m_buttonsPanel.showPanelUpdate();
        refreshFutOptButtons(r.availComboTypes(), m_cdData.contractInfo().isFutures());

        if (m_chartAdapter != null) {
            // A restrict flag that arrives after creation destroys the chart and nulls the
            // adapter. Later updates, resizing and chart subscription then skip it, and this
            // instance does not create it again.
            Boolean restrictChart = r.restrictChart();
            if (restrictChart != null && restrictChart) {
                logger().warning("got delayed restrictChart flag - hiding the chart");
                m_chartAdapter.destroy();
                m_chartAdapter = null;
            }
        }
        if (m_chartAdapter != null) {
            m_chartAdapter.updateFromRecord(r);
        }

        String clarificationType = r.contractClarificationType();
        // With a clarification type set, a non-zero position hides and cleans up the prompt;
        // otherwise clarification is requested. This runs on every record update.
        if (BaseUtils.isNotNull(clarificationType)) {
            if (PositionUtils.positionNotZero(BasePositionOnlyWrapper.getPositionStr(r))) {
                m_contractClarificationLogic.hideUI();
                m_contractClarificationLogic.cleanUp();
            } else {
                m_contractClarificationLogic.requestClarification(clarificationType, ContractClarificationOrigin.CONTRACT);
            }
        }
    }

    private void refreshFutOptButtons(String availComboTypes, boolean isFutures) {
        // m_extraLogic is created in onCreateGuarded()
        if (m_extraLogic != null) {
            m_extraLogic.showOptionsButton(ContractDetailsUtils.allowOptionTrader(availComboTypes));
            m_extraLogic.showFuturesButton(ContractDetailsUtils.allowFutureTrader(availComboTypes, isFutures));
        }
    }

    private void showOptionExerciseButton(boolean exercisable) {
        // The exercise button also needs the buttons panel, so an account without trade permission
        // never sees it.
        m_extraLogic.showExerciseButton(showButtonsPanel() && exercisable);
    }

    public void closeComboSide(boolean isPuts) {
        getSubscription().closeComboSide(isPuts);
    }


    // ------------------------------------------------------------------------
    // ICdSectionHelper section
    // ------------------------------------------------------------------------

    @Override
    public CharSequence headerTitle() {
        AbstractRecord record = m_cdData.record();
        return ContractInfo.getDescription(record.conidExchObj(), record.secType(), record.underlying(),
                record.contractDescription1(), record.contractDescription2(), record.contractDescription4(),
                record.isEventTrading());
    }

    @Override
    public Record record() {
        return m_cdData.record();
    }

    @Override
    public void createOrder(char action, boolean closePosition, final PartitionAllocation allocation) {
        // Passes the current record, the intent data, the action character and the close flag to
        // the shared order helper, with an optional partition.
        ContractDetailsActUtils.createOrder(this, m_cdData.record(), allocation, m_cdData.data(), action, closePosition);
    }

    @Override
    public void exerciseOption() {
        LOG.debug("exerciseOption()");
        SharedFactory.getOptExerciseHelper().startActivity(this, m_cdData.record().conidExch());
    }

    @Override
    public void rollPosition() {
        LOG.debug("rollPosition()");
        ContractDetailsActUtils.openWebAppOptionsChainScreen(this, m_cdData.record(), true);
    }

    @Override
    public void onDeliveryIntent() {
        LOG.debug("onDeliveryIntent()");
        openAlternativeOrderScreen(DeliveryIntentActivity.class, null);
    }

    @Override
    public void onExchangePosition() {
        LOG.debug("onExchangePosition()");
        SwapBottomSheetDialogFragment.showContractDialog(record(), getSupportFragmentManager());
    }

    @Override
    public void exitStrategy(String strategyId) {
        ContractDetailsActUtils.exitStrategy(this, m_cdData.record(), m_cdData.data(), strategyId);
    }

    /**
     * Futures open a chain of futures-option type and everything else opens an option chain. The
     * record must have contract details here, since its underlying is read without a null check.
     */
    @Override
    public void openOptionsChainScreen() {
        final AbstractRecord r = m_cdData.record();
        Intent intent = OptionChainActivity.getStartActivityIntent(
                this,
                r.conidExchObj().conIdExchange(),
                r.contractDetails().underlying(),
                r.secType(),
                SecType.FUT.equals(SecType.get(r.secType())) ? SecType.FOP.key() : SecType.OPT.key(),
                false, Integer.MIN_VALUE);
        startActivityForResult(intent, ActivityRequestCodes.REDIRECT_TO_TARGET_ACTIVITY);
    }

    @Override
    public void openWebAppOptionsChainScreen() {
        ContractDetailsActUtils.openWebAppOptionsChainScreen(this, m_cdData.record(), false);
    }

    /**
     * Does nothing unless the record is a future, and passes its conid and single exchange.
     */
    @Override
    public void openCalteLorScreen() {
        final AbstractRecord r = m_cdData.record();
        ConidEx conidEx = r.conidExchObj();
        String underlying = r.contractDetails().underlying();
        if (r.secType().equals(SecType.FUT.key())) {
            Intent intent = CalteLorActivity.getStartActivityIntent(
                    this, Integer.toString(conidEx.conid()), Arrays.asList(conidEx.exchange()), underlying, false, -1);
            startActivityForResult(intent, ActivityRequestCodes.REDIRECT_TO_TARGET_ACTIVITY);
        }
    }

    @Override
    public void openAlraFen() {
        LOG.debug("openAlraFen()");
        openAlternativeOrderScreen(AlraFenActivity.class, null);
    }

    private void openSectionsEditor() {
        Intent intent = new Intent(this, CdSectionEditorActivity.class);
        startActivity(intent);
    }

    /**
     * Turns off the preference for this screen, reports the switch to telemetry, then moves to the
     * newer screen and finishes this one.
     */
    private void tryNewMode() {
        Config.INSTANCE.showLegacyContractDetails(false);
        Control.instance().getTelemetryManager().onLegacyContractDetails(false);
        openNextGenContractDetails();
    }

    /**
     * Copies every extra from this intent so the new screen opens the same contract and navigation
     * list.
     */
    private void openNextGenContractDetails() {
        Intent intent = new Intent(TwsApp.instance(), SharedFactory.getClassProvider().getContractDetailsActivity());
        intent.putExtras(getIntent());
        startActivity(intent);
        finish();
    }

    @Override
    public void addTickerToWatchlist() {
        AddToWatchlistsBottomSheetDialogFragment.Companion.showDialog(m_cdData.data().quoteItem(), getSupportFragmentManager(), m_floatingButton);
    }

    /**
     * Built again on each call. Enable trading and fund account open the same page. Close position
     * is sent as a 'B' action with closePosition true. Chart entries appear only while the
     * embedded chart shows, and the try-new entry only when the newer screen is allowed.
     */
    @Override
    public List<PageConfigContext> configItemsList() {
        List<PageConfigContext> list = new ArrayList<>();
        list.add(new PageConfigContext(L.getString(R.string.BUY), PageConfigContext.PageConfigType.ACTION, () -> createOrder('B', false, null), null, "Buy"));
        list.add(new PageConfigContext(L.getString(R.string.SELL), PageConfigContext.PageConfigType.ACTION, () -> createOrder('S', false, null), null, "Sell"));
        list.add(new PageConfigContext(L.getString(R.string.ENABLE_TRADING), PageConfigContext.PageConfigType.ACTION, () -> {
            TradingPermissionsTradingUtils.openEnableTradingPage(record(), this);
        }, null, "EnableTrading"));
        list.add(new PageConfigContext(L.getString(R.string.FUND_ACCOUNT), PageConfigContext.PageConfigType.ACTION, () -> {
            TradingPermissionsTradingUtils.openEnableTradingPage(record(), this);
        }, null, "FundAccount"));
        list.add(new PageConfigContext(L.getString(R.string.CLOSE_POSITION), PageConfigContext.PageConfigType.ACTION, () -> createOrder('B', true, null), null, (!m_cdData.record().isEventTrading() || control().allowedFeatures().eventContractsAllowed()), "ClosePosition"));
        list.add(new PageConfigContext(PageConfigContext.PageConfigType.SEPARATOR));
        if (showIntegratedChart()) {
            if (showTradingViewChart()) {
                list.add(new PageConfigContext(L.getString(R.string.FULL_SCREEN_CHART), PageConfigContext.PageConfigType.ACTION, () -> {
                    showFullScreenChart();
                }, null, "FullScreenChart"));
            } else {
                list.add(new PageConfigContext(L.getString(R.string.CHART_SETTINGS_2), PageConfigContext.PageConfigType.ACTION, () -> showDialog(40), null, "ChartSettings"));
            }
        }
        list.add(new PageConfigContext(L.getString(R.string.CUSTOMIZE_PAGE), PageConfigContext.PageConfigType.ACTION, () -> openSectionsEditor(), null, "Sections"));
        if (control().allowedFeatures().contractDetails4Allowed()) {
            list.add(new PageConfigContext(L.getString(R.string.TRY_NEW_INTERFACE), PageConfigContext.PageConfigType.ACTION, () -> tryNewMode(), null, "TryNewMode", false, true));
        }
        return list;
    }

    @Override
    public boolean supportsTooltips() {
        return true;
    }

    @Override
    public void tvChartInitialized() {

    }

    private PerformanceDetailsWebViewWrapper getPerformanceDetailsWebViewWrapper() {
        BaseCdSectionWrapper section = getSection(CdSectionWrapperId.PERFORMANCE_DETAILS.id());
        return section != null ? ((PerformanceDetailsCdSectionWrapper) section).webViewHolder() : null;
    }

    private PerformanceDetailsWebViewWrapper getFundDescriptionWebViewWrapper() {
        BaseCdSectionWrapper section = getSection(CdSectionWrapperId.FUND.id());
        return section != null ? ((FundDescriptionCdSectionWrapper) section).webViewHolder() : null;
    }

    /**
     * Only PERF and MFUNDS map to a wrapper; any other type is logged and gives null. Each cast
     * assumes the stored section has the matching wrapper class.
     */
    public PerformanceDetailsWebViewWrapper webViewWrapper(WebDrivenCommand.Type screenType) {
        switch (screenType) {
            case PERF:
                return getPerformanceDetailsWebViewWrapper();
            case MFUNDS:
                return getFundDescriptionWebViewWrapper();
            default:
                LOG.err("WebViewWrapper from ContractDetailsActivity is requested for unknown screenType = " + screenType);
        }
        return null;
    }

    /**
     * Returns null and logs when the id is missing or belongs to a section that is not web-view
     * based.
     */
    @Override
    public PerformanceDetailsWebViewWrapper webViewWrapper(String sectionId) {
        BaseCdSectionWrapper section = m_sections.get(sectionId);
        if (section instanceof BaseWebViewCdSectionWrapper) {
            return ((BaseWebViewCdSectionWrapper) section).webViewHolder();
        }
        S.err("ContractDetailsActivity2.webViewWrapper: wrong type for section with ID=" + sectionId);
        return null;
    }

    /**
     * The adapter must actually be a BaseTableAdapter, since it is cast before being set. The
     * model is bound only after the list has its adapter.
     */
    @Override
    public void bindTable(ListView listView, IBaseTableModelAdapter adapter) {
        listView.setAdapter((BaseTableAdapter) adapter);
        adapter.bindModel();
    }

    @Override
    public void unbindTable(IBaseTableModelAdapter adapter) {
        adapter.unbindModel();
    }

    /**
     * Pushes a changed row into the open order sheet only when its order id matches the row
     * selected in the subscription.
     */
    public void updateOrderBottomSheetIfNeeded(List<? extends BaseOrderRow> modifiedRows) {
        final ContractDetailsOrderBottomSheet bottomSheet = (ContractDetailsOrderBottomSheet) getSupportFragmentManager()
                .findFragmentByTag("ORDER_SHEET");

        if (bottomSheet != null && m_subscription.selectedOrderRow() != null) {
            for (BaseOrderRow r : modifiedRows) {
                if (BaseUtils.equals(r.orderId(), m_subscription.selectedOrderRow().orderId())) {
                    bottomSheet.updateOrder(r);
                }
            }

        }
    }

    public RelatedPositionsTableModelAdapter getRelatedPositionsTableModelAdapter() {
        if (m_relatedPositionsSection == null) {
            return null;
        }
        return m_relatedPositionsSection.adapter();
    }

    @Override
    public void onStoragePermissionsChanged(boolean granted) {
        // Only REST web-app sections are told about storage permission changes; other section
        // types are skipped.
        for (BaseCdSectionWrapper section : m_sections.values()) {
            if (section instanceof RestWebAppSectionWrapper) {
                RestWebAppSectionWrapper web = (RestWebAppSectionWrapper) section;
                web.storagePermissionsChanged(granted);
            }
        }
    }

    @Override
    public void exportToCalendar(String title, String message, long epochMillis) {
        AndroidCalendarHelper.exportToCalendar(title, message, epochMillis, this);
    }

    @Override
    public void startRoRwSwitch() {
        // nothing to do
    }

    private boolean m_programScrollDisabled;
    private int m_lastPricePanelHeight;


    /**
     * Remembers whether scroll bit 2 was set and lifts it so the expansion can scroll.
     * onStateChangeFinished sets it again, so the two calls must come in pairs.
     */
    @Override
    public void onStateChangeStarted(String sectionId, BaseCdSectionWrapper sectionWrapper, boolean sectionExpanded) {
        m_programScrollDisabled = m_xScroll.isScrollBitSet(2L);
        if (m_programScrollDisabled) {
            m_xScroll.allowScroll(2L);
        }
    }

    /**
     * After an expansion, scrolls so the section's top sits at least minPostExpandViewportHeight
     * above the viewport bottom, with visible buttons adding their height to that bottom. Example:
     * top 1500, viewport bottom 1800 + 150 = 1950, minimum 600 gives 1500 - 1350 = 150, so it
     * scrolls 150. A delta of zero or less means there is already room.
     */
    @Override
    public void onStateChangeFinished(String sectionId, BaseCdSectionWrapper sectionWrapper, boolean sectionExpanded) {
        if (sectionExpanded) {
            int minPostExpandViewportHeight = sectionWrapper.minPostExpandViewportHeight();
            if (minPostExpandViewportHeight != 0) {
                Rect sectionRect = new Rect();
                Rect viewportRect = new Rect();
                sectionWrapper.sectionContainer().getGlobalVisibleRect(sectionRect);
                m_xScroll.getGlobalVisibleRect(viewportRect);
                if (m_buttonsPanel.buttonsVisible()) {
                    viewportRect.bottom += m_buttonsPanel.getContainer().getHeight();
                }
                int scrollByDelta = sectionRect.top - (viewportRect.bottom - minPostExpandViewportHeight);
                if (scrollByDelta > 0) {
                    m_xScroll.scrollBy(0, scrollByDelta);
                }
            }
        }
        if (m_programScrollDisabled) {
            m_xScroll.stopScroll(2L);
        }
    }

    /**
     * Ignored when paused or destroyed. Event contracts go straight to order editing. Others store
     * the row in the subscription first, so a recreated activity can set up the restored sheet
     * again in onCreateGuarded.
     */
    public void showOrderBottomSheet(LiveOrderRow row) {

        if (!isPausedOrDestroyed()) {
            if (record().isEventTrading()) {
                openOrderEditActivity(row.record(), null);
            } else {
                ContractDetailsOrderBottomSheet bottomSheet = new ContractDetailsOrderBottomSheet();
                m_subscription.selectedOrderRow(row);
                initSheetFromOrder(row, bottomSheet);
                bottomSheet.show(getSupportFragmentManager(), "ORDER_SHEET");
            }
        }
    }

    /**
     * The exit-strategy control shows only when the worked-out availability is AVAILABLE. That
     * comes from the order status, whether a cash quantity is set, the order type, this contract's
     * record, the cumulative fill and the order's own tool flag. A null row is logged and the
     * sheet is left as it is.
     */
    public void initSheetFromOrder(LiveOrderRow row, ContractDetailsOrderBottomSheet bottomSheet) {
        if (row == null) {
            LOG.err("onCreateGuarded() can't init Order bottom sheet due row is null");
        } else {
            final OrderDataRecord record = row.record();
            final Number cumFill = record.cumFill();
            final boolean isCashQuantity = record.cashQuantity() != null;

            OrderTypeToken orderType = OrderTypeToken.getByKey(record.orderType());
            PostTradeExperienceFragment.ExitStrategyButtonStatus exitStrategyButtonStatus = PostTradeExperienceUtils.shouldHideExitStrategy(
                    row.getStatus(),
                    isCashQuantity,
                    orderType,
                    record(),
                    cumFill,
                    record.exitStrategyToolAvailable()
            );

            boolean showExitObject = exitStrategyButtonStatus.availability() == OrderActionsViewModel.OrderActionAvailability.AVAILABLE;
            bottomSheet.initOrder(row, m_cdData, showExitObject);
        }

    }
}
