package com.lannelor.impact.promo;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;
import lombok.Getter;

public enum ImpactPromoWebAppType {
    OPTIONS_REQUEST("promo/requestOptions"),
    OPTIONS_PENDING("promo/pendingOptions");

    /**
     * Built once, so getEntries returns the same list on every call instead of copying the array
     * that values() returns.
     */
    private static final EnumEntries<ImpactPromoWebAppType> ENTRIES = EnumEntriesKt.enumEntries(values());

    @Getter private final String urlPath;

    ImpactPromoWebAppType(String urlPath) {
        this.urlPath = urlPath;
    }

    // Written out (not left to Lombok) so that Kotlin callers, compiled first, see it.
    public String getUrlPath() {
        return urlPath;
    }

    public static EnumEntries<ImpactPromoWebAppType> getEntries() {
        return ENTRIES;
    }
}
