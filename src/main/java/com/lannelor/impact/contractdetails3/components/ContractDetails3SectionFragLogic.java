/*
 * Lazily reads a serialized section descriptor from the argument bundle under a fixed key, caches
 * it, and exposes its section name, giving null when the bundle or descriptor is absent.
 */
package com.lannelor.impact.contractdetails3.components;

import android.os.Bundle;

import com.lannelor.impact.contractdetails3.config.ContractDetails3SectionData;

public final class ContractDetails3SectionFragLogic {
    public final Bundle arguments;
    public ContractDetails3SectionData sectionData;

    public ContractDetails3SectionFragLogic(Bundle args) {
        arguments = args;
    }

    public final ContractDetails3SectionData sectionData() {
        // A null lookup is not cached, so each later call reads the bundle again.
        return (sectionData != null)
                ? sectionData
                : (sectionData = arguments != null
                ? (ContractDetails3SectionData) arguments.getSerializable("impact.contractdetails.sectionDescriptor")
                : null);
    }

    public final String sectionName() {
        var sectionData = sectionData();
        return sectionData != null ? sectionData.sectionName() : null;
    }
}
