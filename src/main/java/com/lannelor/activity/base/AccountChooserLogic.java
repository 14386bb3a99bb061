/*
 * Wires an account chooser widget into a fragment's view and keeps it matched to the account held
 * by Control. initAccountChooser must run first: it finds the holder view, builds the selection
 * listener, creates the chooser when the allocation holder allows one, and creates the
 * pending-account adapter. When on-demand accounts are allowed, it also subscribes to allocation
 * updates that rebuild the chooser on the UI thread. Picking an item forwards the account to the
 * pending-account adapter and refreshes the fragment watermark, while onResume, onPause and
 * onDestroy forward lifecycle calls to whichever helpers exist.
 */
package com.lannelor.activity.base;

import account.Account;
import account.AllocationDataGlobalModelsProfileListener;
import account.AllocationDataHolder;

import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;

import com.lannelor.shared.R;
import com.lannelor.shared.account.ExpandableAllocationDisplayMode;
import com.lannelor.shared.activity.account.PendingAccountAdapter;
import com.lannelor.shared.app.BaseTwsPlatform;
import com.lannelor.shared.ui.component.AccountChoicerView;
import com.lannelor.shared.ui.component.AccountChooserAdapter;
import com.lannelor.shared.util.BaseUIUtil;

import control.Control;

import java.util.Collections;
import java.util.List;

public class AccountChooserLogic {

    /**
     * Stays null until createOrUpdateAccountChooserAdapterIfNeeded passes the showAccountChooser
     * check; after that the same adapter is reused by every later call.
     */
    @Nullable
    public AccountChooserAdapter m_accountAdapter;

    @Nullable
    public LinearLayout m_accountHolder;

    public SharedBaseFragment m_fragment;

    public PendingAccountAdapter m_pendingAccountAdapter;

    /**
     * Null when on-demand accounts are not allowed; otherwise holds the subscription that
     * onDestroy unsubscribes.
     */
    @Nullable
    public AllocationDataGlobalModelsProfileListener m_allocationListenerSubscriber;

    @NonNull
    public AdapterView.OnItemSelectedListener m_accountChooserListener;

    /**
     * Fixed at construction and reapplied to the chooser each time it is configured.
     */
    public final boolean m_respectPrivacyMode;

    public AccountChooserLogic(SharedBaseFragment fragment,boolean respectPrivacyMode ) {
        m_fragment = fragment;
        m_respectPrivacyMode=respectPrivacyMode;

    }

    public void initAccountChooser(View root) {
        m_accountHolder=root.findViewById(R.id.view_acc_holder);
        m_accountChooserListener=new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView parent, View view, int position, long id) {
                // Items may be Account objects or other values; other values are looked up by
                // their string form, and a failed lookup skips the pending adapter but still
                // refreshes the watermark.
                Object o=m_accountAdapter.accountChooser().getItemAtPosition(position);
                Account account=null;
                if(o instanceof Account)
                    account= (Account) o;
                else {
                   account= AllocationDataHolder.findAccountByName(o.toString());
                }
                if(account!=null)
                    m_pendingAccountAdapter.notifyAccountChanged(account);
                m_fragment.setWatermark();
            }

            @Override
            public void onNothingSelected(AdapterView parent) {

            }
        };
        createOrUpdateAccountChooserAdapterIfNeeded();
        m_pendingAccountAdapter=new PendingAccountAdapter(root,null);
        // The chooser only needs rebuilding when all allocations arrive if on-demand accounts are
        // on; the rebuild is posted to the UI thread because it touches views.
        if(Control.instance().allowedFeatures().allowAccountOnDemand()) {
            (m_allocationListenerSubscriber= new AllocationDataGlobalModelsProfileListener("AccountChooserLogic") {
                @Override
                public void notifyAllAllocationsReceived() {
                    BaseTwsPlatform.invokeInUIThread(()-> createOrUpdateAccountChooserAdapterIfNeeded());
                }
            }).subscribe();
        }else
            m_allocationListenerSubscriber=null;

    }

    public void createOrUpdateAccountChooserAdapterIfNeeded() {
        // The same empty list is passed to the visibility check and later as the allowed
        // allocation ids.
        List allocationIds= Collections.emptyList();
        // Returning here leaves an existing chooser as it was last configured, and creates none if
        // this is the first call.
        if(!Control.instance().allocatDataHolder().showAccountChooser(ExpandableAllocationDisplayMode.PRIMARY_CHOOSER,allocationIds))
            return ;
        // The adapter is built and added to the holder only once; later calls reconfigure the same
        // chooser.
        if(m_accountAdapter==null){
            FragmentActivity context=m_fragment.getActivity();
            m_accountAdapter=AccountChooserAdapter.createCustomAccountChooserAdapter(context,
                    m_fragment.accountSelectorLayout(),
                    false,
                    true,
                    BaseUIUtil.getColorFromTheme( context, R.attr.secondary_text ), true);
            m_accountAdapter.addIntoContainer (m_accountHolder);
        }
        AccountChoicerView acChooser =m_accountAdapter.accountChooser ();
        acChooser.showAllocations (130L);
        acChooser.changeAccount (true);
        acChooser.respectPrivacyMode(m_respectPrivacyMode);
        // A selection is forced only when more than one account exists; for example, with three
        // accounts and no current account, or a current one whose isAccount is false,
        // Account.SELECT is shown.
        int accCount=AllocationDataHolder.generateAccountList(130L).size();
        if ( accCount>1 ) {
            Account cur=Control.instance ().account ();
            if ( cur==null || !cur.isAccount())
                cur=Account.SELECT;
            acChooser.selectedAccount (cur);
        }
        acChooser.allocationDisplayMode(ExpandableAllocationDisplayMode.PRIMARY_CHOOSER_FOR_ORDER_PLACE_CONTEXT);
        acChooser.allowedAllocIds(allocationIds);

        acChooser.setOnItemSelectedListener (m_accountChooserListener);
        updateAdapterRestoreSelectedAccount();
    }

    /**
     * Rebuilds the chooser's items and reselects the account held by Control. The listener is
     * detached around the reset to position 0 and reattached before the search, so a match found
     * by the loop is selected with the listener in place. If no item equals the current account,
     * position 0 stays selected. With no current account, only the adapter refresh and
     * updateAdapterSelection run.
     */
    public final void updateAdapterRestoreSelectedAccount() {
        AccountChoicerView acChooser = m_accountAdapter.accountChooser();
        Account prevSelectedAccount = Control.instance().account();
        acChooser.updateAdapter();
        if (prevSelectedAccount != null) {
            acChooser.setOnItemSelectedListener(null);
            acChooser.setSelected(false);
            acChooser.setSelection(0, false);
            acChooser.setOnItemSelectedListener(m_accountChooserListener);
            int adapterCount = acChooser.getCount();
            for (int i = 0; i < adapterCount; i++) {
                Object itemAtPosition = acChooser.getItemAtPosition(i);
                boolean accountEquals = itemAtPosition.equals(prevSelectedAccount);
                if (accountEquals) {
                    acChooser.setSelection(i);
                    break;
                }

            }
        }
        acChooser.updateAdapterSelection();
    }




    public void onResume() {
        if(m_accountAdapter!=null)
            m_accountAdapter.onResume();
    }

    public void onPause() {
        if(m_accountAdapter!=null)
            m_accountAdapter.onPause();
    }

    /**
     * Both helpers may be absent: the pending adapter before initAccountChooser, and the
     * subscriber when on-demand accounts are off.
     */
    public void onDestroy() {
        if(m_pendingAccountAdapter!=null)
            m_pendingAccountAdapter.destroy();
        if(m_allocationListenerSubscriber!=null)
            m_allocationListenerSubscriber.unSubscribe();
    }
}
