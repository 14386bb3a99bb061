/*
 * Shows a hidden section whose rows list values parsed from a record's ASX product data. On the
 * first record update that carries that data, one label/value row per AsxDataField is inflated
 * into the container; later updates add nothing. Rows whose field has a tooltip get an info icon
 * that opens a popup, with an optional FAQ link.
 */
package com.lannelor.activity.contractdetails2;

import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lannelor.handydsa.R;
import com.lannelor.shared.i18n.L;
import com.lannelor.shared.persistent.CdSectionWrapperId;
import com.lannelor.shared.util.BaseUIUtil;
import com.lannelor.shared.util.FAQUtils;

import contract.ContractInfo;

import control.Record;

import mktdata.FlagsHolder;
import mktdata.MktDataField;

/**
 * AsxCdSectionWrapper
 */
public class AsxCdSectionWrapper extends BaseCdSectionWrapper {

    public static final CdSectionWrapperId ID = CdSectionWrapperId.ASX_CONTRACT_DESCRIPTION;

    public ViewGroup m_container;
    /**
     * Keeps the rows from being built more than once; without it, every record update would append
     * a duplicate set of rows.
     */
    public boolean m_initialized;

    public AsxCdSectionWrapper(final ViewGroup placeHolder, ICdSectionHelper h, ContractInfo contractInfo) {
        super(ID.id(), placeHolder, h, contractInfo, R.layout.contract_details_section_asx_data, R.string.FINANCIAL_INSTRUMENT_DESCRIPTION);
    }

    @Override
    public void init(final Object data) {
    }

    @Override
    public FlagsHolder flags() {
        // Only the ASX product data field is requested, as a new holder on each call.
        return new FlagsHolder(MktDataField.ASX_PRODUCT_DATA);
    }

    @Override
    public void onInflated() {
        // The section starts hidden; isSectionVisible reports this root's visibility.
        sectionRoot().setVisibility(View.GONE);
        m_container = (ViewGroup) sectionRoot().findViewById(R.id.container);
    }

    public boolean isSectionVisible() {
        return sectionRoot().getVisibility() == View.VISIBLE;
    }

    @Override
    public void onRecordChangedInUI(Record record) {
        // Rows are built only once the record has ASX product data.
        if (record.asxProductData() != null && !m_initialized) {
            inflateLayoutAndFillData(helper().activity().getLayoutInflater(), m_container, R.layout.asx_data_name_value, record);
            m_initialized = true;
        }
    }

    public static void inflateLayoutAndFillData(LayoutInflater inflater,
                                                 ViewGroup container ,
                                                 int layoutId,
                                                 Record record) {
        // Rows appear in the enum's declaration order.
        for (final AsxDataField field : AsxDataField.values()) {
            final int labelResourceId = field.labelResourceId();
            final String value = field.value(record);
            // The row is inflated without attaching, so the container's layout params apply, and
            // it is added explicitly below.
            final View view = inflater.inflate(layoutId, container, false);
            ((TextView)view.findViewById(R.id.label)).setText(labelResourceId);
            ((TextView)view.findViewById(R.id.value)).setText(value);
            // getTooltip returns -1 unless a field overrides it, and only APPROXIMATION_MULTIPLIER
            // does, so only that row gets the icon.
            if (field.getTooltip() > 0) {
                final ImageView infoImage = (ImageView) view.findViewById(R.id.infoSign);
                infoImage.setVisibility(View.VISIBLE);
                infoImage.setOnClickListener(clicked -> {
                    SpannableString footer = null;
                    // The "show more" FAQ link is added only when the FAQ build check passes for a
                    // null input.
                    if (FAQUtils.s_showFAQBuildCriteria.test(null)) {
                        final ClickableSpan onDemandLink = new ClickableSpan() {
                            @Override
                            public void onClick(View view) {
                                FAQUtils.openFaq("asx_variable_tick", 0);
                            }
                        };

                        final String showMore = L.getString(R.string.SHOW_MORE);
                        footer = new SpannableString(showMore);
                        // The click span covers the whole localized text.
                        footer.setSpan(onDemandLink, 0, showMore.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                    // The popup header is always the multiplier tooltip string, not the field's
                    // own tooltip value.
                    final CharSequence header = L.getString(R.string.ASX_MULTIPLIER_TOOLTIP);
                    // TextUtils.concat keeps the span, so the link stays clickable after the
                    // newline.
                    BaseUIUtil.showTextInPopup(infoImage, footer != null ? TextUtils.concat(header, "\n", footer) : header);
                });
            }
            container.addView(view);
        }
    }
}
