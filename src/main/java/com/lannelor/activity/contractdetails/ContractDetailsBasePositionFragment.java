/*
 * Builds the position section of a contract details screen inside a vertical LinearLayout and
 * rebuilds its content on each record update. updateFromRecordUi picks between one whole-position
 * block and one expandable block per non-zero partition allocation, reusing wrappers by allocation
 * id and destroying those no longer needed. Each wrapper shows the figures and places the close,
 * roll, exercise and exit strategy buttons into fixed grid slots. It then passes the position text
 * and zigzag value to the header view model. PositionFragmentSubscription keeps the record's
 * market data subscribed and is bound to the fragment between preBind and postUnbind.
 */
package com.lannelor.activity.contractdetails;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;
import androidx.lifecycle.ViewModelStoreOwner;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lannelor.activity.base.BaseFragment;
import com.lannelor.activity.base.IBaseFragment;
import com.lannelor.activity.contractdetails2.PositionSectionWrapper;
import com.lannelor.activity.contractdetails4.IContractDetailsFragment4;
import com.lannelor.activity.contractdetails4.MktDataSubscriptionLogic;
import com.lannelor.handydsa.Client;
import com.lannelor.handydsa.R;
import com.lannelor.shared.activity.base.BaseSubscription;
import com.lannelor.shared.activity.base.StatefullSubscription;
import com.lannelor.shared.activity.contractdetails.LabelValueSubAdapter;
import com.lannelor.shared.activity.selectcontract.ContractSelectedParcelable;
import com.lannelor.shared.interfaces.SharedFactory;
import com.lannelor.shared.util.BaseUIUtil;
import com.lannelor.shared.util.ContractDetailsUtils;
import com.lannelor.shared.util.ZigzagUtil;
import com.connection.util.BaseUtils;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import contract.SecType;
import control.Control;
import control.MktDataChangesSet;
import control.Record;
import kotlin.Pair;
import mktdata.FlagsHolder;
import mktdata.MktDataField;
import portfolio.PartitionAllocation;
import portfolio.PartitionAllocationData;
import portfolio.PartitionAllocationFlagsHolder;
import portfolio.PositionUtils;

/**
 * Position section of a contract details screen: one position block for the whole position or, for a
 * partitioned portfolio, one expandable block per allocation. S is the section subscription, H the
 * header view model that gets the position for the screen title.
 */
public abstract class ContractDetailsBasePositionFragment<S extends ContractDetailsBasePositionFragment.PositionFragmentSubscription, H extends ViewModel>
        extends BaseFragment<S> implements IContractDetails, IContractDetailsFragment4 {

    /**
     * Set in onCreateGuardedImpl and handed to the subscription by createSubscription, so it must
     * exist before getOrCreateSubscription runs.
     */
    private ContractDetailsData m_contractDetailsData;
    private ContractSelectedParcelable m_contractSelectedParcelable;
    /**
     * Replaced on every updateFromRecordUi; the button and zigzag listeners read it when clicked,
     * so they act on the latest record.
     */
    private Record m_record;
    private H m_headerViewModel;
    /**
     * Null until onCreateViewGuarded runs; updateFromRecordUi only stores the record while it is
     * null.
     */
    private LinearLayout m_root;
    /**
     * After each update only one mode is populated: this whole-position wrapper or the partition
     * map, never both.
     */
    private PositionWrapper m_positionWrapper;
    /**
     * Keyed by allocation id; insertion order matches the order in which the holders were appended
     * to m_root.
     */
    private final Map<String, PositionWrapper> m_partitionWrappers = new LinkedHashMap<>();

    public abstract Class<H> headerViewModelClass();
    public abstract PositionWrapper createPositionWrapper(View parentView, LayoutInflater inflater);
    public abstract PositionWrapper createPartitionWrapper(View parentView, LayoutInflater inflater, String allocationId);
    public abstract int partitionHeaderLayoutId();
    public abstract int partitionHolderLayoutId();
    public abstract int positionHolderLayoutId();
    public abstract RecyclerView.ItemDecoration buttonsDecoration();

    public ContractDetailsData getContractDetailsData() { return m_contractDetailsData; }
    public void setContractDetailsData(ContractDetailsData data) { m_contractDetailsData = data; }
    public void setContractSelectedParcelable(ContractSelectedParcelable parcelable) { m_contractSelectedParcelable = parcelable; }
    public Record getRecord() { return m_record; }
    public void setRecord(Record record) { m_record = record; }
    public H headerViewModel() { return m_headerViewModel; }

    @Override public ICDSubscriptionsManager subscriptionManager() { return null; }
    @Override public void childNavigation(boolean b) { }

    /**
     * Without an override the contract comes from the fragment arguments.
     */
    public void onCreateGuardedImpl(Bundle savedInstanceState) {
        // Arguments are read first because the parcelable and record both come from this data
        // object.
        setContractDetailsData(new ContractDetailsData(getArguments()));
        setContractSelectedParcelable(m_contractDetailsData.data());
        setRecord(m_contractDetailsData.record());
    }

    @Override
    public void onCreateGuarded(Bundle savedInstanceState) {
        // Must come before getOrCreateSubscription, since createSubscription passes
        // m_contractDetailsData to the new subscription.
        onCreateGuardedImpl(savedInstanceState);
        getOrCreateSubscription();
    }

    @SuppressWarnings("unchecked")
    public S createSubscriptionImpl(BaseSubscription.SubscriptionKey key, ContractDetailsData contractDetailsData) {
        // The cast only holds when S is PositionFragmentSubscription itself; a subclass using a
        // subtype for S has to override this method.
        return (S) new PositionFragmentSubscription(key, contractDetailsData);
    }

    @Override
    public S createSubscription(BaseSubscription.SubscriptionKey key, Object... args) {
        return createSubscriptionImpl(key, m_contractDetailsData);
    }

    @Override
    public View onCreateViewGuarded(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Each new view gets a new root, so wrappers from a previous view are dropped and rebuilt
        // on the next update.
        m_root = new LinearLayout(inflater.getContext());
        m_root.setOrientation(LinearLayout.VERTICAL);
        m_positionWrapper = null;
        m_partitionWrappers.clear();
        // The header view model is shared with the parent screen, which shows the position in its title.
        Fragment parent = getParentFragment();
        // Sharing the parent fragment's store, or the activity's when there is no parent, gives
        // both screens the same view model instance.
        ViewModelStoreOwner owner = parent != null ? parent : requireActivity();
        m_headerViewModel = new ViewModelProvider(owner).get(headerViewModelClass());
        return m_root;
    }

    @Override
    public void onDestroyViewGuarded() {
        // Destroys the wrappers of this view; the map and field are reset only when the next view
        // is created.
        if (m_positionWrapper != null) m_positionWrapper.destroy();
        for (PositionWrapper wrapper : m_partitionWrappers.values()) wrapper.destroy();
        super.onDestroyViewGuarded();
    }

    @Override
    public void updateFromRecordUi(Record record, MktDataChangesSet changes) {
        m_record = record;
        if (m_root == null) return;
        // Passed down to the wrappers as the dataType argument of update.
        int showMode = BaseUIUtil.getMktDataShowMode(record, record.getExchangeOrListingExchange(), false);
        // Null when partitions are off, forbidden for the account or without data;
        // showAllocationSection then decides on that null list.
        List allocations = supportsPartitions(record) ? record.getPartitionAllocationData().getNonZeroPartitionAllocations() : null;
        boolean partitioned = PartitionAllocationData.showAllocationSection(allocations);
        if (partitioned) {
            // Switching from the whole-position block to partitions clears the root, so the single
            // holder's view goes with its wrapper.
            if (m_positionWrapper != null) {
                m_root.removeAllViews();
                m_positionWrapper.destroy();
                m_positionWrapper = null;
            }
            // The partition header is added only when the map is empty, which is the first
            // partitioned update after a switch or after view creation, so it stays above all
            // holders.
            if (m_partitionWrappers.isEmpty()) m_root.addView(getLayoutInflater().inflate(partitionHeaderLayoutId(), m_root, false));
            // Collects the ids present in this update so that stale wrappers can be pruned
            // afterwards.
            Set<String> ids = new HashSet<>();
            for (Object o : allocations) {
                PartitionAllocation allocation = (PartitionAllocation) o;
                ids.add(allocation.id());
                // Reusing the wrapper by id keeps its expanded state across updates; a new
                // allocation's holder is appended at the bottom.
                PositionWrapper wrapper = m_partitionWrappers.get(allocation.id());
                if (wrapper == null) {
                    View holder = getLayoutInflater().inflate(partitionHolderLayoutId(), m_root, false);
                    m_root.addView(holder);
                    wrapper = createPartitionWrapper(holder, getLayoutInflater(), allocation.id());
                    m_partitionWrappers.put(allocation.id(), wrapper);
                }
                ((PartitionAllocationWrapper) wrapper).update(record, allocation, showMode);
            }
            // Removing through the entry set's iterator drops stale entries from the map while
            // walking it, after their holder view is removed and the wrapper destroyed.
            m_partitionWrappers.entrySet().removeIf(e -> {
                if (ids.contains(e.getKey())) return false;
                m_root.removeView(e.getValue().m_container);
                e.getValue().destroy();
                return true;
            });
        } else {
            // removeAllViews also drops the partition header, so returning to partitions later
            // adds it again.
            if (!m_partitionWrappers.isEmpty()) {
                m_root.removeAllViews();
                for (PositionWrapper wrapper : m_partitionWrappers.values()) wrapper.destroy();
                m_partitionWrappers.clear();
            }
            // Created lazily on the first non-partitioned update and reused after that.
            if (m_positionWrapper == null) {
                View holder = getLayoutInflater().inflate(positionHolderLayoutId(), m_root, false);
                m_root.addView(holder);
                m_positionWrapper = createPositionWrapper(holder, getLayoutInflater());
            }
            m_positionWrapper.update(record, showMode);
        }
        // Only this header view model type takes the data; setValue is the main-thread LiveData
        // setter, so this update must run on the UI thread.
        if (m_headerViewModel instanceof BottomSheetToHeaderViewModel) {
            BottomSheetToHeaderViewModel vm = (BottomSheetToHeaderViewModel) m_headerViewModel;
            vm.getPositionLiveData().setValue(new BottomSheetToHeaderViewModel.PositionData(
                    BaseUtils.notNull(BasePositionOnlyWrapper.getPositionStr(record)), partitioned));
            vm.getZigzagLiveData().setValue(record.optionExerciseZigzag());
        }
    }

    /**
     * All three must hold: the feature is allowed, the record has allocation data, and partitions
     * are not forbidden for the account.
     */
    private static boolean supportsPartitions(Record record) {
        return Control.instance().allowedFeatures().allowPartitionPortfolio()
                && record.getPartitionAllocationData() != null
                && !record.getPartitionAllocationData().partitionsForbiddenForAccount();
    }

    /**
     * Position block with its action buttons; the buttons sit in fixed slots of a two-column grid and a
     * slot is emptied by passing null.
     */
    public class PositionWrapper extends BasePositionSimpleWrapper {
        /**
         * Each wrapper creates its four buttons once and moves them in and out of the adapter's
         * slots on every update.
         */
        public final View m_container;
        public final RecyclerView m_buttonsHolder;
        public final ButtonRecyclerViewAdapter m_adapter = new ButtonRecyclerViewAdapter();
        public final LabelValueSubAdapter m_pnlPerc;
        public final Button m_closeButton;
        public final Button m_rollButton;
        public final Button m_exerciseButton;
        public final Button m_exitStrategyButton;

        public PositionWrapper(View container, LayoutInflater layoutInflater) {
            super(container);
            m_container = container;
            m_pnlPerc = createPnLPerc(container);
            // Clears the listener the base wrapper may have set before initZigzagClickListener
            // installs this one, which subclasses may override.
            if (m_zigzagIcon != null) m_zigzagIcon.setOnClickListener(null);
            initZigzagClickListener();
            m_buttonsHolder = container.findViewById(R.id.button_holder);
            if (m_buttonsHolder != null) {
                // Two columns, so the slot numbers given to addButton decide each button's row and
                // column.
                m_buttonsHolder.setLayoutManager(new GridLayoutManager(container.getContext(), 2));
                RecyclerView.ItemDecoration decoration = buttonsDecoration();
                // buttonsDecoration may return null, in which case no decoration is added.
                if (decoration != null) m_buttonsHolder.addItemDecoration(decoration);
                m_buttonsHolder.setAdapter(m_adapter);
            }
            // Buttons are inflated once here; the listeners read m_record and allocation() only
            // when clicked.
            m_closeButton = createButton(layoutInflater, defaultButtonLayout(), R.string.CLOSE_POSITION_, v -> onClosePosition());
            Pair<Integer, Integer> roll = rollButton();
            m_rollButton = createButton(layoutInflater, roll.getFirst(), roll.getSecond(), v -> onRollPosition());
            m_exerciseButton = createButton(layoutInflater, defaultButtonLayout(), R.string.EXERCISE_LAPSE_SHORT,
                    v -> SharedFactory.getOptExerciseHelper().startActivity(requireActivity(), m_record.conidExch()));
            m_exitStrategyButton = createButton(layoutInflater, defaultButtonLayout(), R.string.EXIT_STRATEGY,
                    v -> ContractDetailsActUtils.exitStrategy(ContractDetailsBasePositionFragment.this, m_record, m_contractSelectedParcelable, allocationId()));
        }

        private Button createButton(LayoutInflater inflater, int layoutId, int textId, View.OnClickListener listener) {
            // Inflated without a parent, so the layout_* attributes of the button's root are not
            // applied here; the adapter places the button.
            Button button = (Button) inflater.inflate(layoutId, null);
            button.setText(textId);
            button.setOnClickListener(listener);
            return button;
        }

        public int defaultButtonLayout() { return R.layout.contract_details_section_position_button; }

        /**
         * First is the layout id and second the text id, so an override can restyle the roll
         * button on its own.
         */
        public Pair<Integer, Integer> rollButton() { return new Pair<>(defaultButtonLayout(), R.string.ROLL_POSITION); }

        public void initZigzagClickListener() {
            if (m_zigzagIcon != null) m_zigzagIcon.setOnClickListener(v -> ZigzagUtil.openExerciseTicketScreen(m_record));
        }

        public LabelValueSubAdapter createPnLPerc(View view) {
            // Null when the layout has no pnl_perc view; update checks for that before setting the
            // text.
            return view.findViewById(R.id.pnl_perc) != null ? new LabelValueSubAdapter(view, R.id.pnl_perc, null) : null;
        }

        /**
         * Null for the whole position; PartitionAllocationWrapper returns its id, which the exit
         * strategy action passes on.
         */
        public String allocationId() { return null; }

        public PartitionAllocation allocation() { return null; }

        public void onClosePosition() {
            // allocation() is null for the whole position, so the order covers all of it; a
            // partition wrapper passes its own allocation.
            ContractDetailsActUtils.createOrder(ContractDetailsBasePositionFragment.this, m_record, allocation(), m_contractSelectedParcelable, 'B', true);
        }

        public void onRollPosition() {
            ContractDetailsActUtils.openWebAppOptionsChainScreen(ContractDetailsBasePositionFragment.this, m_record, true);
        }

        @Override
        public void update(Record record, int dataType, String pos, String avgPx, String mktValue, String pnl, String upnl, String costBas, String rpnl) {
            // The record is stored on the base wrapper before super.update fills in the values.
            record(record);
            super.update(record, dataType, pos, avgPx, mktValue, pnl, upnl, costBas, rpnl);
            if (m_pnlPerc != null) m_pnlPerc.setText(allocation() != null ? allocation().unrealizedPnlPct() : record.unrealizedPnlPercent());
            // For a partition the allocation's own closeable flag is used in place of the
            // record's.
            boolean closeable = allocation() != null ? allocation().closeable() : record.canClosePosition();
            boolean eventTrading = record.isEventTrading();
            // A null button empties the slot, so a button disappears once its condition fails; an
            // event trading record loses close and roll, while exercise depends only on
            // PositionUtils.exercisable.
            m_adapter.addButton(4, closeable && !eventTrading ? m_closeButton : null);
            m_adapter.addButton(2, !eventTrading && ContractDetailsUtils.allowOptionRoll(record) ? m_rollButton : null);
            m_adapter.addButton(3, PositionUtils.exercisable(record) ? m_exerciseButton : null);
            // Exit strategy needs a closeable position, no pending account change and
            // PositionUtils.isExitStrategyAvailable.
            m_adapter.addButton(5, closeable && !Control.instance().isAccountChangePending()
                    && PositionUtils.isExitStrategyAvailable(record) ? m_exitStrategyButton : null);
        }

        /**
         * No-op here; it is the hook the fragment calls when a wrapper leaves the screen.
         */
        public void destroy() { }
    }

    /**
     * Block of one partition allocation; its header expands and collapses the position details.
     */
    public class PartitionAllocationWrapper extends PositionWrapper {
        public final String m_allocationId;
        /**
         * Replaced on each update and read by allocation() when a button is clicked.
         */
        public PartitionAllocation m_allocation;
        public final ImageView m_expandIcon;
        public final View m_details;
        /**
         * Starts false; lives in the wrapper, so it lasts as long as the wrapper is reused and is
         * lost when the view is rebuilt.
         */
        public boolean m_expanded;

        public PartitionAllocationWrapper(View container, LayoutInflater layoutInflater, String allocationId) {
            super(container, layoutInflater);
            m_allocationId = allocationId;
            m_expandIcon = container.findViewById(R.id.position_expand_button);
            m_details = container.findViewById(R.id.position_section_wrapper);
            View header = container.findViewById(R.id.position_section_header);
            // Each tap on the header flips the expanded state.
            if (header != null) header.setOnClickListener(v -> setExpanded(!m_expanded));
            setExpanded(false);
        }

        public int expandedPartitionSign() { return R.drawable.circle_minus; }
        public int collapsedPartitionSign() { return R.drawable.circle_plus; }

        public void setExpanded(boolean expanded) {
            m_expanded = expanded;
            // Hides the details view while collapsed, and the icon switches between the plus and
            // minus signs.
            BaseUIUtil.visibleOrGone(m_details, expanded);
            if (m_expandIcon != null) m_expandIcon.setImageResource(expanded ? expandedPartitionSign() : collapsedPartitionSign());
        }

        @Override public String allocationId() { return m_allocationId; }
        @Override public PartitionAllocation allocation() { return m_allocation; }

        public void update(Record record, PartitionAllocation allocation, int showMode) {
            m_allocation = allocation;
            // Looked up on every update rather than kept in a field.
            android.widget.TextView caption = m_container.findViewById(R.id.sectionTitle);
            if (caption != null) caption.setText(allocation.caption());
            // Bonds show the formatted position; other security types show the raw position
            // string.
            String pos = SecType.isBond(SecType.get(record.secType())) ? allocation.formattedPosition() : allocation.pos();
            // The daily P&L is passed as an empty string when the client does not allow contract
            // P&L.
            update(record, showMode, pos, allocation.averagePrice(), allocation.mktVal(),
                    Client.instance().allowContractPnl() ? allocation.dailyPnl() : "", allocation.formattedUnrealizedPnl(),
                    allocation.costBas(), allocation.realizedPnl());
        }
    }

    /**
     * Keeps the record subscribed while the section lives and passes its changes to the bound fragment.
     */
    public static class PositionFragmentSubscription extends StatefullSubscription implements MktDataSubscriptionLogic.IDataFlagsProvider {
        /**
         * Static and shared by every instance: the fields of PositionSectionWrapper.FLAGS plus the
         * six position fields added below.
         */
        private static final FlagsHolder FLAGS = new FlagsHolder(PositionSectionWrapper.FLAGS);
        static {
            FLAGS.add(MktDataField.POSITION);
            FLAGS.add(MktDataField.FORMATTED_POSITION);
            FLAGS.add(MktDataField.DAILY_PNL);
            FLAGS.add(MktDataField.UNREALIZED_PNL_PERC);
            FLAGS.add(MktDataField.CAN_CLOSE_POSITION);
            FLAGS.add(MktDataField.OPTION_EXERCISE_ZIGZAG);
        }

        private final ContractDetailsData m_cdData;
        private final MktDataSubscriptionLogic m_mktLogic;
        private ContractDetailsBasePositionFragment<?, ?> m_fragment;

        public PositionFragmentSubscription(BaseSubscription.SubscriptionKey key, ContractDetailsData cdData) {
            super(key);
            m_cdData = cdData;
            // Built once from the record in cdData, so the market data logic follows that record
            // for the whole life of the subscription.
            m_mktLogic = new MktDataSubscriptionLogic(cdData.record(), this);
        }

        public ContractDetailsData getCdData() { return m_cdData; }
        public ContractDetailsBasePositionFragment<?, ?> fragment() { return m_fragment; }
        public void setFragment(ContractDetailsBasePositionFragment<?, ?> fragment) { m_fragment = fragment; }

        @Override public FlagsHolder marketFlags() { return FLAGS; }
        /**
         * Returns a new, empty holder on every call.
         */
        @Override public PartitionAllocationFlagsHolder partitionFlags() { return new PartitionAllocationFlagsHolder(); }

        /**
         * Subscribing and unsubscribing are left entirely to the market data logic.
         */
        @Override public void onSubscribe() { m_mktLogic.onSubscribe(); }
        @Override public void onUnsubscribe() { m_mktLogic.onUnSubscribe(); }

        @Override
        public void preBind(IBaseFragment fragment) {
            super.preBind(fragment);
            // The cast requires the bound fragment to be a ContractDetailsBasePositionFragment,
            // which also implements IContractDetailsFragment4 for the next line.
            setFragment((ContractDetailsBasePositionFragment<?, ?>) fragment);
            m_mktLogic.onBind((IContractDetailsFragment4) fragment);
        }

        @Override
        public void postUnbind(IBaseFragment fragment) {
            // Undoes preBind in reverse order: the logic is unbound before the fragment reference
            // is cleared and the base class unbinds.
            m_mktLogic.onUnBind();
            setFragment(null);
            super.postUnbind(fragment);
        }
    }
}
