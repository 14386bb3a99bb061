/*
 * Maps each bond attribute shown on contract-detail and order-entry screens to a label resource,
 * an optional icon resource, the market-data flag to request for it, and a value() that extracts
 * its text from a Record. Each constant overrides value(), mostly by calling a Record getter or
 * passing a key path to parseBondData, and it may return null when data is absent. The static
 * lists group constants into screen sections in display order. createFlagsList turns such a list
 * into the flags to request, and the two section methods can filter their lists with a predicate
 * such as EXCLUDE_NEXT_OPTION.
 */
package com.lannelor.activity.contractdetails;

import com.lannelor.handydsa.R;
import com.lannelor.shared.i18n.L;
import com.connection.util.BaseUtils;

import control.Record;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import mktdata.FlagsHolder;
import mktdata.MktDataField;

public enum BondDataField {
    UNDERLYING(R.string.UNDERLYING) {
        @Override
        public String value(Record r) {
            return r.underlying();
        }
    },
    DESCRIPTION(R.string.DESCRIPTION) {
        @Override
        public String value(Record r) {
            // Passes the key path "fixed_data" then "bond_short_desc" to parseBondData; the other
            // constants with several keys read their values the same way.
            return r.parseBondData("fixed_data", "bond_short_desc");
        }
    },
    ISSUE_DATE(MktDataField.ISSUE_DATE, R.string.ISSUE_DATE) {
        @Override
        public String value(Record r) {
            return r.issueDate();
        }
    },
    LAST_TRADING_DATE(MktDataField.LAST_TRADING_DATE, R.string.LAST_TRADING_DATE) {
        @Override
        public String value(Record r) {
            return r.lastTradingDate();
        }
    },
    COUPON(R.string.COUPON) {
        @Override
        public String value(Record r) {
            return r.coupon();
        }
    },
    PAYMENT_FREQUENCY(R.string.PAYMENT_FREQUENCY) {
        @Override
        public String value(Record r) {
            return r.parseBondData("payment_frequency");
        }
    },
    /**
     * Builds "date type price" joined by single spaces, e.g. date D, type T and price P give "D T
     * P". Type and price go through BaseUtils.notNull, so a missing one does not break the append.
     * Returns null when BaseUtils.isNotNull rejects the date.
     */
    NEXT_OPTION(R.string.NEXT_OPTION) {
        @Override
        public String value(Record r) {
            StringBuilder sb = new StringBuilder();
            String dt = r.parseBondData("next_option_date");
            if (BaseUtils.isNotNull(dt)) {
                sb.append(dt)
                        .append(" ")
                        .append(BaseUtils.notNull(r.parseBondData("fixed_data", "next_option_type")))
                        .append(" ")
                        .append(BaseUtils.notNull(r.parseBondData("fixed_data", "next_option_price")));
                return sb.toString();
            }
            return null;
        }
    },
    /**
     * Yields "<called value> at <price>" from bond_is_called and next_option_price, or null when
     * BaseUtils.isNotNull rejects the called value; the " at " text is fixed English, not a
     * resource.
     */
    NEXT_OPTION_TYPE_CALLED(R.string.BOND_IS_CALLED) {
        @Override
        public String value(Record r) {
            String dt = r.parseBondData("bond_is_called");
            if (BaseUtils.isNotNull(dt)) {
                return dt + " at " + BaseUtils.notNull(r.parseBondData("fixed_data", "next_option_price"));
            }
            return null;
        }
    },
    FACE_VALUE(R.string.FACE_VALUE) {
        @Override
        public String value(Record r) {
            return r.parseBondData("face_value");
        }
    },
    SECURITY_TYPE(MktDataField.SEC_TYPE, R.string.SECURITY_TYPE) {
        @Override
        public String value(Record r) {
            return r.secType();
        }
    },
    /**
     * Shows the CUSIP when BaseUtils.isNotNull accepts it, otherwise falls back to the record's
     * ibcid.
     */
    CUSIP_IBCID(R.string.CUSIP_IBCID) {
        @Override
        public String value(Record r) {
            return BaseUtils.isNotNull(r.cusip()) ? r.cusip() : r.ibcid();
        }
    },
    ISIN(MktDataField.ISIN, R.string.ISIN) {
        @Override
        public String value(Record r) {
            return r.isin();
        }
    },
    AMOUNT_OUTSTANDING(R.string.AMOUNT_OUTSTANDING) {
        @Override
        public String value(Record r) {
            return r.parseBondData("amount_outstanding");
        }
    },
    CURRENCY(MktDataField.CURRENCY, R.string.CURRENCY) {
        @Override
        public String value(Record r) {
            return r.currency();
        }
    },
    RATINGS(R.string.RATINGS) {
        @Override
        public String value(Record r) {
            return r.parseBondData("fixed_data", "rating_data", "ratings");
        }
    },
    RATING_AGENCY(R.string.RATING_AGENCY) {
        @Override
        public String value(Record r) {
            return r.parseBondData("fixed_data", "rating_data", "rating_agency");
        }
    },
    BOND_TYPE(MktDataField.BOND_TYPE, R.string.BOND_TYPE) {
        @Override
        public String value(Record r) {
            return r.bondType();
        }
    },
    BOND_ISSUER_TYPE(R.string.BOND_ISSUER_TYPE) {
        @Override
        public String value(Record r) {
            return r.parseBondData("fixed_data", "issuer_type");
        }
    },
    ORGANIZATION_TYPE(MktDataField.ORGANIZATION_TYPE, R.string.ORGANIZATION_TYPE) {
        @Override
        public String value(Record r) {
            return r.orgType();
        }
    },
    DEBT_CLASS(MktDataField.DEBT_CLASS, R.string.DEBT_CLASS) {
        @Override
        public String value(Record r) {
            return r.debtClass();
        }
    },
    COUNTRY_OF_ISSUE(R.string.COUNTRY_OF_ISSUE) {
        @Override
        public String value(Record r) {
            return r.parseBondData("fixed_data", "bond_country_of_issue");
        }
    },
    PARENT_COUNTRY(R.string.PARENT_COUNTRY) {
        @Override
        public String value(Record r) {
            return r.parseBondData("fixed_data", "bond_parent_country");
        }
    },
    TAX_STATUS(R.string.TAX_STATUS) {
        @Override
        public String value(Record r) {
            return r.parseBondData("fixed_data", "bond_tax_status");
        }
    },
    SECTOR(R.string.SECTOR) {
        @Override
        public String value(Record r) {
            return r.sector();
        }
    },
    INDUSTRY(R.string.INDUSTRY) {
        @Override
        public String value(Record r) {
            return r.industry();
        }
    },
    CATEGORY(R.string.CATEGORY) {
        @Override
        public String value(Record r) {
            return r.category();
        }
    },
    STATE_CODE(MktDataField.STATE_CODE, R.string.STATE_CODE) {
        @Override
        public String value(Record r) {
            return r.stateCode();
        }
    },
    /**
     * Uses the three-argument constructor to attach an icon; CALLABLE, PUTTABLE, CONVERTIBLE and
     * DEFAULTED are the only constants with a nonzero image id.
     */
    CALLABLE(MktDataField.BOND_FIXED_DATA, R.string.CALLABLE, R.drawable.callable) {
        @Override
        public String value(Record r) {
            return r.parseBondData("fixed_data", "callable");
        }
    },
    PUTTABLE(MktDataField.BOND_FIXED_DATA, R.string.PUTTABLE, R.drawable.puttable) {
        @Override
        public String value(Record r) {
            return r.parseBondData("fixed_data", "puttable");
        }
    },
    /**
     * Returns the raw value when BaseUtils.isNull flags it, otherwise localizes it.
     * Boolean.parseBoolean is true only for "true" in any letter case, so "TRUE" gives YES while
     * "1" or "yes" gives NO.
     */
    EXCHANGE_LISTED(R.string.EXCHANGE_LISTED) {
        @Override
        public String value(Record r) {
            String v = r.parseBondData("fixed_data", "exchange_listed");
            if (BaseUtils.isNull(v)) {
                return v;
            }
            return L.getString(Boolean.parseBoolean(v) ? R.string.YES : R.string.NO);
        }
    },
    CONVERTIBLE(MktDataField.BOND_FIXED_DATA, R.string.CONVERTIBLE, R.drawable.convertible) {
        @Override
        public String value(Record r) {
            return r.parseBondData("fixed_data", "convertible");
        }
    },
    DEFAULTED(MktDataField.BOND_FIXED_DATA, R.string.DEFAULTED, R.drawable.defaulted) {
        @Override
        public String value(Record r) {
            return r.parseBondData("fixed_data", "bond_in_default");
        }
    },
    /**
     * Joins the localized labels of the set flags among callable, puttable, convertible and in
     * default with ", ". For example, callable and convertible set to true give "Callable,
     * Convertible" in the current language. A missing flag parses as false, and with none set the
     * result is an empty string, not null. An enum constant named FEATURES would clash with the
     * static FEATURES list, hence the trailing underscore.
     */
    FEATURES_(R.string.FEATURES) {
        @Override
        public String value(Record r) {
            StringBuilder sb = new StringBuilder();
            if (Boolean.parseBoolean(r.parseBondData("fixed_data", "callable"))) {
                sb.append(L.getString(R.string.CALLABLE));
            }
            if (Boolean.parseBoolean(r.parseBondData("fixed_data", "puttable"))) {
                if (sb.length() > 0) {
                    sb.append(", ");
                }
                sb.append(L.getString(R.string.PUTTABLE));
            }
            if (Boolean.parseBoolean(r.parseBondData("fixed_data", "convertible"))) {
                if (sb.length() > 0) {
                    sb.append(", ");
                }
                sb.append(L.getString(R.string.CONVERTIBLE));
            }
            if (Boolean.parseBoolean(r.parseBondData("fixed_data", "bond_in_default"))) {
                if (sb.length() > 0) {
                    sb.append(", ");
                }
                sb.append(L.getString(R.string.DEFAULTED));
            }
            return sb.toString();
        }
    };

    /**
     * Section lists hold constants in display order. This one comes from Arrays.asList, so it has
     * a fixed size: set works, but add or remove throws, unlike the ArrayList-backed lists below.
     */
    private final static List<BondDataField> DESCRIPTION_REDUCED = Arrays.asList(
            UNDERLYING, DESCRIPTION, ISSUE_DATE, LAST_TRADING_DATE, COUPON, PAYMENT_FREQUENCY, NEXT_OPTION, NEXT_OPTION_TYPE_CALLED);
    /**
     * Assigned in the static block below. Java runs static initializers in textual order after all
     * enum constants exist, so every constant referenced there is already built.
     */
    private final static List<BondDataField> DESCRIPTION_EXTENDED;
    public final static List<BondDataField> GENERAL_REDUCED;
    public final static List<BondDataField> GENERAL_EXTENDED;
    /**
     * Public mutable lists shared by all callers: a change made by one caller is seen by every
     * later reader.
     */
    public final static List<BondDataField> FEATURES = new ArrayList<>(Arrays.asList(
            CALLABLE, PUTTABLE, CONVERTIBLE, DEFAULTED, EXCHANGE_LISTED));

    public final static List<BondDataField> ORDER_ENTRY_DESCRIPTION = new ArrayList<>(Arrays.asList(
            ORGANIZATION_TYPE, DEBT_CLASS, STATE_CODE, BOND_TYPE, RATINGS, FEATURES_
    ));
    public final static List<BondDataField> CONTRACT_DETAILS_4_FEATURES = new ArrayList<>(Arrays.asList(
            CALLABLE, PUTTABLE, CONVERTIBLE, EXCHANGE_LISTED
    ));

    /**
     * Predicate for the section methods that drops NEXT_OPTION and keeps every other field.
     */
    public final static Predicate<BondDataField> EXCLUDE_NEXT_OPTION = f -> f != NEXT_OPTION;

    static {
        DESCRIPTION_EXTENDED = new ArrayList<>(Arrays.asList(
                UNDERLYING, DESCRIPTION, ISSUE_DATE, LAST_TRADING_DATE, COUPON, PAYMENT_FREQUENCY,
                NEXT_OPTION, NEXT_OPTION_TYPE_CALLED, FACE_VALUE, SECURITY_TYPE, CUSIP_IBCID, ISIN));
        GENERAL_REDUCED = new ArrayList<>(Arrays.asList(
                AMOUNT_OUTSTANDING, CURRENCY, RATINGS, RATING_AGENCY, BOND_TYPE, BOND_ISSUER_TYPE));
        GENERAL_EXTENDED = new ArrayList<>(Arrays.asList(
                AMOUNT_OUTSTANDING, CURRENCY, RATINGS, RATING_AGENCY, BOND_TYPE, BOND_ISSUER_TYPE,
                ORGANIZATION_TYPE, DEBT_CLASS, COUNTRY_OF_ISSUE, PARENT_COUNTRY, TAX_STATUS,
                SECTOR, INDUSTRY, CATEGORY, EXCHANGE_LISTED));
    }

    private final Integer m_mktDataField;
    private final int m_labelResourceId;
    private final int m_imgResourceId;

    /**
     * Fields without their own flag fall under MktDataField.BOND_FIXED_DATA, and constructors
     * without an image pass 0 as the image id.
     */
    BondDataField(int labelResourceId) {
        this(MktDataField.BOND_FIXED_DATA, labelResourceId);
    }

    BondDataField(Integer mktDataField, int labelResourceId) {
        this(mktDataField, labelResourceId, 0);
    }

    BondDataField(Integer mktDataField, int labelResourceId, int imgResourceId) {
        m_mktDataField = mktDataField;
        m_labelResourceId = labelResourceId;
        m_imgResourceId = imgResourceId;
    }


    /**
     * Adds each field's mktDataField to a new FlagsHolder in list order, and an empty list yields
     * a holder with nothing added. Many constants share BOND_FIXED_DATA, so that flag is added
     * once per such field: GENERAL_REDUCED adds it four times, alongside CURRENCY and BOND_TYPE.
     */
    public static FlagsHolder createFlagsList(List<BondDataField> fields) {
        FlagsHolder h = new FlagsHolder();
        for (BondDataField f : fields) {
            h.add(f.mktDataField());
        }
        return h;
    }

    /**
     * With a null predicate, returns the shared static list itself, not a copy. Otherwise it
     * streams the list into a new one holding the matching fields in the same order, e.g.
     * EXCLUDE_NEXT_OPTION yields seven of the eight fields.
     */
    public static final List<BondDataField> descriptionSectionReducedList(Predicate<BondDataField> predicate) {
        return predicate == null ? DESCRIPTION_REDUCED : DESCRIPTION_REDUCED.stream().filter(predicate).collect(Collectors.toList());
    }

    /**
     * Same contract as the reduced version, over the twelve-field extended list; the unfiltered
     * result is the shared ArrayList, so changing it changes later results.
     */
    public static final List<BondDataField> descriptionSectionExtendedList(Predicate<BondDataField> predicate) {
        return predicate == null ? DESCRIPTION_EXTENDED : DESCRIPTION_EXTENDED.stream().filter(predicate).collect(Collectors.toList());
    }

    /**
     * Zero means the field has no icon.
     */
    public int imgResourceId() {
        return m_imgResourceId;
    }

    public int labelResourceId() {
        return m_labelResourceId;
    }

    public Integer mktDataField() {
        return m_mktDataField;
    }

    /**
     * Extracts this field's display text from the record; implementations may return null when the
     * data is missing.
     */
    public abstract String value(Record record);
}
