/*
 * Shows one tab of the contract-details screen as a vertical stack of section fragments, one per
 * section descriptor of the tab named by the "tab_key" argument. Sections are added in
 * updateFromRecordUi on the first record update, and again whenever the record's allowed section
 * names change. On each such pass, every allowed section without an attached fragment gets a new
 * one. Dialog creation and preparation, back presses and account changes are forwarded to the
 * child fragments. A local broadcast carrying the bottom sheet height sets the bottom margin of
 * the sections container.
 */
package com.lannelor.activity.contractdetails4;

import account.Account;
import account.IAccountListener;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.lannelor.activity.base.IBaseFragment;
import com.lannelor.activity.contractdetails.ContractDetailsData;
import com.lannelor.activity.contractdetails4.config.ContractDetails4SectionDescriptor;
import com.lannelor.activity.contractdetails4.config.ContractDetails4TabDescriptor;
import com.lannelor.activity.contractdetails4.section.ContractDetails4SectionFragLogic;
import com.lannelor.activity.contractdetails4.section.ContractDetails4SectionSubscription;
import com.lannelor.handydsa.R;
import com.lannelor.shared.activity.base.BaseSubscription;
import com.lannelor.shared.i18n.L;
import com.lannelor.shared.util.ContractDetailsUtils;
import com.lannelor.util.UIUtil;
import com.connection.util.BaseUtils;

import control.MktDataChangesSet;
import control.Record;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.json.JSONException;

import utils.PairData;

/**
 * Responsible to display all sections. Each section is a separate Fragment.
 */
public class ContractDetails4TabFragment extends ContractDetails4BaseFragment<ContractDetails4SectionSubscription>
        implements IAccountListener {

    @Nullable
    private ContractDetails4TabDescriptor m_tabDescriptor;

    /**
     * Section descriptors for this tab, computed once in onCreateGuarded from the contract data;
     * null before that, which collectSectionFragments and updateFromRecordUi check for.
     */
    private List<ContractDetails4SectionDescriptor> m_sections;
    /**
     * Last seen web section names; paired with m_sectionUpdated so updateFromRecordUi only runs a
     * pass on the first call or when the names change.
     */
    private String m_allowedSections;
    private boolean m_sectionUpdated;

    public ContractDetails4TabFragment() {
    }

    @Override
    public void onAttach(@NonNull Context context) {
        // requireArguments throws if the fragment was created without arguments, and the
        // descriptor is assigned before super.onAttach runs.
        Bundle args = requireArguments();

        m_tabDescriptor = ContractDetails4TabDescriptor.valueOf(args.getString("tab_key"));
        super.onAttach(context);
    }

    @Override
    public void onCreateGuarded(Bundle savedInstanceState) {
        super.onCreateGuarded(savedInstanceState);

        // Relies on m_tabDescriptor from onAttach. Clearing m_sectionUpdated makes the next record
        // update add section fragments even if the names equal the stored value.
        m_sections = m_tabDescriptor.getSections(fragmentLogic().cdData());
        m_sectionUpdated = false;
        Context context = getContext();
        // Registration happens only when a context exists; onDestroy unregisters under the same
        // check.
        if (context != null) {
            LocalBroadcastManager.getInstance(context)
                    .registerReceiver(m_bottomSheetBroadCastReceiver, new IntentFilter("bottomSheetHeightChanged"));
        }
    }

    @Override
    public void onViewCreatedGuarded(View view, Bundle savedInstanceState) throws JSONException {
        super.onViewCreatedGuarded(view, savedInstanceState);
        // Applies the height from bottomSheetHeight() as soon as the view exists instead of
        // waiting for the next broadcast.
        updateBottomMargin(bottomSheetHeight());
    }

    @Override
    public View onCreateViewGuarded(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(getLayout(), container, false);
        // Subclasses returning false skip this; SHOW_DIVIDER_MIDDLE draws dividers only between
        // sections, not before the first or after the last.
        if (showDividers()) {
            final LinearLayout viewParent = view.findViewById(R.id.sections_container);
            final Drawable drawable = AppCompatResources.getDrawable(view.getContext(), R.drawable.contract_details_4_sections_divider);
            viewParent.setDividerDrawable(drawable);
            viewParent.setDividerPadding(L.getDimensionPixels(R.dimen.contract_details_4_divider_padding));
            viewParent.setShowDividers(LinearLayout.SHOW_DIVIDER_MIDDLE);
        }
        return view;
    }

    @Override
    public void onDestroyViewGuarded() {
        // Drops the cached container so updateBottomMargin looks up the new view rather than the
        // destroyed one.
        m_allSectionsContainer = null;
        super.onDestroyViewGuarded();
    }

    @Override
    public void onDestroy() {
        Context context = getContext();
        if(context != null) {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(m_bottomSheetBroadCastReceiver);
        }
        super.onDestroy();
    }

    @Override
    public BaseSubscription.SubscriptionKey createSubscriptionKeyImpl(String prifix, BaseSubscription.SubscriptionKey parentSub, int type) {
        // Appends the tab code to the prefix so each tab gets its own key; a prefix p and code c
        // give p_c.
        return super.createSubscriptionKeyImpl(prifix + "_" + m_tabDescriptor.code(), parentSub, type);
    }

    @Override
    public boolean onBackPressed() {
        // Only visible children get the back press; the first that consumes it ends the loop, and
        // false leaves it to the caller.
        Predicate<Fragment> canCallBackPressedOnFragment = fragment -> fragment.isVisible();
        List<IContractDetailsFragment4> childFragmentsList = IContractDetailsFragment4.childFragmentsList(getChildFragmentManager(), canCallBackPressedOnFragment);
        for (IContractDetailsFragment4 childFragment : childFragmentsList) {
            if (childFragment.onBackPressed()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public ContractDetails4SectionSubscription createSubscriptionImpl(
            BaseSubscription.SubscriptionKey key, ContractDetails4SectionFragLogic fragLogic, ContractDetailsData cdData, Object... a_data) {
        // Extra data is ignored; the subscription is always built for the TAB_CONTAINER section
        // descriptor.
        return new ContractDetails4SectionSubscription(key, fragLogic, cdData, ContractDetails4SectionDescriptor.TAB_CONTAINER);
    }

    @Override
    public Dialog onCreateDialog(int a_id, Bundle a_args, Activity a_activity) {
        // The first section fragment returning a non-null dialog wins; the tab's own handling runs
        // only when none does.
        for (IBaseFragment child : collectSectionFragments()) {
            Dialog dialog = child.onCreateDialog(a_id, a_args, a_activity);
            if(dialog != null) {
                return dialog;
            }
        }

        return super.onCreateDialog(a_id, a_args, a_activity);
    }

    @Override
    public boolean onPrepareDialog(int a_id, Dialog a_dialog, Bundle a_args) {
        for (IBaseFragment child : collectSectionFragments()) {
            if(child.onPrepareDialog(a_id, a_dialog, a_args)) {
                return true;
            }
        }
        return super.onPrepareDialog(a_id, a_dialog, a_args);
    }

    /**
     * Looks up each section's fragment by tag. Sections with no attached fragment, or whose
     * fragment is not an IBaseFragment, are dropped, so the list keeps section order but may be
     * shorter.
     */
    @NonNull
    private List<IBaseFragment> collectSectionFragments() {
        List<IBaseFragment> childrenFragments = new ArrayList<>();
        FragmentManager fragmentManager = getChildFragmentManager();

        if(m_sections == null) {
            return childrenFragments;
        }

        childrenFragments = m_sections.stream().map(ContractDetails4SectionDescriptor::fragmentTag)
                .map(tag -> fragmentManager.findFragmentByTag(tag))
                .filter(fragment -> fragment instanceof IBaseFragment)
                .map(fragment -> (IBaseFragment) fragment)
                .collect(Collectors.toList());

        return childrenFragments;
    }

    @Override
    public void updateFromRecordUi(Record record, MktDataChangesSet dataChangeSet) {
        String allowedSections = record.webSectionNamesAsString();

        // The names are read first, but a destroyed fragment returns without changing any state.
        if (isDestroyed()) {
            return;
        }

        // Example: a first call with names "a,b" adds every allowed section, and a repeat with
        // "a,b" does nothing. A call with "a,c" runs again, adding only allowed sections whose tag
        // is not yet present. Sections that stop being allowed are not removed here.
        if (!m_sectionUpdated || !BaseUtils.equals(allowedSections, m_allowedSections)) {
            m_sectionUpdated = true;
            m_allowedSections = allowedSections;

            FragmentManager fragmentManager = getChildFragmentManager();

            FragmentTransaction transaction = fragmentManager.beginTransaction();
            if (m_sections != null && m_tabDescriptor != null) {
                m_sections.stream().filter(section -> section.sectionAllowed(record, m_tabDescriptor))
                        .forEach(section -> {
                            String preparedFragmentKey = section.fragmentTag();
                            Fragment fragment = fragmentManager.findFragmentByTag(preparedFragmentKey);
                            if (fragment == null) {
                                // only sections that are not yet attached get a new fragment
                                fragment = section.createFragment();
                                // Counter and carousel index come from this tab's own arguments,
                                // defaulting to Integer.MAX_VALUE when absent; every section is
                                // placed at the MAIN position.
                                Bundle fragmentArgs = ContractDetails4SectionDescriptor.prepareFragmentBundle(section, record, fragmentLogic().cdData(),
                                        ContractDetails4SectionDescriptor.SectionPosition.MAIN,
                                        requireArguments().getInt("com.lannelor.intent.counter", Integer.MAX_VALUE),
                                        requireArguments().getInt("com.lannelor.activity.contractdetails4.carousel_idx", Integer.MAX_VALUE));
                                fragment.setArguments(fragmentArgs);
                                transaction.add(R.id.sections_container, fragment, preparedFragmentKey);
                            }
                        });
            }

            // commitNow applies the adds synchronously, so the new fragments can be found by tag
            // right after; an empty transaction is skipped.
            if (!transaction.isEmpty()) {
                transaction.commitNow();
            }
        }
    }

    @Override
    public void accountSelected(Account account) {
        // Account changes go to all child fragments through the utility, not only the section
        // fragments.
        UIUtil.propagateAccountChangeToChildFragments(getChildFragmentManager(), account);
    }

    private ViewGroup m_allSectionsContainer;
    /**
     * A missing intent or missing extras give a null height; extras without heightValue give 0,
     * the Bundle.getInt default.
     */
    private final BroadcastReceiver m_bottomSheetBroadCastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Integer bottomSheetHeightInPx = null;
            if (intent != null) {
                Bundle extras = intent.getExtras();
                if (extras != null) {
                    bottomSheetHeightInPx = extras.getInt("heightValue");
                }
            }
            updateBottomMargin(bottomSheetHeightInPx);
        }
    };

    /**
     * Caches the container from the first successful lookup by allSectionsContainerId, which
     * subclasses may override. Only the second PairData carries a value, the height, and relayout
     * is requested only when updateMargins reports a change.
     */
    private void updateBottomMargin(Integer heightValue) {
        if (m_allSectionsContainer == null) {
            View allSectionsView = findViewById(allSectionsContainerId());
            if (allSectionsView instanceof ViewGroup) {
                m_allSectionsContainer = (ViewGroup) allSectionsView;
            }
        }
        if (m_allSectionsContainer != null) {
            if (ContractDetailsUtils.updateMargins(m_allSectionsContainer, new PairData<>(null, null), new PairData<>(null, heightValue))) {
                m_allSectionsContainer.requestLayout();
            }
        }
    }

    /**
     * Overridden by subclasses whose layouts put the margin on a different view.
     */
    public int allSectionsContainerId() {
        return R.id.sections_container;
    }

    public int getLayout() {
        return R.layout.contract_details_4_tab;
    }

    @Override
    public String loggerName() {
        return "ContractDetails4TabFragment";
    }

    /**
     * Read by onCreateViewGuarded to decide whether to install the dividers.
     */
    public boolean showDividers() {
        return true;
    }
}
