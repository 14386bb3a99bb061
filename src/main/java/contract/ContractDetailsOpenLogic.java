/*
 * Decides how to open the contract details screen for a symbol or position. Each open overload
 * ends in openImpactInt or openAtwsInt, chosen by the impact build flag, with createNewTask
 * defaulting to false and isTransparent to true. When the record already holds the mandatory
 * market data, the screen starts at once or the caller's runnable runs. Otherwise
 * setupHourGlassState subscribes for the fields in m_flags, shows the hourglass and acts once
 * usable data arrives, or gives up after two seconds. An expired contract only gets a message.
 */
package contract;

import amc.persistent.QuotePersistentItem;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;

import com.lannelor.activity.base.IToastShower;
import com.lannelor.shared.R;
import com.lannelor.shared.activity.base.StatefullSubscription.MdRequestHourglassState;
import com.lannelor.shared.activity.selectcontract.ContractSelectedParcelable;
import com.lannelor.shared.i18n.L;
import com.lannelor.shared.interfaces.SharedFactory;
import com.lannelor.shared.md.RecordListener;
import com.lannelor.shared.util.BaseUIUtil;
import com.connection.util.BaseUtils;

import control.AllowedFeatures;
import control.Control;
import control.IRecordListener;
import control.Record;

import java.lang.ref.WeakReference;
import java.util.List;

import mktdata.FlagsHolder;
import mktdata.MktDataField;

import portfolio.Position;

import utils.S;

public class ContractDetailsOpenLogic {
    /**
     * Read once when the class loads, so the mode cannot change while the app runs.
     */
    public static final boolean m_impactMode = AllowedFeatures.impactBuild();

    /**
     * Built per instance from the mode above; it lists the fields the hourglass listener
     * subscribes to.
     */
    public final FlagsHolder m_flags = mandatoryDataFlags();

    public void open(MdRequestHourglassState state, FragmentActivity activity, String symbol, String secType) {
        open(state, activity, symbol, secType, false);
    }

    public void open(MdRequestHourglassState state, FragmentActivity activity, String symbol, String secType, boolean createNewTask) {
        open(state, activity, symbol, secType, null, createNewTask, true);
    }

    public void open(MdRequestHourglassState state, FragmentActivity activity, Position position, @Nullable Runnable runnable) {
        open(state, activity, position, runnable, false);
    }

    public void open(MdRequestHourglassState state, FragmentActivity activity, String symbol, String secType, @Nullable Runnable runnable) {
        open(state, activity, symbol, secType, runnable, false);
    }

    /**
     * In impact mode the position's own eligibility value is passed, so the record's value is only
     * used when the position has none.
     */
    public void open(MdRequestHourglassState state, FragmentActivity activity, Position position, @Nullable Runnable runnable, boolean createNewTask) {
        final String symbol =  position.conidex();
        final String secType = position.secType();

        final Record record = getRecord(symbol);

        if (m_impactMode) {
            openImpactInt(record, state, activity, symbol, secType, position.impactTradeEligible(), runnable, createNewTask, true);        
        } else {
        
            final String cdSectionsIds = position.cdSectionsIds();
            if ( BaseUtils.isNotNull(cdSectionsIds)) {
                // Takes the first value of the parsed pair as the list of sections; an empty list
                // leaves the record's sections unchanged.
                final List cdSections = (List) Record.parseCdSections(Record.parseCdSectionsData(cdSectionsIds)).valOne();
                
                if( cdSections.size() > 0) {
                    record.availableCDSections(cdSections);
                }
            }
            openAtwsInt(record, state, activity,  symbol, secType, runnable, createNewTask, true);
        }
    }
    
    public void open(MdRequestHourglassState state, FragmentActivity activity, String symbol, String secType, @Nullable Runnable runnable, boolean createNewTask) {
        open(state, activity, symbol, secType, runnable, createNewTask, true);
    }
    
    public void open(MdRequestHourglassState state, FragmentActivity activity, String symbol, String secType, @Nullable Runnable runnable, boolean createNewTask, boolean isTransparent) {
        final Record record = getRecord(symbol);
        if (m_impactMode) {
            openImpactInt(record, state, activity, symbol, secType, null, runnable, createNewTask, isTransparent);
        } else {
            openAtwsInt(record, state, activity, symbol, secType, runnable, createNewTask, isTransparent);
        }
    }
    
    /**
     * When eligibility is known and the mandatory data is present, the screen opens only for an
     * eligible contract with no runnable. Every other case, including an eligible contract with a
     * runnable or an ineligible one, goes through the hourglass, whose listener runs the runnable
     * or shows the unsupported dialog.
     */
    public final void openImpactInt(Record record, MdRequestHourglassState state, FragmentActivity activity, String symbol, String secType, Boolean isImpactTradeEligible, @Nullable Runnable runnable, boolean createNewTask, boolean isTransparent) {
        if( record.expired() ) {
            showExpireMessage( activity );
            return;
        }
        // A null argument means the record's current value is used, which can itself still be
        // null.
        final Boolean canTrade = isImpactTradeEligible == null ? record.impactTradeEligible() : isImpactTradeEligible;
        final String fixedSecType = getSecType(record, secType);

        if (canTrade != null && mandatoryDataPresent(record, fixedSecType)) { 
                if (canTrade) {                   
                    if( runnable == null) {
                        startContractDetailsActivity(activity, symbol, fixedSecType, createNewTask, isTransparent);
                    } else {
                        setupHourGlassState(state, record, activity, runnable, createNewTask, isTransparent);
                    }
                } else {
                    setupHourGlassState(state, record, activity, runnable, createNewTask, isTransparent);
                }
        } else {
            setupHourGlassState(state, record, activity, runnable, createNewTask, isTransparent);
        }
    }
    
    /**
     * Unlike the impact path, a runnable runs at once here when the data is already present.
     */
    public final void openAtwsInt(Record record, MdRequestHourglassState state, FragmentActivity activity, String symbol, String secType, @Nullable Runnable runnable, boolean createNewTask, boolean isTransparent) {
        
        if( record.expired() ) {
            showExpireMessage( activity );
            return;
        }

        final String fixedSecType = getSecType(record, secType);
        
        if( mandatoryDataPresent(record, fixedSecType)) {
            if( runnable == null ) {
                startContractDetailsActivity(activity, symbol, fixedSecType, createNewTask, isTransparent);
            } else {
                runnable.run();
            }
        } else {
            setupHourGlassState(state, record, activity, runnable, createNewTask, isTransparent);
        }
    }
    
    /**
     * Example: a caller passing an unknown type gets the record's type, which may also still be
     * unknown; mandatoryDataPresent then fails and the hourglass path is taken.
     */
    public final String getSecType(Record record, String fallbackSecType) {
        if (SecType.isUnknown(fallbackSecType)) {
            return record.secType();
        }
        
        return fallbackSecType;
    }
    
    /**
     * Subscribes a listener for the mandatory fields and shows the hourglass. A 2-second timeout
     * unsubscribes and clears the state when no usable data arrives. Each call keeps its own
     * listener, so overlapping calls on one instance each release theirs.
     */
    public final void setupHourGlassState(MdRequestHourglassState mdRequestHourglassState, Record record, FragmentActivity activity, @Nullable Runnable runnable, boolean createNewTask, boolean isTransparent) {
        // A one-element array lets both the timeout and the listener lambda refer to a listener
        // that is assigned only after they are created.
        final IRecordListener[] listener = new IRecordListener[1];
        // The no-argument Handler posts to the calling thread's looper, so the timeout runs on
        // that thread.
        final Handler handler = new Handler();
        final Runnable timeoutRunnable = new Runnable() {
            @Override
            public void run() {                
                handler.removeCallbacks(this);
                // Unsubscribing the record can require a fresh market data request, which is sent
                // only when unsubscribe reports that.
                if (record.unsubscribe(listener[0], true)){
                    Control.instance().requestAdditiveMktData(record);
                }
                mdRequestHourglassState.clearState();
            }
        };
        mdRequestHourglassState.mdRequested(timeoutRunnable);
        handler.postDelayed(timeoutRunnable, 2000);
        
        // The listener holds the activity weakly, so a pending subscription does not keep a closed
        // activity in memory.
        WeakReference<FragmentActivity> activityWeakReference = new WeakReference (activity);

        listener[0] = new RecordListener((r) -> {
            FragmentActivity receivedActivity = activityWeakReference.get();   
            
            // With no activity left the listener only logs and stays subscribed; the timeout then
            // unsubscribes it and clears the state.
            if (receivedActivity == null) { 
                S.err(m_impactMode ? "Activity is null during getting impact trade eligible attribute, cannot open Contract details or not supported dialog." : "Activity is null during getting sectype.");
            } else if( record.expired() ) {
                r.unsubscribe(listener[0], true);
                mdRequestHourglassState.clearState();
                showExpireMessage( receivedActivity );
            } else if (m_impactMode) {
                final Boolean canTrade = r.impactTradeEligible();
                final boolean isEventTrading = r.isEventTrading();
                // Event trading is checked first, so such contracts get their own dialog even when
                // eligibility is not yet known.
                if (isEventTrading) {
                    handler.removeCallbacks(timeoutRunnable);
                    SharedFactory.getEventTradingBottomSheetHelper().showDialog(receivedActivity, record);
                    r.unsubscribe(listener[0], true);
                    mdRequestHourglassState.clearState();
                } else if (canTrade != null && mandatoryDataPresent(record, record.secType())) {
                    handler.removeCallbacks(timeoutRunnable);
                    if (canTrade) {
                        if( runnable == null) {
                            // Uses the conidEx and type from the updated record rather than the
                            // caller's original symbol.
                            startContractDetailsActivity( receivedActivity, r.conidExch(), r.secType(), createNewTask, isTransparent );
                        } else {
                            runnable.run();
                        }
                    } else {
                        SharedFactory.getUnsupportedBottomSheetHelper().showDialog( receivedActivity,  r );
                    }
                    r.unsubscribe(listener[0], true);
                    mdRequestHourglassState.clearState();
                }
            } else {
                // Each completed branch cancels the timeout first, then unsubscribes and clears
                // the state, so the hourglass ends exactly once per success.
                if (mandatoryDataPresent(r, r.secType())) {
                    handler.removeCallbacks(timeoutRunnable);
                    if( runnable == null ) {
                        startContractDetailsActivity( receivedActivity, r.conidExch(), r.secType(), createNewTask, isTransparent );
                    } else {
                        runnable.run();
                    }
                    r.unsubscribe(listener[0], true);
                    mdRequestHourglassState.clearState();
                }
            }
        }, m_flags);

        // Set before subscribing so the data gathered here stays on the record after this listener
        // unsubscribes.
        record.keepDataOnUnsubscribe(true);
        if (record.subscribe(listener[0], true)){
            Control.instance().requestAdditiveMktData(record);
        }
    }
    
    /**
     * Wraps the symbol in a ConidEx and passes it with the type as a parcelable extra under the
     * key the contract details activity reads.
     */
    public final Intent createStartIntent(Context context, String symbol, String secType) {
        Intent intent = new Intent(context, SharedFactory.getClassProvider().getContractDetailsActivity());
        ContractSelectedParcelable contractData = new ContractSelectedParcelable(new QuotePersistentItem.Builder(new ConidEx(symbol))
                .secType(secType)
                .build());
        intent.putExtra("com.lannelor.contractdetails.data", contractData);
        return intent;
    }
    
    public final void startContractDetailsActivity(Context context, String symbol, String secType, boolean createNewTask, boolean isTransparent) {
        Intent intent =  createStartIntent( context, symbol, secType);
        // CLEAR_TOP is added only when a new task is requested; the transparent extra is likewise
        // only added when asked for.
        if( createNewTask) {
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        }
        if (isTransparent) {
            intent.putExtra("com.lannelor.activity.transparent", true);
        }
        // Starting the activity is moved onto the UI thread when the caller is on another thread.
        BaseUIUtil.invokeInUiThreadIfNeeded(() -> context.startActivity(intent));
    }
    
    public static Record getRecord(String symbol) {
        // Since useNonbackoutPositionContext() always returns true, records are always looked up
        // with the "0" context.
        return Control.instance().getRecord(new ConidEx(symbol), useNonbackoutPositionContext() ? "0" : null);
    }
    
    public static boolean useNonbackoutPositionContext() {
        return true;
    }
    
    public static boolean mandatoryDataPresent(Record record, String secType) {
        // Both a known security type and a non-null underlying are required; a record with only a
        // symbol does not count.
        return !SecType.isUnknown(secType) && BaseUtils.isNotNull(record.underlying());
    }
    
    public static void showExpireMessage(Activity activity) {
        BaseUIUtil.invokeInUiThreadIfNeeded(() -> {
            // Activities that can show a snackbar get the title and message; any other activity
            // gets a long toast with the title only.
            if (activity instanceof IToastShower) {
                ((IToastShower) activity).showSnackBar(L.getString(R.string.CONTRACT_IS_EXPIRED_TITLE), L.getString(R.string.CONTRACT_IS_EXPIRED_MESSAGE), null);
            } else {
                Toast.makeText(activity, L.getString(R.string.CONTRACT_IS_EXPIRED_TITLE), Toast.LENGTH_LONG).show();
            }
        });
    }

    public static FlagsHolder mandatoryDataFlags(){
        // These three fields are requested in both modes; each mode then adds its own eligibility
        // or section fields.
        final FlagsHolder flags = new FlagsHolder(MktDataField.SYMBOL, MktDataField.SEC_TYPE, MktDataField.RESTRICT_CHART);
        if (m_impactMode) {
            flags.add(MktDataField.IMPACT_TRADE_ELIGIBLE)
            .addAll(SharedFactory.getUnsupportedBottomSheetHelper().requiredMktData())
            .addAll(SharedFactory.getEventTradingBottomSheetHelper().requiredMktData())
            ;
            // Section set 4 is added only when the matching feature check allows it, and that
            // check differs between the two modes.
            if( AllowedFeatures.allowImpactCDMonolithWebapp()) {                    
                flags.add( MktDataField.CONTRACT_DETAILS_SECTIONS_4 );
            }
        } else {
            flags.add(MktDataField.REUTERS2_CD_SECTIONS);
            if( Control.instance().allowedFeatures().contractDetails4Allowed() ) {                    
                flags.add( MktDataField.CONTRACT_DETAILS_SECTIONS_4 );
            }
        }
        return flags;
    }
}
