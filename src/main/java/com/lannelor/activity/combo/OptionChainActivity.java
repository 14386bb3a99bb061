/*
 * Shows an option chain for one underlying contract as swipeable expiry pages, with a bottom sheet
 * that hosts a strategy (combo) builder. onCreateGuarded reads the contract from intent extras,
 * reuses an existing OptionChainSubscription when its conidEx matches or builds a new one, then
 * wires the buttons, the sheet callbacks and the saved builder and edit state. The subscription
 * and logic call back into onExpiriesLoaded, onExchangeChoicesLoaded, onLegClick and similar
 * methods, which delegate to PhoneOptionChainLogic and refresh the button panels from the
 * subscription's selected-legs model. Turning the builder on creates a ComboLegsSelectViewHolder
 * and expands the sheet; turning it off while legs are selected first asks for confirmation. Order
 * buttons go through a read-only/read-write switch unless the account is pending, and the ellipsis
 * menu's chain-settings and column entries report back through onActivityResultGuarded.
 */
package com.lannelor.activity.combo;

import account.Account;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.SwitchCompat;

import com.lannelor.activity.base.BaseActivity;
import com.lannelor.activity.columnchooser.WebAppColumnsChooserActivity;
import com.lannelor.activity.combo.chainsettings.ChainSettingsActivity;
import com.lannelor.activity.combo.webapp.WebAppComboActivity;
import com.lannelor.handydsa.R;
import com.lannelor.shared.activity.base.RoRwSwitchLogic;
import com.lannelor.shared.activity.combo.ComboLegsSelectViewHolder;
import com.lannelor.shared.activity.combo.HeaderAdapter;
import com.lannelor.shared.activity.combo.OptionChainComboUtils;
import com.lannelor.shared.activity.combo.OptionChainPage;
import com.lannelor.shared.activity.combo.OptionChainPageTracker;
import com.lannelor.shared.activity.combo.SwiperListener;
import com.lannelor.shared.activity.configmenu.IPageConfigurable;
import com.lannelor.shared.activity.configmenu.PageConfigContext;
import com.lannelor.shared.i18n.L;
import com.lannelor.shared.interfaces.SharedFactory;
import com.lannelor.shared.md.IRecordListenable;
import com.lannelor.shared.msg.SuppressibleDialog;
import com.lannelor.shared.persistent.ChainSettingsRowData;
import com.lannelor.shared.persistent.Config;
import com.lannelor.shared.persistent.IUserPersistentStorage;
import com.lannelor.shared.persistent.UserPersistentStorage;
import com.lannelor.shared.ui.ScrollablePricePanelViewModel;
import com.lannelor.shared.ui.SyncEventRelativeLayout;
import com.lannelor.shared.ui.ViewSwiper;
import com.lannelor.shared.ui.component.Chevron;
import com.lannelor.shared.ui.component.ChevronView;
import com.lannelor.shared.ui.component.LinkTextView;
import com.lannelor.shared.ui.table.BaseLayoutManager;
import com.lannelor.shared.ui.table.Layout;
import com.lannelor.shared.util.ActivityRequestCodes;
import com.lannelor.shared.util.BaseUIUtil;
import com.connection.util.BaseUtils;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.bottomsheet.BottomSheetBehavior;

import combo.OptionChainLegData;
import combo.OptionChainSelectedLeg;
import combo.SelectedLegsModel;

import contract.ConidEx;
import contract.OptionsWizardMode;
import contract.Right;
import contract.SecType;

import control.Record;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import mktdata.MktDataField;

import utils.ArString;
import utils.S;
import utils.TwsPrivacyModeSnackbar;

/**
 * Most public methods here are callbacks that forward to m_logic or m_subscription, so both must
 * be set, which happens early in onCreateGuarded, before anything calls them.
 */
public class OptionChainActivity extends BaseActivity<OptionChainSubscription> implements IPageConfigurable {
    /**
     * Written by getStartActivityIntent and read in configItemsList; when it is true, the menu
     * leaves out the entry that switches to the web app chain.
     */
    public static final String FROM_NEXT_GEN_QD_EXTRA = "FROM_NEXT_GEN_QD";
    /**
     * COMBO_BUILDER_MODE and EDIT_MODE are keys in the saved-instance bundle:
     * onSaveInstanceStateGuarded writes them and onCreateGuarded reads them back.
     */
    private static final String COMBO_BUILDER_MODE = "combo_builder_mode";
    /**
     * Carried in the extras handed to startRoRwSwitch and read again in onRoRwUpgrade, where true
     * selects orderCombo and false or absent selects order.
     */
    private static final String COMBO_ORDER = "combo_order";
    private static final String EDIT_MODE = "edit_mode";
    /**
     * Passed to the header adapter, to every page's table adapter and to the swiper listener;
     * m_logic is built with a separate provider instance of its own.
     */
    private OptionChainProvider m_provider;
    /**
     * May be a subscription found by locateSubscription rather than a new one, so it can already
     * hold selected legs and builder mode when this activity starts.
     */
    private OptionChainSubscription m_subscription;
    /**
     * Owns the swiper, the per-page adapters, the tabs and the exchange spinner; the activity
     * forwards most chain work to it.
     */
    private PhoneOptionChainLogic m_logic;
    /**
     * Its scroll state goes to persistent storage in onPause and is read back in onCreateGuarded
     * only on a fresh start with no saved bundle.
     */
    private ScrollablePricePanelViewModel m_pricePanel;

    /**
     * Returns null until onCreateGuarded has assigned m_subscription.
     */
    public OptionChainPageTracker pageTracker() {
        return m_subscription == null ? null : m_subscription.pageTracker();
    }

    /**
     * Each click listener checks m_subscription for null, so a click does nothing if the
     * subscription was never assigned.
     */
    private View.OnClickListener m_viewQuoteDetListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (m_subscription != null) m_subscription.viewQuoteDetails();
        }
    };

    private View.OnClickListener m_addToWatchlistListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (m_subscription != null) m_subscription.addToWatchlist();
        }
    };

    /**
     * The watchlist button in the legs panel calls finishComboPlacing, not addToWatchlist like the
     * single-option button.
     */
    private View.OnClickListener m_addToWatchlistLegListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (m_subscription != null) m_subscription.finishComboPlacing();
        }
    };

    /**
     * Single-option order: when there is no account or the account is not pending, the order
     * starts a read-only/read-write switch with COMBO_ORDER false, and onRoRwUpgrade places it
     * afterwards unless the base logic handles the upgrade; a pending account orders directly.
     */
    private View.OnClickListener m_orderListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (m_subscription != null) {
                if (notPendingAccount()) {
                    final Bundle extra = new Bundle();
                    extra.putBoolean(COMBO_ORDER, false);
                    roRwSwitchLogic().startRoRwSwitch(extra);
                } else {
                    m_subscription.order();
                }
            }
        }
    };

    /**
     * Same flow as m_orderListener, but COMBO_ORDER is true so the upgrade path calls orderCombo.
     */
    private View.OnClickListener m_orderLegListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (m_subscription != null) {
                if (notPendingAccount()) {
                    final Bundle extra = new Bundle();
                    extra.putBoolean(COMBO_ORDER, true);
                    roRwSwitchLogic().startRoRwSwitch(extra);
                } else {
                    m_subscription.orderCombo();
                }
            }
        }
    };

    /**
     * A null account counts as not pending, so with no account the order buttons take the switch
     * path.
     */
    private boolean notPendingAccount() {
        final Account account = control.Control.instance().account();
        return account == null || !account.isPending();
    }

    /**
     * Flips edit mode with doOpen true, so entering edit mode also expands a collapsed sheet.
     */
    private View.OnClickListener m_editLegListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            setEditMode(!m_strategyEditMode, true);
        }
    };

    /**
     * Its state decides what the header click, the back key, onResumeGuarded and
     * turnOffComboBuilder do; it exists only once onCreateGuarded has run.
     */
    private BottomSheetBehavior<View> m_behavior;

    private View m_mainLayout;
    private View m_bottomSheet;
    private ChevronView m_expandChevron1;
    private ChevronView m_expandChevron2;
    private Button m_editLegsButton;
    private View m_strategyBuilderHeader;
    private SwitchCompat m_strategyBuilderSwitch;
    private TextView m_strategyBuilderLegs;
    /**
     * Receives the leg count after each leg change and on restore, and its text turns the builder
     * on when clicked.
     */
    private HelpTextViewHolder m_helpTextViewHolder;
    private TextView m_selectedLegsIndicator;
    private LinkTextView m_helperTV;

    // Panel 1
    View m_comboOptionsButtonPanel;
    /**
     * Wraps the order/strategy button; it is told the full leg list after each selection change so
     * it can pick its state.
     */
    private OrderXorComboViewHolder m_orderXorComboVH;
    private View m_quoteDetailsButton;
    private View m_addToWatchlistButton;

    // Panel 2
    View m_comboLegsButtonPanel;
    /**
     * Null until the builder is first turned on or restored from a saved bundle; a new holder is
     * built each time the builder is switched on.
     */
    private ComboLegsSelectViewHolder m_comboLegsListViewHolder;
    private View m_addLegsToWatchlistButton;
    private View m_orderLegsButton;
    /**
     * Saved under EDIT_MODE and mirrored into the legs view holder and the edit button label by
     * setEditMode.
     */
    private boolean m_strategyEditMode = false;
    /**
     * Set in onActivityResultGuarded when the chosen columns differ, and cleared in
     * onResumeGuarded after the pages are resubscribed.
     */
    private boolean m_columnsChanged = false;
    /**
     * Snapshot of the chain layout's column fields taken when Manage Columns opens the chooser;
     * compared with the new fields when the chooser returns.
     */
    private List<Integer> m_prevDataField = new ArrayList<Integer>();

    /**
     * Null until the first onResumeGuarded creates the swiper through m_logic.setSwiper.
     */
    public ViewSwiper swiper() {
        return m_logic.swiper();
    }

    public OptionChainTableAdapter getCurrentAdapter() {
        return m_logic.getCurrentAdapter();
    }

    public boolean targetActivityIsDefined() {
        return m_logic.targetActivityIsDefined();
    }

    public IRecordListenable headerListenable() {
        return m_logic.headerListenable();
    }

    /**
     * The whole setup runs inside a try block; any exception is only logged, and fields set before
     * the failure stay set.
     */
    @Override
    public void onCreateGuarded(Bundle savedInstanceState) {
        try {
            setContentView(R.layout.option_chain);
            getTwsToolbar().getNavigationView().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });

            m_logic = new PhoneOptionChainLogic(new OptionChainProvider(this), R.id.combo_expiries);
            m_provider = new OptionChainProvider(this);
            Intent intent = getIntent();
            // Parses the conidExchange extra with ConidEx and keeps only its conid as a string;
            // that string is the key for the record lookup and for comparing with an existing
            // subscription.
            String conidEx = (new ConidEx(intent.getStringExtra("com.lannelor.activity.conidExchange"))).conid() + "";
            String symbol = intent.getStringExtra("com.lannelor.activity.symbol");
            String secType = intent.getStringExtra("com.lannelor.activity.secType");
            // When the extra is absent the target activity is treated as defined.
            m_logic.setTargetActivityIsDefined(intent.getBooleanExtra("com.lannelor.selectcontract.target.activity", true));
            Record record = control.Control.instance().getRecord(conidEx);
            m_mainLayout = findViewById(R.id.main_layout);
            m_bottomSheet = findViewById(R.id.bottom_sheet);
            m_strategyBuilderHeader = m_bottomSheet.findViewById(R.id.strategy_builder_header);
            m_helperTV = m_bottomSheet.findViewById(R.id.strategy_builder_helper);
            m_helpTextViewHolder = new HelpTextViewHolder(m_helperTV, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onComboBuilder(true);
                }
            });
            m_selectedLegsIndicator = m_strategyBuilderHeader.findViewById(R.id.strategy_builder_legs);

            // A subscription found here is reused only when its conidEx equals the requested one;
            // opening a different contract always builds a fresh subscription.
            final OptionChainSubscription previousSubscription = locateSubscription();
            if (previousSubscription == null || !previousSubscription.conidEx().equals(conidEx)) {
                m_subscription = new OptionChainSubscription(this, conidEx, symbol, secType, record);
            } else {
                m_subscription = previousSubscription;
            }
            m_logic.setWindowHeaderAdapter(new HeaderAdapter(m_provider, getTwsToolbar(), record, symbol));

            // Leg data changes refresh every page; leg list changes switch between help text and
            // the legs panel and update the count label.
            m_subscription.legsSelectionModel().comboDialogListener(new SelectedLegsModel.IComboDialogListener() {
                @Override
                public void onLegDataChanged(OptionChainSelectedLeg leg) {
                    m_subscription.pageTracker().notifyAllDataSetsChanged();
                }

                @Override
                public void onLegListChanged(int legsCount) {
                    // show strategy builder help if have 0 legs
                    BaseUIUtil.visibleOrGone(m_helperTV, legsCount == 0);
                    // show strategy builder buttons panel if have at least 1 leg
                    BaseUIUtil.visibleOrGone(m_comboLegsButtonPanel, legsCount != 0);
                    // LEG_COUNT is used as a format string with the leg count as its single
                    // argument.
                    m_selectedLegsIndicator.setText(String.format(L.getString(R.string.LEG_COUNT), legsCount));
                }

                @Override
                public void onDialogHeightChanged(int height) {
                    // nothing
                }
            });

            // BottomSheetBehavior.from throws IllegalArgumentException unless the bottom sheet's
            // parent is a CoordinatorLayout with this behaviour set, so the layout must keep that
            // structure.
            m_behavior = BottomSheetBehavior.from(m_bottomSheet);

            // update the peek height after the header has been laid out
            m_strategyBuilderHeader.post(new Runnable() {
                @Override
                public void run() {
                    // The header has no height until it is laid out, so the peek height is read in
                    // a posted runnable to make the collapsed sheet show exactly the header.
                    m_behavior.setPeekHeight(m_strategyBuilderHeader.getHeight());
                }
            });

            m_strategyBuilderHeader.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Any state other than expanded, including dragging or settling, counts as
                    // collapsed here.
                    final boolean wasCollapsed;
                    if (m_behavior.getState() != BottomSheetBehavior.STATE_EXPANDED) {
                        wasCollapsed = true;
                    } else {
                        wasCollapsed = false;
                    }

                    if (wasCollapsed) {
                        // Opening from collapsed also switches the builder on;
                        // onComboBuilder(true) does nothing when the builder is already on.
                        onComboBuilder(true);
                    }

                    // This runnable is posted after any expand posted by onComboBuilder, so the
                    // state check sees that request first; it toggles only when the state still
                    // matches the click-time state, e.g. collapsed with builder already on
                    // expands, and expanded collapses.
                    m_mainLayout.post(new Runnable() {
                        @Override
                        public void run() {
                            final boolean isCollapsed = m_behavior.getState() != BottomSheetBehavior.STATE_EXPANDED;
                            if (wasCollapsed == isCollapsed) {
                                m_behavior.setState(wasCollapsed ? BottomSheetBehavior.STATE_EXPANDED : BottomSheetBehavior.STATE_COLLAPSED);
                            }
                        }
                    });
                }
            });

            m_expandChevron1 = findViewById(R.id.expand_chevron_1);
            m_expandChevron2 = findViewById(R.id.expand_chevron_2);

            m_behavior.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
                @Override
                public void onStateChanged(@NonNull View bottomSheet, int newState) {
                    // The two chevrons always point in opposite directions: expanded gives first
                    // down and second up, and any other state reverses them.
                    if (newState == BottomSheetBehavior.STATE_EXPANDED) {
                        m_expandChevron1.direction(Chevron.Direction.DOWN);
                        m_expandChevron2.direction(Chevron.Direction.UP);
                    } else {
                        m_expandChevron1.direction(Chevron.Direction.UP);
                        m_expandChevron2.direction(Chevron.Direction.DOWN);
                    }
                }

                @Override
                public void onSlide(@NonNull View bottomSheet, float slideOffset) {

                }
            });

            // panel 1
            m_comboOptionsButtonPanel = findViewById(R.id.combo_options_button_panel);
            // panel 2
            m_comboLegsButtonPanel = findViewById(R.id.combo_legs_button_panel);

            m_addToWatchlistButton = findViewById(R.id.add_watchlist_button);
            m_addToWatchlistButton.setOnClickListener(m_addToWatchlistListener);

            m_quoteDetailsButton = findViewById(R.id.quote_details_button);
            m_quoteDetailsButton.setOnClickListener(m_viewQuoteDetListener);

            // The strategy half of this button only turns the builder on; the order half uses
            // m_orderListener.
            m_orderXorComboVH = new OrderXorComboViewHolder(findViewById(R.id.order_strategy_button));
            m_orderXorComboVH.setOrderOnClickListener(m_orderListener);
            m_orderXorComboVH.setStrategyOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onComboBuilder(true);
                }
            });

            // These two buttons are also passed to each ComboLegsSelectViewHolder, which works
            // with them as well.
            m_addLegsToWatchlistButton = findViewById(R.id.add_watchlist_leg_button);
            m_addLegsToWatchlistButton.setOnClickListener(m_addToWatchlistLegListener);

            m_orderLegsButton = findViewById(R.id.order_leg_button);
            m_orderLegsButton.setOnClickListener(m_orderLegListener);

            m_editLegsButton = findViewById(R.id.edit_legs_button);
            m_editLegsButton.setOnClickListener(m_editLegListener);

            m_strategyBuilderLegs = findViewById(R.id.strategy_builder_legs);
            m_strategyBuilderSwitch = findViewById(R.id.strategy_builder_switch);

            AppBarLayout appBarLayout = findViewById(R.id.appBarLayout);
            View scrollableView = appBarLayout.findViewById(R.id.pricePanel);
            // The price panel scrolls with the app bar and takes its data from the subscription.
            m_pricePanel = new ScrollablePricePanelViewModel(appBarLayout, scrollableView, m_subscription);

            // A saved bundle restores builder and edit state; a fresh start instead restores the
            // price panel's scroll state from persistent storage, so only one of the two is
            // restored.
            if (savedInstanceState != null) {
                boolean comboBuilder = savedInstanceState.getBoolean(COMBO_BUILDER_MODE, false);
                m_strategyBuilderSwitch.setChecked(comboBuilder);
                // tricky, we need to call it explicitly to initialize m_comboLegsListViewHolder
                if (comboBuilder) {
                    m_comboLegsListViewHolder = new ComboLegsSelectViewHolder(findViewById(R.id.bottom_sheet),
                            m_addLegsToWatchlistButton, m_orderLegsButton, m_subscription);
                    m_strategyBuilderLegs.setVisibility(View.VISIBLE);
                    // doOpen is false so restoring edit mode leaves the sheet in whatever state it
                    // came back in.
                    setEditMode(savedInstanceState.getBoolean(EDIT_MODE, false), false);
                } else {
                    setEditMode(false, false);
                    m_strategyBuilderLegs.setVisibility(View.GONE);
                }

                // update visibility for non-strategy builder page
                BaseUIUtil.visibleOrGone(m_comboOptionsButtonPanel, !m_subscription.legsSelectionModel().isEmpty() && !comboBuilder);
                // Recomputes the leg-dependent widgets from the subscription's model the same way
                // onLegClick does.
                List<OptionChainSelectedLeg> legs = m_subscription.legsSelectionModel().legs();
                final int legCount = legs.size();
                m_helpTextViewHolder.onSelectedLegsChanged(legCount);
                // Quote details work on one leg only; with two legs, for example, the button is
                // disabled.
                m_quoteDetailsButton.setEnabled(legCount == 1);
                m_orderXorComboVH.onSelectedLegsChanged(legs);
            } else {
                final ScrollablePricePanelViewModel.SavedState savedState = SharedFactory.getPersistentStorage().restoreScrollablePricePanel();
                m_pricePanel.restoreInstanceState(savedState);
            }

            // Returning true consumes every touch, so the switch never toggles itself; only the
            // ACTION_UP event calls onComboBuilder, which sets the checked state, and turning off
            // with legs selected waits for the dialog.
            m_strategyBuilderSwitch.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        onComboBuilder();
                    }
                    return true;
                }
            });

            new TwsPrivacyModeSnackbar().showIfNeeded(this, findViewById(R.id.root_layout));
        } catch (Exception e) {
            S.err("error in OptionChainActivity.onCreateGuarded() " + e, e);
        }
    }

    /**
     * Updates the flag, the legs view holder if it exists and the button label; the sheet is
     * expanded only when entering edit mode with doOpen true and the behaviour already set.
     */
    private void setEditMode(boolean editMode, boolean doOpen) {
        m_strategyEditMode = editMode;
        if (m_comboLegsListViewHolder != null) {
            m_comboLegsListViewHolder.toggleEditMode(m_strategyEditMode);
        }
        m_editLegsButton.setText(m_strategyEditMode ? R.string.OK : R.string.EDIT);
        if (m_strategyEditMode && m_behavior != null && doOpen) {
            if (m_behavior.getState() != BottomSheetBehavior.STATE_EXPANDED) {
                m_behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
            }
        }
    }

    @Override
    public void onResumeGuarded() {
        try {
            // The swiper is created on the first resume and kept afterwards, so swiper() returns
            // null before then.
            if (swiper() == null) {
                m_logic.setSwiper(new ViewSwiper(this, R.id.swipe_list, new SwiperListener(m_provider)));
            }
            // Only the expanded case re-applies the chevron directions here.
            if (m_behavior.getState() == BottomSheetBehavior.STATE_EXPANDED) {
                m_expandChevron1.direction(Chevron.Direction.DOWN);
                m_expandChevron2.direction(Chevron.Direction.UP);
            }
            if (m_columnsChanged) {
                // Posted to the decor view so it runs after the current layout work; every adapter
                // has its rows marked not requested before subscribe asks the current adapter to
                // subscribe its displayed rows with the new columns.
                getWindow().peekDecorView().post(new Runnable() {
                    @Override
                    public void run() {
                        m_columnsChanged = false;
                        for (OptionChainTableAdapter adapter : m_logic.getAdapters()) {
                            adapter.setRowsNotRequested();
                        }
                        subscribe();
                    }
                });
            }
            m_logic.restorePageSelectionIfNeeded();
            super.onResumeGuarded();
        } catch (Exception e) {
            S.err("error in OptionChainActivity.onResumeGuarded() " + e, e);
        }
    }

    @NonNull
    @Override
    public RoRwSwitchLogic createRoRwSwitchLogic() {
        // After an upgrade, the base logic may handle the data and return true; otherwise the
        // COMBO_ORDER extra picks which order to place, and an absent extra means a single-option
        // order.
        return new RoRwSwitchLogic(this) {
            @Override
            public boolean onRoRwUpgrade(Activity activity, Intent data) {
                if (super.onRoRwUpgrade(activity, data)) {
                    return true;
                }
                boolean isCombo = data.getBooleanExtra(COMBO_ORDER, false);
                if (isCombo) {
                    m_subscription.orderCombo();
                } else {
                    m_subscription.order();
                }
                return true;
            }

            @NonNull
            @Override
            public String loggerName() {
                return "OptionChainActivity.RoRwSwitchLogic";
            }
        };
    }

    public void subscribe() {
        // Posted to the decor view so the current adapter is read after pending layout; the
        // adapter is null until pages exist, and then nothing is subscribed.
        getWindow().peekDecorView().post(new Runnable() {
            @Override
            public void run() {
                final OptionChainTableAdapter adapter = getCurrentAdapter();
                if (adapter != null) {
                    adapter.subscribeDisplayedRowsDelayed();
                }
            }
        });
    }

    // touch events are handled by the chain logic
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return m_logic.onTouchEvent(ev);
    }

    @Override
    public void onDestroyGuarded() {
        // The chain logic is torn down before the base class so it can still reach the activity's
        // state.
        m_logic.onDestroy();
        super.onDestroyGuarded();
    }

    /**
     * Rebuilds every page: clears the swiper, inflates one three-list view per tracked page,
     * creates its table adapter, sizes its headers, adds it and sets it to the current builder
     * mode; the four expiry arrays then go to m_logic.initTabs.
     */
    public void onExpiriesLoaded(ArString expiries1, ArString expiries2, ArString expiries3, ArString expiries4) {
        // for each page, create a detail view
        swiper().removeAllViews();
        // The tracker's pages are cast from a raw list, so the tracker must hold only
        // OptionChainPage items.
        for (OptionChainPage page : (List<OptionChainPage>) pageTracker().pages()) {
            View view = getLayoutInflater().inflate(R.layout.option_chain_list, null);
            ListView leftList = view.findViewById(R.id.left_list);
            ListView middleList = view.findViewById(R.id.middle_list);
            ListView rightList = view.findViewById(R.id.right_list);
            // The cast requires the root of option_chain_list to be a SyncEventRelativeLayout; any
            // other root throws ClassCastException.
            OptionChainTableAdapter adapter = new OptionChainTableAdapter(m_provider, page,
                    leftList, middleList, rightList, swiper(), (SyncEventRelativeLayout) view);
            // adjust header sizes
            adapter.adjustHeaders();
            swiper().addView(view);
            // New pages start in the same mode as the subscription, so a rebuild during builder
            // mode keeps the builder look.
            adapter.changeMode(m_subscription.isInComboBuilderMode());
        }

        // initialize tabs
        m_logic.initTabs(expiries1, expiries2, expiries3, expiries4);
    }

    public void onExchangeChoicesLoaded(ArString exchanges) {
        // The spinner is filled with the exchange choices and reports changes back through
        // onExchangeChanged.
        m_logic.initExchSpinner((Spinner) findViewById(R.id.directed_exchange_spinner), this, exchanges);
    }

    /**
     * Respond to directed exchange change.
     */
    public boolean onExchangeChanged(String exchange) {
        // Changes are refused and logged while the swiper is animating, and false is returned;
        // true is returned only when the subscription accepts the new exchange.
        if (!swiper().inAnimation()) {
            if (m_subscription.onExchangeChanged(exchange)) {
                onSettingsChanged();
                return true;
            }
        } else {
            S.err("Attempt to change exchange to '" + exchange
                    + "' while swiper in animation");
        }
        return false;
    }

    /**
     * Removes tabs and pages, hides the options panel and turns the builder off directly, without
     * the confirmation dialog even when legs are selected.
     */
    public void onSettingsChanged() {
        m_logic.removeTabs();
        swiper().removeAllViews();
        dismissComboOptionsSelection();
        turnOffComboBuilder();
    }

    public void selectPage(String optionId) {
        m_logic.selectPage(optionId);
    }

    public void requestLegDetails(OptionChainPage page, List<String> legIds) {
        // The leg id list is passed through a raw List cast to match the logic method's parameter.
        m_logic.requestLegDetails(page, (List) legIds);
    }

    /**
     * The logic applies the click and reports whether the combo changed; afterwards the help text,
     * quote details button and order button are refreshed from the current legs.
     */
    public boolean onLegClick(OptionChainLegData legData, Right right, String legId, boolean checkValue) {
        boolean comboChanged = m_logic.onLegClick(legData, right, legId, checkValue);
        List<OptionChainSelectedLeg> legs = m_subscription.legsSelectionModel().legs();
        final int legsCount = legs.size();
        m_helpTextViewHolder.onSelectedLegsChanged(legsCount);
        m_quoteDetailsButton.setEnabled(legsCount == 1);
        m_orderXorComboVH.onSelectedLegsChanged(legs);
        return comboChanged;
    }

    /**
     * Toggles builder mode from the switch's touch handler; it does nothing if the subscription is
     * not assigned.
     */
    public void onComboBuilder() {
        if (m_subscription != null) {
            onComboBuilder(!m_subscription.isInComboBuilderMode());
        }
    }

    /**
     * Does nothing when the subscription is already in the requested mode; this is what makes
     * repeated on requests from the header or buttons harmless.
     */
    private void onComboBuilder(boolean on) {
        if (on != m_subscription.isInComboBuilderMode()) {
            if (on) {
                m_strategyBuilderSwitch.setChecked(true);
                m_logic.onComboBuilder(true);
                m_comboLegsListViewHolder = new ComboLegsSelectViewHolder(findViewById(R.id.bottom_sheet),
                        m_addLegsToWatchlistButton, m_orderLegsButton, m_subscription);
                m_strategyBuilderLegs.setVisibility(View.VISIBLE);
                // expand the bottom sheet after the layout pass
                m_mainLayout.post(new Runnable() {
                    @Override
                    public void run() {
                        m_behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                    }
                });

            } else { // off
                // With legs selected, dialog 117 from onCreateDialog(int, Bundle) asks first and
                // only its OK or default action turns the builder off; with no legs it turns off
                // at once.
                if (!m_subscription.legsSelectionModel().isEmpty()) { // warn user before resetting
                    showDialog(117);
                } else {
                    turnOffComboBuilder();
                }
            }
        }
    }

    /**
     * Unchecks the switch and turns off builder mode in the logic; a collapsed sheet only has its
     * current adapter refreshed, any other state leaves edit mode, resets the peek height to the
     * header and collapses.
     */
    private void turnOffComboBuilder() {
        m_strategyBuilderSwitch.setChecked(false);
        m_logic.onComboBuilder(false);
        if (m_behavior.getState() == BottomSheetBehavior.STATE_COLLAPSED) {
            final OptionChainTableAdapter adapter = getCurrentAdapter();
            if (adapter != null) {
                adapter.notifyChange();
            }
        } else {
            // editMode is false here, so doOpen true does not expand the sheet; it only clears
            // edit mode.
            setEditMode(false, true);
            m_behavior.setPeekHeight(m_strategyBuilderHeader.getHeight());
            m_behavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
        }
        if (m_comboLegsListViewHolder != null) {
            // The legs view holder is destroyed, but the field still refers to it until the
            // builder is turned on again.
            m_comboLegsListViewHolder.destroy();
        }
        m_strategyBuilderLegs.setVisibility(View.GONE);
        // Requests a new layout because the legs label and the sheet's height have just changed.
        m_mainLayout.requestLayout();
    }


    @Override
    public Dialog onCreateDialog(int id, Bundle args) {
        // Both the OK button and the default action run turnOffComboBuilder; Cancel has no action,
        // so the builder stays on with its legs.
        if (id == 117) {
            SuppressibleDialog dlg = new SuppressibleDialog(this, 117);
            dlg.setTitle(R.string.CONFIRMATION);
            dlg.setMessage(R.string.STRATEGY_BUILDER_OFF);
            Runnable defaultAction = new Runnable() {
                @Override
                public void run() {
                    turnOffComboBuilder();
                }
            };
            dlg.setPositiveButton(L.getString(R.string.OK), defaultAction);
            dlg.setNegativeButton(L.getString(R.string.CANCEL), null /*onCancel*/);
            dlg.setDefaultAction(defaultAction);
            return dlg;
        }
        return super.onCreateDialog(id, args);
    }

    /**
     * Leaving combo mode also updates the help text with the current leg count.
     */
    public void onModeChanged(boolean combo) {
        m_logic.onModeChanged(combo);
        if (!combo) {
            m_helpTextViewHolder.onSelectedLegsChanged(m_subscription.legsSelectionModel().legs().size());
        }
    }

   /**
    * Defaults showComboBuilderDialog to true.
    */
   public static Intent getStartActivityIntent(Context context, final String conidExchange,
                                               final String symbol,
                                               final String underlyingSecType,
                                               final String secType,
                                               final boolean targetIsDefined, final int counter) {
       return getStartActivityIntent(context, conidExchange, symbol, underlyingSecType, secType, targetIsDefined, counter, true);
   }

    /**
     * Defaults isFromNextGenQd to false.
     */
    public static Intent getStartActivityIntent(Context context, final String conidExchange, final String symbol, final String underlyingSecType,
                                                final String secType, final boolean targetIsDefined, final int counter,
                                                final boolean showComboBuilderDialog) {
        return getStartActivityIntent(context, conidExchange, symbol, underlyingSecType, secType, targetIsDefined, counter, showComboBuilderDialog, false);
    }

    public static Intent getStartActivityIntent(Context context, final String conidExchange, final String symbol, final String underlyingSecType,
                                                final String secType, final boolean targetIsDefined, final int counter,
                                                final boolean showComboBuilderDialog, boolean isFromNextGenQd) {
        // These extra keys are the ones onCreateGuarded and openWebAppOptionsChainScreen read
        // back.
        Intent intent = new Intent();
        intent.putExtra("com.lannelor.activity.conidExchange", conidExchange);
        intent.putExtra("com.lannelor.activity.symbol", symbol);
        intent.putExtra("com.lannelor.activity.underlying.secType", underlyingSecType);
        intent.putExtra("com.lannelor.activity.secType", secType);
        intent.putExtra("com.lannelor.selectcontract.target.activity", targetIsDefined);
        intent.putExtra(FROM_NEXT_GEN_QD_EXTRA, isFromNextGenQd);

        // Integer.MIN_VALUE means no counter, and then the extra is left out entirely.
        if (counter != Integer.MIN_VALUE) {
            intent.putExtra("com.lannelor.intent.counter", counter);
        }
        // The showlegacydialog extra stores the inverse of showComboBuilderDialog.
        intent.putExtra("com.lannelor.activity.OptionChainActivity.showlegacydialog", !showComboBuilderDialog);
        intent.setClass(context, OptionChainActivity.class);
        // Telemetry is sent when the intent is built, not when the activity starts; secType must
        // be non-null here, and the FOP key gives the feature "FutureOption", anything else
        // "OptionChain".
        if (showComboBuilderDialog) {
            String feature = secType.equals(SecType.FOP.key()) ? "FutureOption" : "OptionChain";
            control.Control.instance().getTelemetryManager()
                    .sendComboBuilderEvent(feature, conidExchange);
        }
        return intent;
    }

    public void showComboLegsSelection() {
        onComboBuilder(true);
    }

    public void showComboOptionsSelection() {
        m_comboOptionsButtonPanel.setVisibility(View.VISIBLE);
    }

    public void dismissComboOptionsSelection() {
        m_comboOptionsButtonPanel.setVisibility(View.GONE);
    }

    public void dismissComboLegsSelection() {
        // Goes through the same confirmation as the switch when legs are selected.
        onComboBuilder(false);
    }

    @Override
    public Dialog onCreateDialog(int id) {
        // The chain logic builds dialogs first; the base class is asked only when it returns null.
        Dialog dlg = m_logic.onCreateDialog(id);
        return dlg != null ? dlg : super.onCreateDialog(id);
    }

    public void onFail() {
        m_logic.onFail();
    }

    public void refreshStockLegButton() {
        // Runs on the UI thread, so callers on other threads can use it; nothing happens if the
        // legs view holder does not exist.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (m_comboLegsListViewHolder != null) {
                    m_comboLegsListViewHolder.onSelectedLegsUpdated(false);
                }
            }
        });
    }

    public IRecordListenable pricePanelListenable() {
        return m_pricePanel;
    }

    @Override
    public void onPause() {
        // Saved on every pause, and read back only when onCreateGuarded runs without a saved
        // bundle.
        ScrollablePricePanelViewModel.SavedState savedState = m_pricePanel.getSaveInstanceState();
        SharedFactory.getPersistentStorage().saveScrollablePricePanel(savedState);
        super.onPause();
    }

    @Override
    public void onSaveInstanceStateGuarded(Bundle outState) {
        // The switch's checked state is saved as builder mode; onComboBuilder and
        // turnOffComboBuilder set the switch whenever they change the mode.
        outState.putBoolean(COMBO_BUILDER_MODE, m_strategyBuilderSwitch.isChecked());
        outState.putBoolean(EDIT_MODE, m_strategyEditMode);

        super.onSaveInstanceStateGuarded(outState);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back collapses an expanded sheet in builder mode and consumes the key; any other back
        // press or key goes to the base class.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (m_subscription != null
                    && m_subscription.isInComboBuilderMode() && m_behavior.getState() == BottomSheetBehavior.STATE_EXPANDED) {
                m_behavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
            } else {
                return super.onKeyDown(keyCode, event);
            }
        } else {
            return super.onKeyDown(keyCode, event);
        }
        return true;
    }

    public void swipeAnimationEnded() {
        m_logic.swipeAnimationEnded();
    }

    @Override
    public void onActivityResultGuarded(int requestCode, int resultCode, Intent data) {
        // Copies the new column fields and compares them with the snapshot taken when the chooser
        // opened; the flag is set only when MktDataField.isChanged reports a difference, and the
        // resubscribe waits for the next onResumeGuarded.
        if (resultCode == RESULT_OK && requestCode == ActivityRequestCodes.REQUEST_EDIT_COLUMNS) {
            Layout layout = BaseLayoutManager.getOptionChainLayout();
            final List<Integer> dataFields = new ArrayList<>(layout.getColumnsMktDataField());
            if (MktDataField.isChanged(m_prevDataField, dataFields)) {
                m_columnsChanged = true;
            }
        } else if (requestCode == 666 && resultCode == RESULT_OK) {
            // 666 is the request code openChainSettings uses, so a successful return from chain
            // settings reloads the subscription's parameters.
            m_subscription.onSettingParamsChanged();
        }
        super.onActivityResultGuarded(requestCode, resultCode, data);
    }

    @Override
    public void startSearch() {
        Intent intent = OptionChainComboUtils.createInlineSearchIntentForOptCombo(this);
        // The wizard mode extra tells the search screen to use DO_NOT_ADD for options found from
        // here.
        intent.putExtra("com.lannelor.intent.option.wizard.mode", OptionsWizardMode.DO_NOT_ADD.getId());
        startActivity(intent);
    }

    private void openWebAppOptionsChainScreen() {
        // Turns off the legacy chain setting before starting the web app chain for the same
        // contract extras.
        Config.INSTANCE.showLegacyOptionChains(false);
        Intent data = getIntent();
        Intent intent = WebAppComboActivity.getStartActivityIntent(
                this,
                data.getStringExtra("com.lannelor.activity.conidExchange"),
                data.getStringExtra("com.lannelor.activity.symbol"),
                data.getStringExtra("com.lannelor.activity.underlying.secType"),
                data.getStringExtra("com.lannelor.activity.secType"),
                data.getBooleanExtra("com.lannelor.selectcontract.target.activity", false),
                false
        );
        startActivityForResult(intent, ActivityRequestCodes.REDIRECT_TO_TARGET_ACTIVITY);
        String feature = "NewToolOption";
        control.Control.instance().getTelemetryManager().
                sendComboBuilderEvent(feature, data.getStringExtra("com.lannelor.activity.conidExchange"));
        // Finishes right after starting the web app screen, so this activity does not stay in the
        // back stack.
        finish();
    }

    @NonNull
    @Override
    public List<PageConfigContext> configItemsList() {
        List<PageConfigContext> items = new ArrayList<>();
        // The try-new-mode entry is offered only when this screen was not opened from the next-gen
        // quote details flag.
        if (!getIntent().getBooleanExtra(FROM_NEXT_GEN_QD_EXTRA, false)) {
            items.add(new PageConfigContext(L.getString(R.string.TRY_NEW_MODE), PageConfigContext.PageConfigType.ACTION, () -> {
                openWebAppOptionsChainScreen();
                dismissPageConfigurationDialog();
            }, null, "OptionChainTryNewMode"));
        }
        initChainSettingsMenuItems(items);
        items.add(new PageConfigContext(L.getString(R.string.MANAGE_COLUMNS), PageConfigContext.PageConfigType.ACTION, () -> {
            Layout layout = BaseLayoutManager.getOptionChainLayout();
            // Snapshots the current column fields before the chooser opens, so
            // onActivityResultGuarded can tell whether they changed.
            m_prevDataField = layout.getColumnsMktDataField();
            WebAppColumnsChooserActivity.startActivityForResult(this, layout);
        }, null, "Columns"));
        return items;
    }

    /**
     * Runs only when the FOP chain combo feature is allowed and user storage exists; time period,
     * display and trading class come from per-underlying settings, strikes and standard deviation
     * from shared ones, and or records whether any item was added.
     */
    private void initChainSettingsMenuItems(List<PageConfigContext> items) {
        if (control.Control.instance().allowedFeatures().allowFopChainCombo()) {
            IUserPersistentStorage persistentStorage = UserPersistentStorage.instance();
            if (persistentStorage != null) {
                Map<String, String> sharedChainSettingsData = persistentStorage.getSharedChainSettingsData();
                Map<String, String> chainSettingsByUnderlying = persistentStorage.getChainSettingsByUnderlying(getSubscription().conidEx());
                boolean or = addChainSettingsItem("TIME_PERIOD", chainSettingsByUnderlying, items);
                // The add call sits left of || so it always runs even when an earlier item was
                // added.
                if (addChainSettingsItem("DISPLAY", chainSettingsByUnderlying, items) || or) {
                    or = true;
                }
                String strikesValue = sharedChainSettingsData.get("STRIKES");
                if (BaseUtils.isNotNull(strikesValue)) {
                    final ChainSettingsRowData data = ChainSettingsRowData.findById("STRIKES", strikesValue);
                    final String title = data != null
                            ? data.ellipsisMenuValue() : L.getString(R.string.STRIKES_CUSTOM, strikesValue);
                    or = addChainSettingsItem("STRIKES", items, title) || or;
                }
                String sdValue = sharedChainSettingsData.get("STANDARD_DEVIATION");
                if (BaseUtils.isNotNull(sdValue)) {
                    final String title = L.getString(R.string.STANDARD_DEVIATION_CUSTOM, sdValue);
                    // The standard deviation item opens the STRIKES section of the settings
                    // screen.
                    or = addChainSettingsItem("STRIKES", items, title) || or;
                }
                // If no item at all was added, one generic Settings entry opening the STRIKES
                // section is added instead, so the menu always offers chain settings when this
                // feature is on.
                if (!(addChainSettingsItem("TRADING_CLASS", chainSettingsByUnderlying, items) || or)) {
                    final String title = L.getString(R.string.SETTINGS);
                    addChainSettingsItem("STRIKES", items, title);
                }
            }
        }
    }

    private boolean addChainSettingsItem(String sectionId, Map<String, String> chainSettingsData, List<PageConfigContext> items) {
        // Adds nothing and returns false when the section has no stored value or the value matches
        // no known row.
        String selectedValue = chainSettingsData.get(sectionId);
        if (BaseUtils.isNotNull(selectedValue)) {
            ChainSettingsRowData data = ChainSettingsRowData.findById(sectionId, selectedValue);
            if (data != null) {
                return addChainSettingsItem(sectionId, items, data.ellipsisMenuValue());
            }
        }
        return false;
    }

    /**
     * Always adds an item and returns true; its action opens ChainSettingsActivity at the given
     * section.
     */
    private boolean addChainSettingsItem(String sectionId, List<PageConfigContext> items, String ellipsisMenuValue) {
        Runnable openTimeSettings = new Runnable() {
            @Override
            public void run() {
                openChainSettings(sectionId);
            }
        };
        items.add(new PageConfigContext(ellipsisMenuValue, PageConfigContext.PageConfigType.ACTION, openTimeSettings,
                null, "ChainSettings"));
        return true;
    }

    public void openChainSettings(String sectionId) {
        // Request code 666 is matched in onActivityResultGuarded to reload the subscription's
        // settings.
        startActivityForResult(getIntentToOpenSettings(sectionId), 666);
    }

    private Intent getIntentToOpenSettings(String sectionId) {
        // The settings screen gets the underlying's conidEx and the section to open first.
        return new Intent(this, ChainSettingsActivity.class)
                .putExtra("conidex", getSubscription().conidEx())
                .putExtra("default_section", sectionId);
    }

    @Override
    public int customTitleLayoutId() {
        return R.layout.window_title_combo_builder;
    }

    @Override
    public OptionChainSubscription getSubscription() {
        // Returns the same field used throughout this activity, null until onCreateGuarded assigns
        // it.
        return m_subscription;
    }

    @Override
    public boolean supportsTheming() {
        return true;
    }

    @Override
    public boolean supportsWideScreen() {
        return true;
    }

}
