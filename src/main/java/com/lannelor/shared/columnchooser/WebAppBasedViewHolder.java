/*
 * Renders one table cell from a server-supplied column descriptor. The constructor turns the
 * descriptor's display rules and fields into rule holders and a FieldsCombine mode once. Each
 * update then reads FIX field values through m_column.obtainFixDataValue, using the injected
 * m_dataProviderParams, and formats, decorates and colors the cell. Single-view columns join all
 * fields into one text through FieldsCombine.addNextField. Two-row combines give each fix tag its
 * own TextView, which setupLayoutForRows registers in m_rowsCombinedTextFields before update reads
 * them. colorProvider and fixFieldDataProviderParams only store state that later update and color
 * calls read, and both may stay null.
 */
package com.lannelor.shared.columnchooser;

import amc.table.BaseQuotesTableRow;
import amc.table.BaseTableRow;

import android.graphics.Typeface;
import android.text.Html;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import column.WebAppColumnsDescriptorWrapper.ColumnDescriptor;
import column.WebAppColumnsDescriptorWrapper.DisplayRules;
import column.WebAppColumnsDescriptorWrapper.FieldDescriptor;

import com.lannelor.shared.R;
import com.lannelor.shared.activity.combo.IColorProvider;
import com.lannelor.shared.activity.combo.OptionChainComboUtils;
import com.lannelor.shared.activity.combo.OptionChainRow;
import com.lannelor.shared.i18n.L;
import com.lannelor.shared.interfaces.SharedFactory;
import com.lannelor.shared.ui.component.PrivacyDisplayMode;
import com.lannelor.shared.ui.component.PrivacyModeTextView;
import com.lannelor.shared.ui.table.BaseMktColumnViewHolder;
import com.lannelor.shared.ui.table.FixedColumnTextView;
import com.lannelor.shared.ui.table.PriceRenderer;
import com.lannelor.shared.ui.table.RecordMktColumnViewHolder;
import com.lannelor.shared.util.BaseUIUtil;
import com.lannelor.shared.util.ZigzagUtil;
import com.connection.util.BaseUtils;

import contract.ConidEx;
import contract.SecType;

import control.AbstractRecord;
import control.Control;
import control.Side;

import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import messages.tags.FixTags;

import orders.OrderRulesResponse;

import trades.ITradeRow;

import utils.S;
import utils.SharedUtils;
import utils.TimeUtilities;

import static column.WebAppColumnsDescriptorWrapper.FIELDS_WITH_NO_UI_HOLDER;
import static com.connection.util.BaseUtils.isNotNull;
import static com.connection.util.BaseUtils.isNull;

public abstract class WebAppBasedViewHolder extends RecordMktColumnViewHolder implements IWebAppColumnHolder {
    public final View m_zigZagView;
    public final WebAppColumn m_column;
    /**
     * One Calendar shared by every instance, passed to TimeUtilities by getTimeHMS for time
     * formatting.
     */
    public static final Calendar CALENDAR = Calendar.getInstance();

    /**
     * Records whether one display rule applies to the column and which field descriptor carries
     * that rule.
     */
    public static class LogicalDisplayRuleFieldHolder {
        public final boolean m_supported;
        public final FieldDescriptor m_fldDescriptor;

        public boolean isSupported(FieldDescriptor fldDescriptor){
            // With a null descriptor it answers for the column as a whole; otherwise it is true
            // only when the given field's id matches the holder's field case-insensitively and the
            // rule is supported.
            return fldDescriptor == null ? m_supported : (S.equalsIgnoreCase(fldDescriptor.id(), m_fldDescriptor.id()) && m_supported);
        }

        /**
         * The default field is the first one, or null when there are no fields. A column-level
         * rule sets supported but keeps that default field. The first field listing the rule wins
         * and replaces it: with fields [A, B] and the rule only on B, the holder keeps B and is
         * supported.
         */
        public LogicalDisplayRuleFieldHolder(DisplayRules rule, List<DisplayRules> colDescrRules, List<FieldDescriptor> fields) {
            boolean supported = false;
            FieldDescriptor fldDescriptor = fields.size() > 0 ? fields.get(0) : null;
            if (!S.isNull(colDescrRules) && colDescrRules.contains(rule))
                supported = true;

            for (FieldDescriptor field : fields)
                if (field.displayRules().contains(rule)) {
                    fldDescriptor = field;
                    supported = true;
                    break;
                }

            m_supported = supported;
            m_fldDescriptor = fldDescriptor;
        }

        public FieldDescriptor fldDescriptor() {
            return m_fldDescriptor;
        }

        public boolean isSupported() {
            return m_supported;
        }
    }

    public final LogicalDisplayRuleFieldHolder m_negativePos;
    public final LogicalDisplayRuleFieldHolder m_mktDataType;
    public final LogicalDisplayRuleFieldHolder m_preserveHaltedColor;
    public final LogicalDisplayRuleFieldHolder m_pricePresentation;
    public final LogicalDisplayRuleFieldHolder m_zigZag;
    public final LogicalDisplayRuleFieldHolder m_paintTickDot;
    public final LogicalDisplayRuleFieldHolder m_timeFormat;
    public final LogicalDisplayRuleFieldHolder m_fxChange;
    public final LogicalDisplayRuleFieldHolder m_inTheMoney;
    public final LogicalDisplayRuleFieldHolder m_italics;
    public final LogicalDisplayRuleFieldHolder m_sensitive;
    public final LogicalDisplayRuleFieldHolder m_fractional;
    public final LogicalDisplayRuleFieldHolder m_colorFormatted;
    public final LogicalDisplayRuleFieldHolder m_image;

    public final int m_inTheMoneyBgColor;
    public final int m_lqdTextColor;
    public final ImageView m_iconIV;

    public final FieldsCombine m_combine;

    public IColorProvider m_colorProvider;
    public FixFieldDataProviderParams m_dataProviderParams;

    /**
     * Maps a FIX tag to its own TextView for two-row combines; setupLayoutForRows fills it and
     * update reads it by each field's fix tag.
     */
    public final Map<Integer, TextView> m_rowsCombinedTextFields = new HashMap<Integer, TextView>(2);

    public WebAppBasedViewHolder(WebAppColumn column, View view, int baseUnitWidth, int twipsPerPixel, boolean forceNoInflate) {
        super(view, baseUnitWidth, twipsPerPixel);
        m_zigZagView = view.findViewById(R.id.zigzagIcon);
        m_column = column;

        ColumnDescriptor descriptor = column.columnDescriptor();
        List<DisplayRules> rules = descriptor.displayRules();
        List<FieldDescriptor> fields = descriptor.fields();

        m_negativePos = new LogicalDisplayRuleFieldHolder(DisplayRules.NEG_POS, rules, fields);
        m_mktDataType = new LogicalDisplayRuleFieldHolder(DisplayRules.MARKET_DATA_TYPE, rules, fields);
        m_preserveHaltedColor = new LogicalDisplayRuleFieldHolder(DisplayRules.HALTED, rules, fields);
        m_pricePresentation = new LogicalDisplayRuleFieldHolder(DisplayRules.PRICE, rules, fields);
        m_zigZag = new LogicalDisplayRuleFieldHolder(DisplayRules.ZIG_ZAG, rules, fields);
        m_paintTickDot = new LogicalDisplayRuleFieldHolder(DisplayRules.PRICE_TICK, rules, fields);
        m_timeFormat = new LogicalDisplayRuleFieldHolder(DisplayRules.TIME, rules, fields);
        m_fxChange = new LogicalDisplayRuleFieldHolder(DisplayRules.FX_CHANGE, rules, fields);
        m_inTheMoney = new LogicalDisplayRuleFieldHolder(DisplayRules.IN_THE_MONEY, rules, fields);
        m_italics = new LogicalDisplayRuleFieldHolder(DisplayRules.APPLY_ITALICS, rules, fields);
        m_sensitive = new LogicalDisplayRuleFieldHolder(DisplayRules.SENSITIVE, rules, fields);
        m_fractional = new LogicalDisplayRuleFieldHolder(DisplayRules.FRACTIONAL, rules, fields);
        m_colorFormatted = new LogicalDisplayRuleFieldHolder(DisplayRules.COLOR_FORMATTED, rules, fields);
        m_image = new LogicalDisplayRuleFieldHolder(DisplayRules.IMAGE, rules, fields);
        // Chosen once from the column-level rules only; field-level rules do not affect the
        // combine mode.
        m_combine = FieldsCombine.findCombine(rules);

        m_inTheMoneyBgColor = BaseUIUtil.getColorFromTheme(view.getContext(), R.attr.in_the_money);
        m_lqdTextColor = BaseUIUtil.getColorFromTheme(view.getContext(), R.attr.primary_text);
        // The icon view is looked up only for image columns, and the text view is hidden for them,
        // so the icon takes the text's place.
        m_iconIV = m_image.isSupported() ? (ImageView)view.findViewById(R.id.iconImageView) : null;

        BaseUIUtil.visibleOrGone(textView(), !m_image.isSupported() );
    }

    @Override
    public int getMktDataShowMode(BaseTableRow rec) {
        // Quote rows and auxiliary rows keep the base behaviour; other rows derive the mode from
        // their own FIX fields.
        if (rec instanceof BaseQuotesTableRow || rec.auxiliary())
            return super.getMktDataShowMode(rec);

        final String conidExS = m_column.obtainFixDataValue(rec, FixTags.CONIDEX.fixId(), m_dataProviderParams);
        final String secType = m_column.obtainFixDataValue(rec, FixTags.SEC_TYPE.fixId(), m_dataProviderParams);
        // A record is looked up only when the row carries a CONIDEX value.
        final AbstractRecord record = isNotNull(conidExS) ? Control.instance().getRecord(new ConidEx(conidExS), SecType.get(secType), null) : null;
        final String mktDataAvalibility = record != null ? record.mktDataAvailability() : null;

        // A known record with its own availability wins and passes its real halted flag; the
        // fallback below always passes false for halted.
        if (record != null && isNotNull(mktDataAvalibility))
            return BaseUIUtil.getMktDataShowMode(mktDataAvalibility, record.secType(), record.getExchangeOrListingExchange(), record.halted(), false);

        final String fieldMktDataAvailability = m_column.obtainFixDataValue(rec, FixTags.MARKET_DATA_AVAILABILITY.fixId(), m_dataProviderParams);
        // The exchange comes from the conidex when present, else from the EXCHANGE field, and
        // finally from LISTING_EXCHANGE when that is still empty.
        final String exchange = conidExS != null ? new ConidEx(conidExS).exchange() : m_column.obtainFixDataValue(rec, FixTags.EXCHANGE.fixId(), m_dataProviderParams);
        return BaseUIUtil.getMktDataShowMode(fieldMktDataAvailability,
                                             secType,
                                             isNull(exchange) ? m_column.obtainFixDataValue(rec, FixTags.LISTING_EXCHANGE.fixId(), m_dataProviderParams) : exchange,
                                             false,
                                             false);
    }

    /**
     * Stacks the column's fields vertically. The first field reuses firstTextView, and later
     * fields get a freshly inflated view only when explicitInflate is set. Those views are made
     * invisible rather than gone when the combine is not two-row, so they still take space. k
     * counts only fields that received a view, so without explicitInflate only the first field is
     * mapped.
     */
    public void setupLayoutForRows(View view, List<FieldDescriptor> fields, TextView firstTextView, FieldsCombine combine, boolean explicitInflate, Map<Integer, TextView> fieldsMap) {
        int k = 0;
        LinearLayout llLayout = (LinearLayout)view;
        llLayout.setOrientation(LinearLayout.VERTICAL);
        for (FieldDescriptor fieldDescriptor : fields){
            TextView txtViewToUse = null;
            if (k == 0) {
                txtViewToUse = firstTextView;
            } else if (explicitInflate) {
                txtViewToUse = (TextView) LayoutInflater.from(view.getContext()).inflate(R.layout.web_app_column_cell_txt_view, null);
                BaseUIUtil.visibleOrInvisible(txtViewToUse, FieldsCombine.isTwoRowCombine(combine));
                llLayout.addView(txtViewToUse);
            }
            if (txtViewToUse != null) {
                fieldsMap.put(fieldDescriptor.fixTag(), txtViewToUse);
                ViewGroup.LayoutParams textViewLayoutParams = txtViewToUse.getLayoutParams();
                textViewLayoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                textViewLayoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;

                // Option-chain rows alternate styles: views at k = 0, 2, 4 are bold with the
                // larger size, and views at k = 1, 3 use the smaller size.
                if (combine == FieldsCombine.COMBINE_OPTION_CHAIN_ROWS) {
                    if ((k + 1) % 2 != 0) {
                        txtViewToUse.setTypeface(Typeface.create(txtViewToUse.getTypeface(), Typeface.BOLD));
                        // The pixel dimension is divided by density because setTextSize(float)
                        // expects scaled units rather than pixels.
                        txtViewToUse.setTextSize(L.getDimensionPixels(R.dimen.web_app_column_row_composite_text_size) / BaseUIUtil.density());
                    } else {
                        txtViewToUse.setTextSize(L.getDimensionPixels(R.dimen.web_app_column_row_composite_smaller_text_size) / BaseUIUtil.density());
                    }
                }
                ++k;
            }
        }
    }

    @Override
    public CharSequence getFormattedText(BaseTableRow rec) {
        SpannableStringBuilder sb = new SpannableStringBuilder();
        int counter = 0;

        // Fields in FIELDS_WITH_NO_UI_HOLDER are skipped and not counted, so the combine sees
        // counter 0 for the first field that is shown.
        for (FieldDescriptor fd : (List<FieldDescriptor>) m_column.columnDescriptor().fields()) {
            if (FIELDS_WITH_NO_UI_HOLDER.contains(fd.id()))
                continue;

            CharSequence txt = getFormattedText(rec, fd);
            m_combine.addNextField(sb, txt, counter);
            counter += 1;
        }

        // Returns null rather than an empty builder when no field produced text.
        return sb.length() > 0 ? sb : null;
    }

    /**
     * The rules are tried in a fixed order, and at most one applies: time, then fractional, then
     * colour-formatted HTML, then the liquidation prefix for trade rows. The time rule also runs
     * on empty data, giving "".
     */
    public CharSequence getFormattedText(BaseTableRow rec, FieldDescriptor fd) {
        final String data = m_column.obtainFixDataValue(rec, fd.fixTag(), m_dataProviderParams);
        CharSequence txt = data;

        if (m_timeFormat.isSupported()) {
            txt = getTimeHMS(data);
        } else
        if (!isNull(txt) && m_fractional.isSupported()) {
            try {
                // Fractional values are reformatted as quantities; if the text does not parse as a
                // double, the raw text stays.
                txt = OrderRulesResponse.formatQuantity(Double.parseDouble(data));
            } catch (NumberFormatException error) {
                // keep original text
            }
        } else
        if (isNotNull(txt) && m_colorFormatted.isSupported()) {
            txt = Html.fromHtml(data);
        } else if (rec instanceof ITradeRow) {
            final ITradeRow tradeRec = (ITradeRow)rec;
            // The prefix is added only for liquidation trades in the ACTION_T column, with
            // non-empty data and the CQE feature allowed.
            if (tradeRec.liquidationTrade() && "ACTION_T".equals(m_column.descriptorColumnID()) && isNotNull(txt) && Control.instance().allowedFeatures().allowCQE()) {
                final String tp = L.getString(R.string.LIQUIDATION_TRADE_ABBREVATION);
                final SpannableString spannableString = new SpannableString(tp + " " + data);

                // All three spans cover only the prefix: 70% size, the primary text colour and an
                // underline. The data after the space keeps its default style.
                spannableString.setSpan(new RelativeSizeSpan(0.7f), 0, tp.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                spannableString.setSpan(new ForegroundColorSpan(m_lqdTextColor), 0, tp.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                spannableString.setSpan(new UnderlineSpan(), 0, tp.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                txt = spannableString;
            }
        }

        return txt;
    }

    @Override
    public String getText(BaseTableRow rec) {
        final StringBuilder text = new StringBuilder();
        for (FieldDescriptor fd : (List<FieldDescriptor>) m_column.columnDescriptor().fields()) {
            if (FIELDS_WITH_NO_UI_HOLDER.contains(fd.id()))
                continue;

            final String txt = m_column.obtainFixDataValue(rec, fd.fixTag(), m_dataProviderParams);
            if (isNotNull(txt)) {
                text.append(txt);
            }
        }
        return text.toString();
    }

    public static String getTimeHMS(String d) {
        // Null or empty input gives "" instead of calling the formatter.
        return isNotNull(d) ? TimeUtilities.toLocalTimeZoneHHMMSS(d, CALENDAR) : "";
    }

    @Override
    public boolean preserveHaltedColor() {
        return m_preserveHaltedColor.isSupported();
    }

    /**
     * Update the rec and row views values.
     *
     * @param rec The item to display
     * @param mdt The market data transition mode
     */
    @Override
    public void update(BaseTableRow rec, int mdt) {
        // Two-row path: the base update runs once for the whole row. Each field's view, found by
        // fix tag in m_rowsCombinedTextFields, then gets its own text and colour, with updateBase
        // false so the base update is not repeated.
        if (FieldsCombine.isTwoRowCombine(m_combine)) {
            mdt = resetModeToNormalIfNeeded(mdt);
            super.update(rec, mdt);

            for (FieldDescriptor fd : (List<FieldDescriptor>) m_column.columnDescriptor().fields()) {
                final int fixTag = fd.fixTag();
                final TextView textView = m_rowsCombinedTextFields.get(fixTag);
                final CharSequence txt = getFormattedText(rec, fd);
                updateField(rec, mdt, textView, txt, m_column.obtainFixDataValue(rec, fixTag, m_dataProviderParams), false);
                textView.setTextColor(getFgColor(rec, fd));
            }
        } else {
            // Single-view path: one combined formatted text, with the raw concatenation used for
            // price, icon and base handling.
            updateField(rec, mdt, textView(), getFormattedText(rec), getText(rec), true);
        }
    }

    /**
     * Applies the cell's decorations in a fixed order: privacy, text, price rendering, tick dot,
     * base update, zigzag, in-the-money background, italics, option-chain highlight, icon and
     * action wrapping. The mode is normalised again here because the single-view caller passes it
     * unchanged.
     */
    public void updateField(BaseTableRow rec, int mdt, TextView textView, CharSequence formattedText, String fieldText, boolean updateBase) {
        mdt = resetModeToNormalIfNeeded(mdt);
        // Privacy mode is set to HIDE before the text is assigned, and only for sensitive columns
        // on a PrivacyModeTextView.
        if (m_sensitive.isSupported() && textView instanceof PrivacyModeTextView)
            ((PrivacyModeTextView)textView).initPrivacyDisplayMode(PrivacyDisplayMode.HIDE);

        textView.setText(formattedText);

        if (m_pricePresentation.isSupported()) {
            PriceRenderer.prepare(BaseMktColumnViewHolder.getCashPriceSupport(rec), textView, fieldText);
        }

        if (m_paintTickDot.isSupported()) {
            PriceRenderer.prepareFrozenDecorationIfNeeded(textView, mdt);
            Integer value = 0;
            try {
                final FieldDescriptor tickFieldDescriptor = m_paintTickDot.fldDescriptor();
                // The tick value comes from the rule's field when there is one, else from the
                // TICKER tag; a missing or non-numeric value leaves 0.
                final int fixTickTag = tickFieldDescriptor != null ? tickFieldDescriptor.fixTag() : FixTags.TICKER.fixId();
                value = Integer.parseInt(m_column.obtainFixDataValue(rec, fixTickTag, m_dataProviderParams));
            } catch (Exception ignore) {
            }
            if (value != null)
                PriceRenderer.prepareTickDecorationIfNeeded(textView, value);
        } else {
            // Without the tick rule the decoration is still reset with 0, so a reused view does
            // not keep an old tick dot.
            PriceRenderer.prepareTickDecorationIfNeeded(textView, 0);
        }

        // Only the single-view path asks for the base update here; the two-row path has already
        // run it.
        if (updateBase)
            super.update(rec, mdt);

        if (m_zigZagView != null) {
            if (m_zigZag.isSupported()) {
                final FieldDescriptor zigzagDescriptor = m_zigZag.fldDescriptor();
                String zigZag = zigzagDescriptor != null ? m_column.obtainFixDataValue(rec, zigzagDescriptor.fixTag(), m_dataProviderParams) : null;
                // A column with no zigzag value shows the zigzag icon anyway when Control forces
                // option-exercise zigzag, by passing "true".
                if (zigZag == null && Control.instance().forceOptionExerciseZigzag())
                    zigZag = Boolean.TRUE.toString();

                ZigzagUtil.setZigzagIconVisibility(m_zigZagView, zigZag);
            } else if (m_zigZagView.getVisibility() != View.GONE) {
                m_zigZagView.setVisibility(View.GONE);
            }
        }

        if (m_inTheMoney.isSupported()) {
            final FieldDescriptor inTheMoneyDescriptor = m_inTheMoney.fldDescriptor();
            // Any non-empty value in the in-the-money field selects the theme colour; otherwise 0
            // is applied, which clears a colour left on a reused view. Both the holder and the
            // text view get it.
            int inTheMoney = isNotNull(inTheMoneyDescriptor != null ? m_column.obtainFixDataValue(rec, inTheMoneyDescriptor.fixTag(), m_dataProviderParams) : null) ? m_inTheMoneyBgColor : 0;
            setBackgroundColor(inTheMoney);
            textView.setBackgroundColor(inTheMoney);
        }

        if (m_italics.isSupported()) {
            final String baseValueConversion = m_column.obtainFixDataValue(rec, FixTags.BASE_VALUE_CONVERSION.fixId(), m_dataProviderParams);
            // Italic only when BASE_VALUE_CONVERSION parses as true via Boolean.parseBoolean, so
            // any case of "true" counts; every other value resets to normal.
            textView.setTypeface(null, Boolean.parseBoolean(baseValueConversion) ? Typeface.ITALIC : Typeface.NORMAL);
        }

        // Highlight option contract
        if (rec instanceof OptionChainRow && m_colorProvider != null) {
            // The call or put side comes from the data-provider params, and missing params mean
            // the put side.
            boolean isCall = m_dataProviderParams != null && m_dataProviderParams.optChainCallRight();
            final OptionChainRow optionRec = (OptionChainRow)rec;
            OptionChainComboUtils.setContractBackground(optionRec, isCall, textView, m_colorProvider);
            // Both the text view and its parent are painted, so the whole cell carries the
            // contract highlight.
            OptionChainComboUtils.setContractBackground(optionRec, isCall, (View)textView.getParent(), m_colorProvider);
        }

        if (m_image.isSupported() && m_iconIV != null)
            m_iconIV.setImageDrawable(ServerIconManager.getIcon(m_iconIV.getContext(), fieldText));

        if (m_column.isAction()) {
            // Action columns wrap onto at most three lines instead of one.
            textView.setSingleLine(false);
            textView.setMaxLines(3);
        }
    }

    public final int resetModeToNormalIfNeeded(int mode) {
        // When the column has no MARKET_DATA_TYPE rule, every mode becomes the fixed value 3;
        // showModeFgColor makes the same substitution.
        return !m_mktDataType.isSupported() ? 3 : mode;
    }

    @Override
    public void extraWidth(int ew) {
        TextView tv = textView();
        if (tv instanceof FixedColumnTextView) {
            ((FixedColumnTextView) tv).extraWidth(ew);
        }
    }

    @Override
    public String getValue(AbstractRecord rec) {
        StringBuilder sb = new StringBuilder();
        for (FieldDescriptor fd : (List<FieldDescriptor>) m_column.columnDescriptor().fields())
            if (!FIELDS_WITH_NO_UI_HOLDER.contains(fd.id())) {
                final String txt = m_column.obtainFixDataValue(rec, fd.fixTag());
                if (isNotNull(txt))
                    sb.append(txt);
            }

        return sb.toString();
    }

    @Override
    public int getFgColor(BaseTableRow rec) {
        return getFgColor(rec, null);
    }

    /**
     * Action columns are coloured by the first character of the SIDE field, falling back to the
     * default colour when SIDE is empty. Other columns are coloured from the formatted text of one
     * field, or of the whole cell when fd is null.
     */
    public int getFgColor(BaseTableRow rec, FieldDescriptor fd) {
        final boolean dataFieldAction = m_column.isAction();
        if (dataFieldAction) {
            final String sideStr = m_column.obtainFixDataValue(rec, FixTags.SIDE.fixId(), m_dataProviderParams);
            return isNotNull(sideStr) ? SharedUtils.getColorBySide(sideStr.charAt(0), textView().getContext()) : defaultFgColor();
        } else {
            final CharSequence formattedTextS = fd == null ? getFormattedText(rec) : getFormattedText(rec, fd);
            final String fieldText = formattedTextS == null ? null : formattedTextS.toString();

            int toUse = 0;
            if (m_mktDataType.isSupported()){
                toUse = frozenColorIfNeeded(rec);
                // Integer.MAX_VALUE from frozenColorIfNeeded means no frozen colour applies, so
                // the code falls back to the negative/positive market colour or the default
                // colour.
                if (!(toUse != Integer.MAX_VALUE)) {
                    if (m_negativePos.isSupported(fd))
                        toUse = SharedFactory.getUIUtil().getMarketTextColor(fieldText, context());
                    else
                        toUse = defaultFgColor();
                }
            } else {
                // With fd given, the negative/positive colour applies only when the rule's field
                // is that same field.
                toUse = m_negativePos.isSupported(fd) ? SharedFactory.getUIUtil().getMarketTextColor(fieldText, context()) : defaultFgColor();
            }

            if (rec instanceof OptionChainRow && m_colorProvider != null) {
                final OptionChainRow row = (OptionChainRow)rec;
                boolean isCall = m_dataProviderParams != null && m_dataProviderParams.optChainCallRight();
                final Side selectedRowSide = row.getLegData(isCall).selectedSide();
                // A selected buy leg tints the ask price/size column, and a selected sell leg
                // tints the bid column; otherwise the colour found above stays.
                if (selectedRowSide == Side.BUY_SIDE && m_column.isAskPriceSize()) {
                    toUse = m_colorProvider.provideColor(R.attr.buy_blue_100);
                } else if (selectedRowSide == Side.SELL_SIDE && m_column.isBidPriceSize()) {
                    toUse = m_colorProvider.provideColor(R.attr.common_red_100);
                }
            }
            return toUse;
        }
    }

    @Override
    public int showModeFgColor(BaseTableRow rec, int showMode) {
        // Applies the same mode substitution as resetModeToNormalIfNeeded before the base colour
        // lookup.
        return super.showModeFgColor(rec, !m_mktDataType.isSupported() ? 3 : showMode);
    }

    @Override
    public void colorProvider(IColorProvider colorProvider) {
        m_colorProvider = colorProvider;
    }

    @Override
    public void fixFieldDataProviderParams(FixFieldDataProviderParams dataProviderParams) {
        m_dataProviderParams = dataProviderParams;
    }

    /**
     * How a column's field texts are joined into one cell text; NONE has no separator and simply
     * concatenates.
     */
    public static enum FieldsCombine {
        NONE(null),
        COMBINE_SPACE(" "),
        COMBINE_X("X"),
        COMBINE_SLASH("/"),
        COMBINE_OPTION_CHAIN_ROWS(null){
            // Only the first field's text goes into the combined text; the later fields are shown
            // in their own row TextViews.
            @Override public void addNextField(SpannableStringBuilder sb, CharSequence txt, int counter) {
                if (counter == 0 && BaseUtils.isNotNull(txt))
                    sb.append(txt);
            }
        },
        COMBINE_NEWLINE(null) {
            @Override public void addNextField(SpannableStringBuilder sb, CharSequence txt, int counter) {
                if (counter == 0 && BaseUtils.isNotNull(txt))
                    sb.append(txt);
            }
        },
        ;

        private final String m_separator;

        FieldsCombine(String separator) {
            m_separator = separator;
        }

        public String separator() {
            return m_separator;
        }

        public void addNextField(SpannableStringBuilder sb, CharSequence txt, int counter) {
            // Empty texts are skipped, and the separator goes only between non-empty parts: with
            // "/" the texts "100", "" and "200" give "100/200".
            if (BaseUtils.isNotNull(txt)) {
                String separator = separator();
                if (sb.length() > 0 && BaseUtils.isNotNull(separator))
                    sb.append(separator);
                sb.append(txt);
            }
        }

        /**
         * When several combine rules are present the priority is X, then slash, then space, then
         * option-chain rows, then newline; with none of them the result is NONE.
         */
        public static FieldsCombine findCombine(List<DisplayRules> rules) {
            FieldsCombine combine = FieldsCombine.NONE;
            if (rules.contains(DisplayRules.COMBINE_X))
                combine = FieldsCombine.COMBINE_X;
            else if (rules.contains(DisplayRules.COMBINE_SLASH))
                combine = FieldsCombine.COMBINE_SLASH;
            else if (rules.contains(DisplayRules.COMBINE))
                combine = FieldsCombine.COMBINE_SPACE;
            else if (rules.contains(DisplayRules.COMBINE_OPTION_CHAIN_ROWS))
                combine = FieldsCombine.COMBINE_OPTION_CHAIN_ROWS;
            else if (rules.contains(DisplayRules.COMBINE_NEWLINE))
                combine = FieldsCombine.COMBINE_NEWLINE;
            return combine;
        }

        public static boolean isTwoRowCombine(FieldsCombine combine) {
            // Only these two modes use separate per-field TextViews; update and setupLayoutForRows
            // branch on this test.
            return combine == COMBINE_OPTION_CHAIN_ROWS || combine == COMBINE_NEWLINE;
        }
    }
}
