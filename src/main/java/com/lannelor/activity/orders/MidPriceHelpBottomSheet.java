/*
 * Shows a bottom sheet that explains mid-price orders with help text, a link and a theme-matched
 * example image. When async presets are allowed and the arguments mark a new order, it also offers
 * price cap type, offset and offset type controls. Their values come from the price cap preset
 * held by the OrderEditFragment's subscription, and values from saved instance state take priority
 * over the preset defaults. Apply requests order rules with the chosen values, while
 * Apply-and-save stores them as the preset. Leaving the sheet by back or cancel asks before
 * discarding edits that differ from the preset defaults.
 */
package com.lannelor.activity.orders;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Html;
import android.text.Selection;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.lannelor.activity.base.SharedBaseFragment;
import com.lannelor.handydsa.R;
import com.lannelor.shared.activity.orders.PriceCapData;
import com.lannelor.shared.activity.orders.PriceCapGetPresetResponse;
import com.lannelor.shared.app.BaseClient;
import com.lannelor.shared.i18n.L;
import com.lannelor.shared.ui.component.LinkTextView;
import com.lannelor.shared.ui.editor.DoubleAdapter;
import com.lannelor.shared.ui.editor.SignedDoubleAdapter;
import com.lannelor.shared.ui.editor.TwsSpinnerEditor;
import com.lannelor.shared.ui.tooltip.TooltipFactory;
import com.lannelor.shared.ui.tooltip.TooltipType;
import com.lannelor.shared.util.BaseUIUtil;
import com.lannelor.shared.util.LinksUtils;
import com.lannelor.shared.util.TwsThemeUtils;
import com.connection.util.BaseUtils;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import control.Control;
import control.Side;

import java.util.List;

import utils.LabelValueData;
import utils.S;

/**
 * The preset widget fields stay null unless the preset branch of onCreateView runs, which is why
 * the init methods and isPresetEnabled check them for null.
 */
public class MidPriceHelpBottomSheet extends AppCompatDialogFragment {
    /**
     * Price cap type value that disables the offset controls and is the fallback spinner
     * selection.
     */
    private static final String NONE = "NONE";

    private View m_content;
    private FrameLayout m_presetsContainerOuter;
    private View m_presetsContainer;
    private BottomSheetBehavior<FrameLayout> m_behavior;
    private Button m_skipBtn;
    private View m_applyBtn;
    private TextView m_priceCapText;
    private Spinner m_priceCapSpinner;
    private Spinner m_offsetTypeSpinner;
    private TwsSpinnerEditor m_offsetEditor;
    private AlertDialog m_alert;
    /**
     * Filled from the subscription and only ever replaced by a non-null preset.
     */
    private PriceCapGetPresetResponse m_priceCapPreset;
    private LinkTextView m_helpText;
    /**
     * Selections restored from saved state; null means the preset's own default is used instead.
     */
    private String m_defaultPriceCap = null;
    private Double m_defaultOffset = null;
    private String m_defaultOffsetType = null;
    private Side m_orderSide;
    /**
     * Copied from the order fragment; when true the apply button is dimmed and shows a tooltip
     * instead of applying.
     */
    private boolean m_delayedData;
    private ImageView m_orderExampleImage;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
        // Runs before the views below are looked up, so the preset and delayed flag it loads are
        // ready for the init calls that follow.
        restoreData(bundle);

        m_content = inflater.inflate(R.layout.mid_price_help, null);

        boolean isReadyForEdit = false;
        Bundle argBundle = getArguments();
        if (argBundle != null) {
            // Without arguments isReadyForEdit stays false, so the preset branch that reads
            // m_orderSide never runs with it null.
            m_orderSide = Side.get(argBundle.getChar("com.lannelor.act.contractdetails.orderSide"));
            isReadyForEdit = argBundle.getBoolean("com.lannelor.activity.order.midprice.is.new.order", false);
        }

        m_helpText = m_content.findViewById(R.id.help_text);
        Spanned plainText = Html.fromHtml(L.getString(R.string.ZERO_SPREAD_HELP_TEXT_WITH_NO_LINK));
        m_helpText.stripUnderLines();

        Spanned linkText = BaseUIUtil.convertToStyledText(L.getString(R.string.ZERO_SPREAD_HELP_LINK));
        // The plain help text and the styled link are joined with a space, and SPANNABLE keeps
        // their spans.
        m_helpText.setText(TextUtils.concat(plainText, " ", linkText), TextView.BufferType.SPANNABLE);
        // Asks the order fragment's subscription for the "mid_price_more" link, with a fail-over
        // URL, then opens the URL it returns; nothing happens when the host is not
        // OrderEditActivity.
        m_helpText.linkClickCallback(() -> {
            SharedBaseFragment fragment = orderEditFragment();
            if (fragment != null) {
                ((OrderSubscription) fragment.getSubscription()).requestLink(
                        "mid_price_more",
                        LinksUtils.failOverMidPriceUrl(),
                        new LinksUtils.LinkResponseCallback() {
                            @Override
                            public void done(Object response) {
                                BaseClient.instance().openUrl((String) response);
                            }
                        });
            }
        }, true);

        m_orderExampleImage = m_content.findViewById(R.id.order_example_image);

        m_orderExampleImage.setImageResource(TwsThemeUtils.isDarkTheme(getContext()) ? R.drawable.midprice_help_dark :
                R.drawable.midprice_help_light);

        m_presetsContainer = m_content.findViewById(R.id.mid_price_preset_container);
        m_presetsContainerOuter = m_content.findViewById(R.id.mid_price_preset_container_outer);
        // The preset controls are wired only for a new order with async presets allowed; otherwise
        // the container is hidden and every preset widget field stays null.
        if (Control.instance().allowedFeatures().allowAsyncPresets() && isReadyForEdit) {
            // The container stays hidden until a preset exists; setPresetFromSubscription shows it
            // once one arrives.
            BaseUIUtil.visibleOrGone(m_presetsContainer, m_priceCapPreset != null);

            m_priceCapText = m_content.findViewById(R.id.price_cap_text);
            m_priceCapText.setText(m_orderSide.isBuySide() ? R.string.SET_THE_PRICE_CAP_TEXT_BUY_2 : R.string.SET_THE_PRICE_CAP_TEXT_SELL_2);
            m_priceCapSpinner = m_content.findViewById(R.id.priceCapSpinner);
            initPriceCapEditor(m_priceCapSpinner, m_priceCapPreset, m_defaultPriceCap);
            m_priceCapSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                    if (m_priceCapPreset != null) {
                        String category = (String) m_priceCapSpinner.getAdapter().getItem(position);
                        // The label is mapped back to its type value; the NONE type disables the
                        // offset editor and offset type spinner and clears any text selection in
                        // the editor.
                        boolean isNoneCategory = BaseUtils.equals(m_priceCapPreset.getPriceCapTypeByLabel(category), NONE);
                        m_offsetEditor.setEnabled(!isNoneCategory);
                        m_offsetTypeSpinner.setEnabled(!isNoneCategory);
                        if (!m_offsetEditor.isEnabled()) {
                            Selection.removeSelection(m_offsetEditor.getText());
                        }
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {
                }
            });
            TextView offsetText = m_content.findViewById(R.id.offset_text);
            // The offset label reads plus for a buy order and minus for a sell order.
            offsetText.setText(m_orderSide.isBuySide() ? R.string.OFFSET_PLUS : R.string.OFFSET_MINUS);
            m_offsetEditor = m_content.findViewById(R.id.priceCapOffsetEditor);
            initPriceOffsetEditor(m_offsetEditor, m_priceCapPreset, m_defaultOffset);
            m_offsetTypeSpinner = m_content.findViewById(R.id.priceCapOffsetTypeSpinner);
            initPriceOffsetTypeEditor(m_offsetTypeSpinner, m_priceCapPreset, m_defaultOffsetType);
            initSavePresetButtons();

            m_skipBtn = m_content.findViewById(R.id.skip_btn);
            m_skipBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    skipPriceCapSetting();
                }
            });

            // Called again now that the widgets exist, so it reinitializes them from the latest
            // preset; it must follow initSavePresetButtons so that m_applyBtn is set for the
            // dimming step.
            setPresetFromSubscription();
        } else {
            m_presetsContainer.setVisibility(View.GONE);
        }

        return m_content;
    }

    /**
     * A missing offset key yields the Double.MAX_VALUE sentinel, which maps to null. For example,
     * a bundle saved with an empty offset editor restores m_defaultOffset as null, so the preset's
     * default offset is shown.
     */
    private void restoreData(Bundle bundle) {
        setPresetFromSubscription();

        if (bundle != null) {
            m_defaultPriceCap = bundle.getString("com.lannelor.activity.order.midprice.price.cap");
            double savedOffset = bundle.getDouble("com.lannelor.activity.order.midprice.offset", Double.MAX_VALUE);
            m_defaultOffset = (savedOffset == Double.MAX_VALUE) ? null : savedOffset;
            m_defaultOffsetType = bundle.getString("com.lannelor.activity.order.midprice.offset.type");
        } else {
            // Without saved state every default is cleared, so each control falls back to the
            // preset defaults.
            m_defaultPriceCap = null;
            m_defaultOffset = null;
            m_defaultOffsetType = null;
        }
    }

    /**
     * Pulls the latest preset and delayed flag from the order fragment, then updates container
     * visibility and reinitializes each editor. Each init call does nothing while its widget or
     * the preset is null.
     */
    private void setPresetFromSubscription() {
        OrderEditFragment fragment = orderEditFragment();
        if (fragment != null) {
            PriceCapGetPresetResponse presets = fragment.getSubscription().priceCapPreset();
            if (presets != null) { // never change to null
                m_priceCapPreset = presets;
            }

            m_delayedData = fragment.isDataDelayed();
        }

        if (m_presetsContainer != null) {
            BaseUIUtil.visibleOrGone(m_presetsContainer, m_priceCapPreset != null);
        }

        initPriceCapEditor(m_priceCapSpinner, m_priceCapPreset, m_defaultPriceCap);
        initPriceOffsetTypeEditor(m_offsetTypeSpinner, m_priceCapPreset, m_defaultOffsetType);
        initPriceOffsetEditor(m_offsetEditor, m_priceCapPreset, m_defaultOffset);

        // The button is only dimmed here; the delay check itself happens in the click handler.
        if (m_applyBtn != null && m_delayedData) {
            m_applyBtn.setAlpha(.5f);
        }
    }

    /**
     * Selects the item whose value equals the saved type, or the preset default when none was
     * saved. If nothing matches, it selects the NONE item, or index 0 if there is no NONE. For
     * example, with values [X, NONE, Y] and default "Z", index 1 is selected. When values repeat,
     * the last match wins.
     */
    private void initPriceCapEditor(Spinner spinner, PriceCapGetPresetResponse priceCapPreset, String priceCapType) {
        if (spinner != null && priceCapPreset != null) {
            String priceCapTypeDefault = priceCapType == null ? priceCapPreset.defaultPriceCapType() : priceCapType;
            List<LabelValueData> priceCapTypes = priceCapPreset.priceCapTypes();
            String[] labels = new String[priceCapTypes.size()];
            int selectedPriceCapTypeIndex = -1;
            int noTypeIndex = 0;
            for (int i = 0; i < priceCapTypes.size(); i++) {
                LabelValueData labelValueData = priceCapTypes.get(i);
                labels[i] = labelValueData.label();
                if (BaseUtils.equals(priceCapTypeDefault, labelValueData.value())) {
                    selectedPriceCapTypeIndex = i;
                }
                if (NONE.equals(labelValueData.value())) {
                    noTypeIndex = i;
                }
            }

            // A new adapter is set on every call, so each reinitialization rebuilds the list and
            // its selection.
            ArrayAdapter<String> priceCapTypeAdapter = new ArrayAdapter<String>(getActivity(), R.layout.support_simple_spinner_dropdown_item, labels);
            spinner.setAdapter(priceCapTypeAdapter);
            spinner.setSelection(selectedPriceCapTypeIndex > -1 ? selectedPriceCapTypeIndex : noTypeIndex);
        }
    }

    /**
     * Same matching as the price cap spinner, but an unmatched value falls back to the first item.
     */
    private void initPriceOffsetTypeEditor(Spinner spinner, PriceCapGetPresetResponse priceCapPreset, String offsetType) {
        if (spinner != null && priceCapPreset != null) {
            String defaultOffsetType = offsetType == null ? priceCapPreset.defaultOffsetType() : offsetType;
            List<LabelValueData> offsetTypes = priceCapPreset.offesetTypes();
            String[] labels = new String[offsetTypes.size()];
            int selectedPriceCapOffsetTypeIndex = 0;
            for (int i = 0; i < offsetTypes.size(); i++) {
                LabelValueData labelValueData = offsetTypes.get(i);
                labels[i] = labelValueData.label();
                if (BaseUtils.equals(defaultOffsetType, labelValueData.value())) {
                    selectedPriceCapOffsetTypeIndex = i;
                }
            }

            ArrayAdapter<String> priceCapTypeAdapter = new ArrayAdapter<String>(getActivity(), R.layout.support_simple_spinner_dropdown_item, labels);
            spinner.setAdapter(priceCapTypeAdapter);
            spinner.setSelection(selectedPriceCapOffsetTypeIndex);
        }
    }

    /**
     * An explicit offset is used as is; otherwise the preset's default offset string is parsed. If
     * parsing fails, the offset stays 0.0 and the error is logged, so a preset default of "abc"
     * shows 0.0.
     */
    private void initPriceOffsetEditor(TwsSpinnerEditor<DoubleAdapter> editor, PriceCapGetPresetResponse priceCapPreset, Double offset) {
        if (editor != null && priceCapPreset != null) {
            double parsedOffset = 0.0;
            try {
                parsedOffset = offset == null ? Double.parseDouble(priceCapPreset.defaultOffset()) : offset;
            } catch (NumberFormatException ex) {
                S.err("Could not parse default price cap offset from presets. Offset value=" + priceCapPreset.defaultOffset());
            }
            int maxPriceOffset = 10737418;
            // The adapter bounds are -10737418 and 10737417, with .01 and 2 as its remaining
            // arguments.
            SignedDoubleAdapter signedAdapter = new SignedDoubleAdapter(getActivity(), -maxPriceOffset, maxPriceOffset - 1, .01, 2);
            editor.setAdapter(signedAdapter);
            // The selection is passed as text, so an offset of 1.5 becomes "1.5".
            editor.setSelection(Double.toString(parsedOffset));
        }
    }

    private void initSavePresetButtons() {
        // Save-and-apply is not blocked by delayed data; it stores the preset and closes the sheet
        // even when savePriceCapPreset does nothing.
        m_content.findViewById(R.id.applySaveButton).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                savePriceCapPreset();
                dismiss();
            }
        });
        m_applyBtn = m_content.findViewById(R.id.applyButton);
        m_applyBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (m_delayedData) {
                    // The tooltip is anchored to the outer preset container, and the sheet stays
                    // open.
                    TooltipFactory.instance().getTooltipByType(getContext(), TooltipType.PRESET_ERROR_HELP, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL).show(m_presetsContainerOuter, v);
                } else {
                    applyPriceCapValue();
                    dismiss();
                }
            }
        });
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Back and cancel are overridden so that the sheet never closes without passing through
        // discardDialog.
        BottomSheetDialog bottomSheetDialog = new BottomSheetDialog(getContext(), getTheme()) {
            @Override
            public void onBackPressed() {
                // Back only hides the sheet. With the Material BottomSheetDialog, reaching the
                // hidden state cancels the dialog, which leads into discardDialog.
                skipPriceCapSetting();
            }

            @Override
            public void cancel() {
                discardDialog();
            }
        };

        // True when the discard alert was open when state was saved.
        final boolean showDialog = savedInstanceState != null && savedInstanceState.getBoolean("com.lannelor.activity.order.midprice.show_dialog");
        bottomSheetDialog.setOnShowListener(dialog -> {
            BottomSheetDialog sheetDialog = (BottomSheetDialog) dialog;
            final FrameLayout bottomSheet = sheetDialog.findViewById(R.id.design_bottom_sheet);

            if (bottomSheet != null) {
                m_behavior = BottomSheetBehavior.from(bottomSheet);
                // The peek height is five sixths of the screen height, so a 1920 px screen gives
                // 1600 px.
                m_behavior.setPeekHeight(BaseUIUtil.getScreenHeight(getContext()) * 5 / 6);
                // After recreation m_alert is null, so the sheet starts hidden. Hiding it goes
                // through cancel into discardDialog, which can raise the discard alert again.
                if (showDialog && !dialogIsShown()) {
                    m_behavior.setState(BottomSheetBehavior.STATE_HIDDEN);
                }
            }
        });

        return bottomSheetDialog;
    }

    /**
     * Updates the preset defaults locally, marks the price cap as user-changed, and asks the
     * subscription to store the values.
     */
    private void savePriceCapPreset() {
        if (isPresetEnabled()) {
            PriceCapData priceCapData = createPriceCapData();
            m_priceCapPreset.setDefaults(priceCapData);
            OrderEditFragment fragment = orderEditFragment();
            if (fragment != null) {
                fragment.markPriceCapAsChangedByUser();
                fragment.getSubscription().savePriceCapPreset(priceCapData);
            }
        }
    }

    /**
     * Same steps as saving, except the subscription requests order rules with the new price cap
     * instead of storing it.
     */
    private void applyPriceCapValue() {
        if (isPresetEnabled()) {
            PriceCapData priceCapData = createPriceCapData();
            m_priceCapPreset.setDefaults(priceCapData);
            OrderEditFragment fragment = orderEditFragment();
            if (fragment != null) {
                fragment.markPriceCapAsChangedByUser();
                fragment.getSubscription().obtainOrderRulesWithPriceCap(priceCapData);
            }
        }
    }

    private void skipPriceCapSetting() {
        // m_behavior is assigned in the show listener, so this relies on the dialog having been
        // shown.
        m_behavior.setState(BottomSheetBehavior.STATE_HIDDEN);
    }

    /**
     * When the preset controls are missing, or the current values equal the preset defaults, the
     * sheet is dismissed at once. Otherwise an alert asks the user to confirm: Yes dismisses the
     * sheet, while No or cancelling the alert brings a hidden sheet back to collapsed.
     */
    private void discardDialog() {
        if (isPresetEnabled() && !createPriceCapData().equals(m_priceCapPreset.getDefault())) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(R.string.ARE_YOU_SURE_TO_DISCARD_CHANGES)
                    .setPositiveButton(R.string.YES, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            MidPriceHelpBottomSheet.this.dismiss();
                        }
                    })
                    .setNegativeButton(R.string.NO, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (m_behavior.getState() == BottomSheetBehavior.STATE_HIDDEN) {
                                m_behavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
                            }
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            if (m_behavior.getState() == BottomSheetBehavior.STATE_HIDDEN) {
                                m_behavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
                            }
                        }
                    });
            // Kept in a field so that state saving, the show listener and onDestroy can check
            // whether it is open.
            m_alert = builder.create();
            m_alert.show();
        } else {
            dismissAllowingStateLoss();
        }
    }

    /**
     * Converts the spinner labels back to their values and the offset to text or null, for example
     * 2.5 becomes "2.5". Callers check isPresetEnabled first, because the preset and widgets must
     * be non-null.
     */
    private PriceCapData createPriceCapData() {
        String priceCapType = m_priceCapPreset.getPriceCapTypeByLabel((String) m_priceCapSpinner.getSelectedItem());
        Double offset = (Double) m_offsetEditor.getSelection();
        String offsetStr = offset != null ? Double.toString(offset) : null;
        String offsetType = m_priceCapPreset.getOffsetTypeByLabel((String) m_offsetTypeSpinner.getSelectedItem());
        return new PriceCapData(priceCapType, offsetStr, offsetType);
    }

    private boolean dialogIsShown() {
        return m_alert != null && m_alert.isShowing();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (isPresetEnabled()) {
            // Values are stored rather than labels, and restoreData feeds them back into the init
            // methods as preferred defaults.
            outState.putString("com.lannelor.activity.order.midprice.price.cap", m_priceCapPreset.getPriceCapTypeByLabel((String) m_priceCapSpinner.getSelectedItem()));
            // An editor with no selection stores no offset, so the preset's offset is used on restore.
            Double offset = (Double) m_offsetEditor.getSelection();
            if (offset != null) {
                outState.putDouble("com.lannelor.activity.order.midprice.offset", offset);
            }
            outState.putString("com.lannelor.activity.order.midprice.offset.type", m_priceCapPreset.getOffsetTypeByLabel((String) m_offsetTypeSpinner.getSelectedItem()));
        }
        // Written even without preset controls, because onCreateDialog reads it on every
        // recreation.
        outState.putBoolean("com.lannelor.activity.order.midprice.show_dialog", dialogIsShown());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (dialogIsShown()) {
            // Dismisses an alert that is still open, since the fragment is being destroyed.
            m_alert.dismiss();
        }
    }

    /**
     * Returns null when the host is not OrderEditActivity; every caller skips its fragment work in
     * that case.
     */
    private OrderEditFragment orderEditFragment() {
        FragmentActivity activity = getActivity();
        if (activity instanceof OrderEditActivity) {
            return ((OrderEditActivity) activity).fragment();
        }
        return null;
    }

    private boolean isPresetEnabled() {
        // True only once the preset branch of onCreateView has assigned all three widgets and a
        // preset has arrived.
        return m_priceCapSpinner != null && m_offsetEditor != null && m_offsetTypeSpinner != null && m_priceCapPreset != null;
    }
}
