/*
 * Catalogs the sections the contract-details screen can show; each enum constant overrides the
 * defaults declared after the constants for ordering, allowed security types and applications,
 * positions, fragment class, layout, margins, header and separator. descriptors() filters the
 * constants for one application, security type and position, then sorts them by orderIndex. It
 * maps each code name to a CdSectionWrapperId and turns each wrapper into a
 * ContractDetails3SectionData, dropping any step that yields null. The section data calls
 * resolveByCodeName to find its constant again, and prepareFragmentBundle and fragmentTagName give
 * each section's fragment its arguments and tag.
 */
package com.lannelor.impact.contractdetails3.config;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.lannelor.activity.base.SharedBaseFragment;
import com.lannelor.activity.contractdetails.ContractDetailsData;
import com.lannelor.handydsa.R;
import com.lannelor.impact.contractdetails3.sections.ContractDetails3ChartDisclamerFragment;
import com.lannelor.impact.contractdetails3.sections.ContractDetails3ClarificationFragment;
import com.lannelor.impact.contractdetails3.sections.ContractDetails3OrdersFragment;
import com.lannelor.impact.contractdetails3.sections.ContractDetails3PositionFragment;
import com.lannelor.impact.contractdetails3.sections.ContractDetailsGreeksFragment;
import com.lannelor.impact.contractdetails3.sections.ContractDetailsIndxMktDataFragment;
import com.lannelor.impact.contractdetails3.sections.ContractDetailsLegsFragment;
import com.lannelor.impact.contractdetails3.sections.ContractDetailsOptPerfDetailFragment;
import com.lannelor.impact.contractdetails3.sections.ContractDetailsOptionExerciseFragment;
import com.lannelor.impact.contractdetails3.sections.ContractDetailsUnderlyingFragment;
import com.lannelor.impact.contractdetails3.sections.MarketDataFragment;
import com.lannelor.impact.contractdetails3.sections.MarketOptDataFragment;
import com.lannelor.impact.contractdetails3.sections.web.ContractDetails3MonoWebappFragment;
import com.lannelor.impact.contractdetails3.sections.web.ContractDetailsCalendarFragment;
import com.lannelor.impact.contractdetails3.sections.web.ContractDetailsImpactWebappFragment;
import com.lannelor.impact.contractdetails3.sections.web.ContractDetailsNewsWebAppFragment;
import com.lannelor.impact.contractdetails3.sections.web.ContractDetailsWebappFragment;
import com.lannelor.impact.contractdetails3.sections.web.HotNewsWebAppFragment;
import com.lannelor.shared.activity.login.LanguageManager;
import com.lannelor.shared.i18n.L;
import com.lannelor.shared.persistent.CdSectionWrapperId;
import com.connection.util.BaseUtils;

import contract.SecType;

import control.AppType;
import control.Record;

import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Stream;

import utils.PairData;

public enum ContractDetails3SectionDescriptor {
    /**
     * Listed only for the IMPACT application; with the default security-type list it appears for
     * STK only, with no header and zero side margins.
     */
    IMPACT_LENS(CdSectionWrapperId.localIdForR2Section("impact")) {
        @Override
        public boolean showHeader() {
            return false;
        }

        @Override
        public PairData sideMargins() {
            return new PairData(0, 0);
        }

        @Override
        public List<AppType> allowedToApplications() {
            return Collections.singletonList(AppType.IMPACT);
        }

        @Override
        public int orderIndex(SecType secType, AppType appType) {
            return 40;
        }

        @Override
        public Class<? extends Fragment> fragmentClass(SecType secType) {
            return ContractDetailsImpactWebappFragment.class;
        }
    },
    /**
     * Ranked 100, the highest fixed order, yet still ahead of constants that keep the default
     * Integer.MAX_VALUE, such as GT_MONOLITH.
     */
    NEWS(CdSectionWrapperId.localIdForR2Section("news")) {
        @Override
        public PairData sideMargins() {
            return new PairData(0, 0);
        }

        @Override
        public boolean needBottomSeparator() {
            return false;
        }

        @Override
        public List<SecType> allowedToSecType() {
            return Arrays.asList(SecType.STK, SecType.FUND, SecType.CRYPTO, SecType.OPT, SecType.BAG);
        }

        @Override
        public int orderIndex(SecType secType, AppType appType) {
            return 100;
        }

        @Override
        public Class<? extends Fragment> fragmentClass(SecType secType) {
            return ContractDetailsNewsWebAppFragment.class;
        }
    },
    MARKET_DATA(CdSectionWrapperId.MKT_DATA.id()) {
        @Override
        public int orderIndex(SecType secType, AppType appType) {
            // Options move market data up. For OPT in MAIN under IMPACT the list reads GREEKS 40,
            // MARKET_DATA 45, PERFORMANCE_DETAILS 49, UNDERLYING 60, NEWS 100; other types use 60.
            return secType == SecType.OPT ? 45 : 60;
        }

        @Override
        public List<SecType> allowedToSecType() {
            return Arrays.asList(SecType.STK, SecType.FUND, SecType.OPT, SecType.IND);
        }

        @Override
        public Class<? extends Fragment> fragmentClass(SecType secType) {
            // IND gets the index market-data fragment, OPT the options one, and STK and FUND the
            // plain one.
            return secType == SecType.OPT ? MarketOptDataFragment.class : secType == SecType.IND ? ContractDetailsIndxMktDataFragment.class : MarketDataFragment.class;
        }
    },
    POSITION(CdSectionWrapperId.POSITION.id()) {
        @Override
        public String customTitle() {
            // Evaluated on each call, so the title follows the current language: English uses
            // IMPACT_YOUR_POSITION, other languages the plain POSITION string.
            return L.getString(LanguageManager.isEnglish() ? R.string.IMPACT_YOUR_POSITION : R.string.POSITION);
        }

        @Override
        public List<SecType> allowedToSecType() {
            return Arrays.asList(SecType.STK, SecType.FUND, SecType.CRYPTO, SecType.OPT, SecType.BAG);
        }

        @Override
        public int orderIndex(SecType secType, AppType appType) {
            return 20;
        }

        @Override
        public List<SectionPosition> sectionPositions() {
            // Bottom-sheet only, so it appears only when descriptors() is called with
            // BOTTOM_SHEET, where ORDERS follows it (20 then 30).
            return Collections.singletonList(SectionPosition.BOTTOM_SHEET);
        }

        @Override
        public Class<? extends Fragment> fragmentClass(SecType secType) {
            return ContractDetails3PositionFragment.class;
        }

        @Override
        public boolean needBottomSeparator() {
            return false;
        }
    },
    ORDERS(CdSectionWrapperId.ORDERS.id()) {
        @Override
        public int topMargin() {
            // The only constant with the larger impact_m top margin instead of the default
            // impact_s.
            return L.getDimensionPixels(R.dimen.impact_m);
        }

        @Override
        public List<SecType> allowedToSecType() {
            return Arrays.asList(SecType.STK, SecType.FUND, SecType.CRYPTO, SecType.OPT, SecType.BAG);
        }

        @Override
        public int orderIndex(SecType secType, AppType appType) {
            return 30;
        }

        @Override
        public List<SectionPosition> sectionPositions() {
            return Collections.singletonList(SectionPosition.BOTTOM_SHEET);
        }

        @Override
        public Class<? extends Fragment> fragmentClass(SecType secType) {
            return ContractDetails3OrdersFragment.class;
        }

        @Override
        public int layoutResId(SecType secType) {
            return R.layout.contract_details_3_orders;
        }

        @Override
        public boolean needBottomSeparator() {
            return false;
        }
    },
    OBJECTIVE(CdSectionWrapperId.localIdForR2Section("objective")) {
        @Override
        public PairData sideMargins() {
            return new PairData(0, 0);
        }

        @Override
        public List<SecType> allowedToSecType() {
            return Arrays.asList(SecType.STK, SecType.FUND, SecType.CRYPTO);
        }

        @Override
        public int orderIndex(SecType secType, AppType appType) {
            return 70;
        }
    },
    /**
     * Shares order 70 with OBJECTIVE; for FUND both pass the filters, and the stable sort keeps
     * OBJECTIVE first by declaration order.
     */
    OBJECTIVE_HSBC(CdSectionWrapperId.localIdForR2Section("objective_hsbc")) {
        @Override
        public PairData sideMargins() {
            return new PairData(0, 0);
        }

        @Override
        public List<SecType> allowedToSecType() {
            return Arrays.asList(SecType.FUND);
        }

        @Override
        public int orderIndex(SecType secType, AppType appType) {
            return 70;
        }
    },
    COMPANY_PROFILE(CdSectionWrapperId.localIdForR2Section("profile")) {
        @Override
        public int orderIndex(SecType secType, AppType appType) {
            return 80;
        }

        @Override
        public List<SecType> allowedToSecType() {
            return Arrays.asList(SecType.STK, SecType.FUND);
        }

        @Override
        public PairData sideMargins() {
            return new PairData(0, 0);
        }
    },
    /**
     * Ties with COMPANY_PROFILE at 80, but the two never share a security type, so no tie has to
     * be broken.
     */
    CRYPTO_DESC(CdSectionWrapperId.localIdForR2Section("crypto_desc")) {
        @Override
        public PairData sideMargins() {
            return new PairData(0, 0);
        }

        @Override
        public List<SecType> allowedToSecType() {
            return Collections.singletonList(SecType.CRYPTO);
        }

        @Override
        public int orderIndex(SecType secType, AppType appType) {
            return 80;
        }
    },
    ANALYST_RATINGS(CdSectionWrapperId.localIdForR2Section("analyst_ratings")) {
        @Override
        public List<SecType> allowedToSecType() {
            return Arrays.asList(SecType.STK, SecType.FUND, SecType.CRYPTO);
        }

        @Override
        public PairData sideMargins() {
            return new PairData(0, 0);
        }

        @Override
        public int orderIndex(SecType secType, AppType appType) {
            return 90;
        }
    },
    HOT_NEWS(CdSectionWrapperId.localIdForR2Section("hot_news")) {
        @Override
        public boolean showHeader() {
            return false;
        }

        @Override
        public PairData sideMargins() {
            return new PairData(0, 0);
        }

        @Override
        public List<SecType> allowedToSecType() {
            return Arrays.asList(SecType.STK, SecType.FUND, SecType.CRYPTO);
        }

        @Override
        public int orderIndex(SecType secType, AppType appType) {
            // The lowest positive order, so for STK, FUND and CRYPTO in MAIN hot news comes first
            // unless the HSBC chart disclaimer is present.
            return 10;
        }

        @Override
        public Class<? extends Fragment> fragmentClass(SecType secType) {
            return HotNewsWebAppFragment.class;
        }
    },
    CALENDAR(CdSectionWrapperId.localIdForR2Section("calendar")) {
        @Override
        public PairData sideMargins() {
            return new PairData(0, 0);
        }

        @Override
        public List<SecType> allowedToSecType() {
            return Arrays.asList(SecType.STK, SecType.FUND, SecType.CRYPTO);
        }

        @Override
        public int orderIndex(SecType secType, AppType appType) {
            return 50;
        }

        @Override
        public Class<? extends Fragment> fragmentClass(SecType secType) {
            return ContractDetailsCalendarFragment.class;
        }
    },
    PERFORMANCE_DETAILS(CdSectionWrapperId.PERFORMANCE_DETAILS.id()) {
        @Override
        public int orderIndex(SecType secType, AppType appType) {
            return 49;
        }

        @Override
        public List<SecType> allowedToSecType() {
            return Arrays.asList(SecType.OPT, SecType.BAG);
        }

        @Override
        public Class<? extends Fragment> fragmentClass(SecType secType) {
            return ContractDetailsOptPerfDetailFragment.class;
        }
    },
    LEGS(CdSectionWrapperId.LEG.id()) {
        @Override
        public int orderIndex(SecType secType, AppType appType) {
            return 48;
        }

        @Override
        public int layoutResId(SecType secType) {
            return R.layout.contract_details_3_legs;
        }

        @Override
        public List<SecType> allowedToSecType() {
            return Collections.singletonList(SecType.BAG);
        }

        @Override
        public Class<? extends Fragment> fragmentClass(SecType secType) {
            return ContractDetailsLegsFragment.class;
        }
    },
    UNDERLYING(CdSectionWrapperId.UNDERLYING.id()) {
        @Override
        public int orderIndex(SecType secType, AppType appType) {
            return 60;
        }

        @Override
        public int layoutResId(SecType secType) {
            return R.layout.contract_details_3_underlying;
        }

        @Override
        public List<SecType> allowedToSecType() {
            return Arrays.asList(SecType.OPT, SecType.BAG);
        }

        @Override
        public Class<? extends Fragment> fragmentClass(SecType secType) {
            return ContractDetailsUnderlyingFragment.class;
        }
    },
    GREEKS(CdSectionWrapperId.GREEKS.id()) {
        @Override
        public int orderIndex(SecType secType, AppType appType) {
            return 40;
        }

        @Override
        public int layoutResId(SecType secType) {
            return R.layout.contract_details_3_mkt_greeks;
        }

        @Override
        public List<SecType> allowedToSecType() {
            return Collections.singletonList(SecType.OPT);
        }

        @Override
        public Class<? extends Fragment> fragmentClass(SecType secType) {
            return ContractDetailsGreeksFragment.class;
        }
    },
    /**
     * Lives only in MAIN_TOP, whose container is R.id.sections_container_top, so its order 9 ranks
     * it only among that position's sections.
     */
    OPTION_EXERCISE(CdSectionWrapperId.OPTION_EXERCISE.id()) {
        @Override
        public int orderIndex(SecType secType, AppType appType) {
            return 9;
        }

        @Override
        public PairData sideMargins() {
            // Only the first of the two side margins is set; the second is zero.
            return new PairData(L.getDimensionPixels(R.dimen.impact_m), 0);
        }

        @Override
        public List<SectionPosition> sectionPositions() {
            return Collections.singletonList(SectionPosition.MAIN_TOP);
        }

        @Override
        public List<SecType> allowedToSecType() {
            return Collections.singletonList(SecType.OPT);
        }

        @Override
        public Class<? extends Fragment> fragmentClass(SecType secType) {
            return ContractDetailsOptionExerciseFragment.class;
        }

        @Override
        public int layoutResId(SecType secType) {
            return R.layout.contract_details_3_option_exercise;
        }
    },
    /**
     * Its code name is a plain string; the mapper in descriptors() still tries the
     * localIdForR2Section form first, then the plain id. It is listed for both MAIN and
     * BOTTOM_SHEET, and the different tag prefixes keep the two fragments apart.
     */
    CRYPTO_CLARIFICATION("crypto_clarification") {
        @Override
        public List<SecType> allowedToSecType() {
            return Collections.singletonList(SecType.CRYPTO);
        }

        @Override
        public int orderIndex(SecType secType, AppType appType) {
            // Stays pinned to CRYPTO_DESC: if that order became 85, this one would become 84.
            return CRYPTO_DESC.orderIndex(secType, appType) - 1; //direct followed by crypto descr
        }

        @Override
        public List<SectionPosition> sectionPositions() {
            return Arrays.asList(SectionPosition.MAIN, SectionPosition.BOTTOM_SHEET);
        }

        @Override
        public Class<? extends Fragment> fragmentClass(SecType secType) {
            return ContractDetails3ClarificationFragment.class;
        }

        @Override
        public int layoutResId(SecType secType) {
            return R.layout.contract_details_4_clarification_section;
        }
    },
    CHART_DISCLAIMER("chart_disclaimer") {
        @Override
        public List<AppType> allowedToApplications() {
            return Collections.singletonList(AppType.HSBC);
        }

        @Override
        public List<SecType> allowedToSecType() {
            return SecType.supportedSecTypes();
        }

        @Override
        public Class<? extends Fragment> fragmentClass(SecType secType) {
            return ContractDetails3ChartDisclamerFragment.class;
        }

        @Override
        public int layoutResId(SecType secType) {
            return R.layout.contract_details_3_chart_disclaimer;
        }

        @Override
        public boolean needBottomSeparator() {
            return false;
        }

        @Override
        public int orderIndex(SecType secType, AppType appType) {
            // Integer.MIN_VALUE puts it ahead of every other section; comparingInt compares with
            // Integer.compare, so the extreme value cannot overflow.
            return Integer.MIN_VALUE;
        }
    },
    /**
     * Keeps the default Integer.MAX_VALUE order, so among STK and FUND sections only
     * DEFAULT_WEB_SECTION, declared after it, can follow it.
     */
    GT_MONOLITH(CdSectionWrapperId.localIdForR2Section("gt")) {
        @Override
        public List<SecType> allowedToSecType() {
            return Arrays.asList(SecType.STK, SecType.FUND);
        }

        @Override
        public boolean showHeader() {
            return false;
        }

        @Override
        public Class<? extends Fragment> fragmentClass(SecType secType) {
            return ContractDetails3MonoWebappFragment.class;
        }
    },
    /**
     * Uses every default: STK only, all three applications, MAIN, the generic webapp fragment and
     * last place. It is also the fallback of resolveByCodeName, so wrappers whose id matches no
     * constant render with these settings.
     */
    DEFAULT_WEB_SECTION("DefaultCDSection");

    /**
     * Each position names the container for its section fragments and the prefix of their tags.
     * Only MAIN_TOP has its own container and only BOTTOM_SHEET its own prefix, so MAIN and
     * MAIN_TOP share "main_".
     */
    public enum SectionPosition {
        MAIN,
        MAIN_TOP {
            @Override
            public Integer specificContainerId() {
                return R.id.sections_container_top;
            }
        },
        BOTTOM_SHEET {
            @Override
            public String fragmentTagPrefix() {
                return "bsheet_";
            }
        };

        public Integer specificContainerId() {
            return R.id.sections_container;
        }

        public String fragmentTagPrefix() {
            return "main_";
        }
    }

    /**
     * Compared with wrapper ids by resolveByCodeName and looked up as a wrapper id by
     * descriptors(); if two constants shared a code name, resolveByCodeName would never return the
     * later one.
     */
    private final String m_codeName;

    ContractDetails3SectionDescriptor(String codeName) {
        m_codeName = codeName;
    }

    public int topMargin() {
        return L.getDimensionPixels(R.dimen.impact_s);
    }

    /**
     * Sections that keep this default appear for IMPACT, GLOBAL_TRADER and HSBC; IMPACT_LENS and
     * CHART_DISCLAIMER narrow it to one application.
     */
    public List<AppType> allowedToApplications() {
        return Arrays.asList(AppType.IMPACT, AppType.GLOBAL_TRADER, AppType.HSBC);
    }

    public boolean needBottomSeparator() {
        return true;
    }

    /**
     * Integer.MAX_VALUE sorts a section after every ranked one; equal values keep declaration
     * order because Stream.sorted is stable on the ordered stream from values().
     */
    public int orderIndex(SecType secType, AppType appType) {
        return Integer.MAX_VALUE;
    }

    /**
     * A constant that doesn't override this is shown for STK only.
     */
    public List<SecType> allowedToSecType() {
        return Collections.singletonList(SecType.STK);
    }

    public List<SectionPosition> sectionPositions() {
        return Collections.singletonList(SectionPosition.MAIN);
    }

    /**
     * Builds a new pair of impact_m pixel values on each call; many constants override it with (0,
     * 0).
     */
    public PairData sideMargins() {
        return new PairData(L.getDimensionPixels(R.dimen.impact_m), L.getDimensionPixels(R.dimen.impact_m));
    }

    /**
     * Returns a lazy stream that filters, looks up and builds nothing until a terminal operation
     * runs, and it can be consumed once. Example: IMPACT, OPT, BOTTOM_SHEET yields POSITION (20)
     * then ORDERS (30).
     */
    public static Stream<ContractDetails3SectionData> descriptors(AppType application, final Record record, final SecType secType, SectionPosition sectionPosition) {
        // orderIndex receives the same secType and application on every comparison, so a
        // constant's rank may depend on them, as MARKET_DATA's does.
        Comparator<ContractDetails3SectionDescriptor> cdSectionComparator = Comparator.comparingInt(descriptor -> descriptor.orderIndex(secType, application));

        // Tries the localIdForR2Section form of the code name first, then the code name itself; it
        // yields null when neither is known, and the nonNull filter drops it.
        Function<String, CdSectionWrapperId> secWrapperMapper = id -> {
            CdSectionWrapperId cdSectionWrapper = CdSectionWrapperId.byId(CdSectionWrapperId.localIdForR2Section(id));
            if (cdSectionWrapper == null) {
                cdSectionWrapper = CdSectionWrapperId.byId(id);
            }
            return cdSectionWrapper;
        };

        Stream<ContractDetails3SectionData> cd3Sections = Stream.of(values()).filter(descriptor -> descriptor.sectionPositions().contains(sectionPosition))
                .filter(descriptor -> descriptor.allowedToApplications().contains(application))
                .filter(descriptor -> descriptor.allowedToSecType().contains(secType))
                .sorted(cdSectionComparator)
                .map(ContractDetails3SectionDescriptor::codeName)
                .map(secWrapperMapper)
                .filter(Objects::nonNull)
                .map(secWrapper -> ContractDetails3SectionData.fromCdSectionWrapper(secWrapper, record, secType, sectionPosition))
                .filter(Objects::nonNull)
                ;

        return cd3Sections;
    }

    /**
     * Scans in declaration order and returns the first match; any code name that matches no
     * constant resolves to DEFAULT_WEB_SECTION rather than null.
     */
    public static ContractDetails3SectionDescriptor resolveByCodeName(String codeName) {
        for (ContractDetails3SectionDescriptor descriptor : values()) {
            if (BaseUtils.equals(descriptor.m_codeName, codeName)) {
                return descriptor;
            }
        }

        return DEFAULT_WEB_SECTION;
    }

    /**
     * The section's fragment reads these arguments by the same keys. The section data goes in
     * serialized under CONTRACT_DETAIL_SECTION_DESCR, and each call takes the next value of the
     * shared fragment counter.
     */
    public static Bundle prepareFragmentBundle(ContractDetails3SectionData sectionData, ContractDetailsData cddata) {
        Bundle args = new Bundle();

        Record record = cddata.record();
        args.putString("com.lannelor.activity.conidExchange", record.conidExch());
        args.putSerializable(CONTRACT_DETAIL_SECTION_DESCR, sectionData);
        args.putParcelable("com.lannelor.contractdetails.data", cddata.data());
        args.putInt("com.lannelor.intent.counter", SharedBaseFragment.getNextFragmentCounter());
        return args;
    }

    /**
     * Null means the wrapper caption becomes the title; POSITION is the only constant that
     * overrides this.
     */
    public String customTitle() {
        return null;
    }

    public final String codeName() {
        return m_codeName;
    }

    /**
     * Example: a section named x gets the tag "bsheet_x" in BOTTOM_SHEET and "main_x" in MAIN or
     * MAIN_TOP.
     */
    public static String fragmentTagName(SectionPosition sectionPosition, ContractDetails3SectionData sectionData) {
        return sectionPosition.fragmentTagPrefix() + sectionData.sectionName();
    }

    public Class<? extends Fragment> fragmentClass(SecType secType) {
        return ContractDetailsWebappFragment.class;
    }

    /**
     * Constants without a dedicated layout pass Integer.MIN_VALUE into the section data's
     * layoutResId.
     */
    public int layoutResId(SecType secType) {
        return Integer.MIN_VALUE;
    }

    public boolean showHeader() {
        return true;
    }

    /**
     * No constant overrides this, so every section data gets a null link title.
     */
    public String showMoreLinkTitle() {
        return null;
    }

    /**
     * Bundle key for the serialized ContractDetails3SectionData; readers of the bundle must use
     * the same string.
     */
    private static final String CONTRACT_DETAIL_SECTION_DESCR = "impact.contractdetails.sectionDescriptor";
}
