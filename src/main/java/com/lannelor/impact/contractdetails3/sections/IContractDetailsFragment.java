/*
 * Defines the contract every contract-details section fragment follows. Most members are default
 * no-ops, or return null or true, so a section overrides only what it uses. sectionName,
 * setContainer, getSubscription and sectionData must be supplied. Two static helpers apply section
 * margins and optionally build a wrapper view with a bottom divider.
 */
package com.lannelor.impact.contractdetails3.sections;

import account.Account;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;

import com.lannelor.handydsa.R;
import com.lannelor.impact.contractdetails3.IContractDetailsFragmentsContainer;
import com.lannelor.impact.contractdetails3.config.ContractDetails3SectionData;
import com.lannelor.shared.activity.base.BaseSubscription;
import com.lannelor.shared.util.BaseUIUtil;
import com.lannelor.shared.util.ContractDetailsUtils;

import control.Record;

import mktdata.FlagsHolder;

import utils.PairData;

public interface IContractDetailsFragment {

    /**
     * Returns null by default, so callers must handle sections that expose no record.
     */
    default Record record() {
        return null;
    }

    /**
     * UI record update
     */
    default void updateUiFromRecord(@NonNull Record record) {
    }

    default void updateFromUnderlyingRecordUi(@NonNull Record underlyingRecord) {
    }

    default void onAccountChanged(@NonNull Account account) {
    }

    /**
     * Returns null by default. The underlying section overrides the next method with its own
     * holder.
     */
    default FlagsHolder mktDataFlags() {
        return null;
    }

    default FlagsHolder underlyingMktDataFlags() {
        return null;
    }

    default void sendMessageToWebApp(String message) {
    }

    /**
     * Section title
     */
    String sectionName();

    void setContainer(IContractDetailsFragmentsContainer container);

    BaseSubscription getSubscription();

    ContractDetails3SectionData sectionData();

    /**
     * Visible by default; a section overrides this to opt out.
     */
    default boolean canBeVisible() {
        return true;
    }

    /**
     * Does nothing when data is null. Otherwise it applies the side margins and a pair of the top
     * margin and -1.
     */
    static void updateMargins(@NonNull View root, ContractDetails3SectionData data) {
        if (data == null) {
            return;
        }

        ContractDetailsUtils.updateMargins(root, data.sideMargins(), new PairData(data.topMargin(), -1));
    }

    /**
     * Returns null when sectionData is null or no bottom separator is needed, so callers must
     * handle a null wrapper. The branch runs only when needBottomSeparator is true, so the divider
     * is always made visible here.
     */
    static ViewGroup createSectionWrapperViewIfNeeded(
            ContractDetails3SectionData sectionData,
            @NonNull LayoutInflater inflater,
            ViewGroup container) {
        if (sectionData == null) {
            return null;
        }

        ViewGroup sectionWrapper = null;

        if (sectionData.needBottomSeparator()) {
            sectionWrapper = (ViewGroup) inflater.inflate(
                    R.layout.contract_details_3_section_wrapper,
                    container,
                    false
            );

            View bottomDivider = sectionWrapper.findViewById(R.id.bottom_divider);
            BaseUIUtil.visibleOrGone(bottomDivider, sectionData.needBottomSeparator());
        }

        return sectionWrapper;
    }
}
