/*
 * Drives the screen that creates or edits a scanner, for a host that implements
 * IEditFiltersProvider. init reads the launch Intent extras and either builds a blank LocalScanner
 * (create mode) or loads an existing one, from JSON or from the manager's list. It then fills the
 * name field, an optional exchange spinner and one editor row per FilterType.
 * FilterAdapterCollection holds those rows, and the selected exchange decides which rows are shown
 * and which values are collected. init must run first: the save, back-key, dialog and state
 * methods all use the views and adapters it sets up, and isDirty compares against the snapshot it
 * takes. EditFilterParcelable carries the name, exchange code and filter values, both as the
 * result extra and across instance-state saves.
 */
package com.lannelor.shared.activity.scanners;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.lannelor.shared.R;
import com.lannelor.shared.i18n.L;
import com.lannelor.shared.util.BaseUIUtil;
import com.connection.util.BaseUtils;
import com.google.android.material.textfield.TextInputLayout;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONObject;

import scanner.CodeText;
import scanner.Deliverable;
import scanner.FilterType;
import scanner.LocalScanner;
import scanner.ScannerContent;
import scanner.ScannerInstrument;
import scanner.ScannerUtil;
import scanner.ScannersManager;

import utils.S;

/**
 * Logic for create new and edit existing scanner dialog
 */
public class EditFiltersActLogic {
    /**
     * Host that supplies the Activity, launch Intent, dialogs and caption; every Activity access
     * goes through it, so init must set it before anything else runs.
     */
    public IEditFiltersProvider m_provider;
    /**
     * Only one of this and m_scannerName is used: edit mode shows this read-only view, while
     * create mode leaves it null and uses m_scannerName.
     */
    public TextView m_scannerNameNonEditable;
    /**
     * Null in edit mode; getScannerName and setScannerName use that null as the switch between the
     * two name views.
     */
    public EditText m_scannerName;
    /**
     * Stays null when the instrument has no exchange types, and every reader checks for that.
     */
    public Spinner m_exchangeSpinner;
    public FilterAdapterCollection m_adapters;
    /**
     * Baseline taken in init only in edit mode; isDirty compares the current state against its
     * extras.
     */
    public Intent m_initialState;
    public LocalScanner m_scanner;
    public boolean m_createMode = false;
    /**
     * Dialog ids go to the host's showDialog, and the host hands them back to onCreateDialog.
     */
    private static final int _SAVE_DIALOG_ID = 22;
    private static final int _ERROR_ALREADY_EXISTS_DIALOG_ID = _SAVE_DIALOG_ID + 1;
    private static final int _EMPTY_SCANNER_NAME_DIALOG_ID = _ERROR_ALREADY_EXISTS_DIALOG_ID + 10;
    public View m_contentView;

    /**
     * Run by the exit dialog's Save button; saveAndExit can still keep the screen open if
     * validation fails.
     */
    public final Runnable SAVE_AND_EXIT_TASK = new Runnable() {
        @Override
        public void run() {
            saveAndExit();
        }
    };
    /**
     * Run by the exit dialog's Discard button.
     */
    public final Runnable EXIT_TASK = new Runnable() {
        @Override
        public void run() {
            exitActivity();
        }
    };

    /**
     * Returns true only when the JSON parses, ScannerContent.createScanner yields content and the
     * manager builds a LocalScanner from it. Null JSON, a null instrument list, a null result at
     * either step or any exception all give false, and exceptions are logged.
     */
    public static boolean canEditScanner(String fenleMexJson) {
        if(fenleMexJson == null) {
            return false;
        }
        List<ScannerInstrument> scInstruments = AScannersManager.instance().scannerInstruments();
        if (scInstruments == null) {
            return false;
        }
        try {
            JSONObject cloudScanner = new JSONObject(fenleMexJson);
            // The name is a placeholder, because the content is only built to test whether it
            // converts and is then dropped.
            ScannerContent content = ScannerContent.createScanner("NameForTest", cloudScanner);
            if (content != null) {
                LocalScanner localScanner = AScannersManager.instance().createLocalScanner(content);
                if (localScanner != null) {
                    return true;
                }
            }
        } catch (Exception ex) {
            S.err("EditFiltersActLogic.canEditScanner", ex);
        }
        return false;
    }

    /**
     * Reads the launch extras NEW_SCANNER, INSTRUMENT_CODE, SCANNER_TYPE_CODE, SCANNER_NAME and
     * CCP_CLOUD_JSON_SCANNER. getExtras is dereferenced directly, so the Intent must carry extras.
     */
    public void init(IEditFiltersProvider provider, View contentView) {
        m_provider = provider;
        m_contentView = contentView;
        Bundle savedInstanceState = getIntent().getExtras();
        m_createMode = savedInstanceState.getBoolean("NEW_SCANNER", false);
        // Must follow the NEW_SCANNER read, since the caption depends on m_createMode.
        setWindowHeaderCaption();
        String instrumentCode = savedInstanceState.getString("INSTRUMENT_CODE");
        // Create mode finds the instrument by INSTRUMENT_CODE, builds empty content for it and
        // sets the scan type from SCANNER_TYPE_CODE.
        if (m_createMode) {
            List<ScannerInstrument> scInstruments = AScannersManager.instance().scannerInstruments();
            int instrumentIdx = ScannerUtil.indexOfCode(scInstruments, instrumentCode);
            ScannerInstrument instrument = scInstruments.get(instrumentIdx);
            String scannerTypeCode = savedInstanceState.getString("SCANNER_TYPE_CODE");
            ScannerContent content = new ScannerContent(instrument.code());
            m_scanner = new LocalScanner(content, instrument);
            m_scanner.scannerContent().scanType(scannerTypeCode);
        } else {
            String scannerName = savedInstanceState.getString("SCANNER_NAME");
            String fenleMexJson = savedInstanceState.getString("CCP_CLOUD_JSON_SCANNER");
            // Edit mode has two sources: JSON under CCP_CLOUD_JSON_SCANNER, turned into content
            // named SCANNER_NAME, or a lookup in the manager's scanners by name and instrument
            // code.
            if(BaseUtils.isNotNull(fenleMexJson)) {
                ScannerContent content = null;
                try {
                    JSONObject cloudScanner = new JSONObject(fenleMexJson);
                    content = ScannerContent.createScanner(scannerName, cloudScanner);
                } catch (Exception ex) {
                    S.err("QuotesScannerModel.onScannerInstruments", ex);
                }
                // Cleared first, so that a parse failure (content still null) falls into the error
                // path below.
                m_scanner = null;
                if (content != null) {
                    m_scanner = AScannersManager.instance().createLocalScanner(content);
                }
                // On failure, the activity finishes with RESULT_CANCELED and a SCANNER_ERROR extra
                // holding the localized message; the return skips all view setup.
                if (m_scanner == null) {
                    S.err(String.format("Failed to edit scanner %s since didn't find instrument for %s", scannerName, fenleMexJson));
                    Intent data = new Intent();
                    data.putExtra("SCANNER_ERROR", L.getString(R.string.SCANNER_SYSTEM_ERROR));
                    setResult(Activity.RESULT_CANCELED, data);
                    finish();
                    return;
                }
            }
            else {
                List<LocalScanner> scanners = mgr().scanners();
                // An empty list goes straight to -1 without calling scannerIndex; a negative index
                // finishes the activity as cancelled with no data.
                int scannerIdx = (scanners.size() > 0)?ScannerUtil.scannerIndex(scanners, scannerName, instrumentCode) : -1;
                if (scannerIdx < 0) {
                    S.err("Edit scanner not found! name=" + scannerName + " instrument=" + instrumentCode);
                    setResult(Activity.RESULT_CANCELED);
                    finish();
                    return;
                }
                m_scanner = scanners.get(scannerIdx);
            }

        }
        // A new scanner gets a name generated by the manager; an existing one keeps its stored
        // name.
        String name = m_createMode ? AScannersManager.instance().generateName(m_scanner) : m_scanner.scannerContent().name();
        View editScannerView = findViewById(R.id.scanner_name_edit);
        // Edit mode hides the editable field and shows a read-only label, so the name cannot
        // change once the scanner exists.
        if(!m_createMode) {
            editScannerView.setVisibility(View.GONE);
            m_scannerName = null;
            m_scannerNameNonEditable = (TextView) findViewById(R.id.scanner_name_display);
            m_scannerNameNonEditable.setVisibility(View.VISIBLE);

        }
        else {
            // R.id.scanner_name_edit is a TextInputLayout; its inner EditText is the name field.
            m_scannerName = ((TextInputLayout) editScannerView).getEditText();
        }
        setScannerName(name);
        ViewGroup filtersPanel = (ViewGroup) findViewById(R.id.filters_panel);
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        // The exchange row is added to filtersPanel before the filter rows, so it sits above them.
        if (m_scanner.instrument().exchangeTypes().size() > 0) {
            initExchange(m_scanner, filtersPanel, inflater);
        }
        List<FilterType> filterTypes = m_scanner.instrument().filterTypes();
        m_adapters = new FilterAdapterCollection(filterTypes, filtersPanel, inflater);
        // Applies the selected exchange's visibility rules to all rows now, rather than waiting
        // for the spinner listener.
        if (m_exchangeSpinner != null) {
            m_adapters.onExchangeSelected(m_exchangeSpinner.getSelectedItem());
        }
        // Loads the stored filter values and only then snapshots the state, so the loaded values
        // count as the baseline rather than as user changes.
        if (!m_createMode) {
            m_adapters.applyValuesFromScanner(m_scanner);
            m_initialState = createResultIntent();
        }
    }

    public void setWindowHeaderCaption() {
        m_provider.setWindowCaption(m_createMode ? R.string.ADVANCED_SCANNER : R.string.EDIT_SCANNER);
    }

    public final Intent getIntent() {
        return m_provider.getIntent();
    }

    public final Activity getActivity() {
        return m_provider.getActivity();
    }

    public View findViewById(int id) {
        return m_contentView.findViewById(id);
    }

    /**
     * Adds a labeled dropdown of the instrument's exchange types, preselects the scanner's stored
     * exchange when found, and disables the spinner when there is only one choice.
     */
    public final void initExchange(LocalScanner scanner, ViewGroup container, LayoutInflater inflater) {
        View row = inflater.inflate(R.layout.labeled_dropdown_editor, null);
        m_exchangeSpinner = (Spinner)row.findViewById(R.id.spinner);
        BaseUIUtil.findTextView(row, R.id.label).setText(R.string.EXCHANGES);
        final List<Deliverable> exchangeTypes = scanner.instrument().exchangeTypes();
        ArrayAdapter<Deliverable> adapter = new ArrayAdapter<Deliverable>(getActivity(), R.layout.custom_combo_text, exchangeTypes);
        adapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item_unified);
        m_exchangeSpinner.setAdapter(adapter);
        m_exchangeSpinner.setEnabled(exchangeTypes.size() > 1);
        // Gives -1 when the stored exchange is not in the list; the spinner then keeps its default
        // position.
        int position = ScannerUtil.indexOfCode(exchangeTypes, scanner.scannerContent().exchangeType());
        if (position > -1) {
            m_exchangeSpinner.setSelection(position);
        }
        // Each new exchange choice re-runs visibility for every filter row; m_adapters is read
        // when the event fires, not when the listener is set.
        m_exchangeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {
                m_adapters.onExchangeSelected(exchangeTypes.get(position));
            }

            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
        container.addView(row);
    }

    /**
     * Called by the host for ids passed to showDialog; unknown ids get null.
     */
    public Dialog onCreateDialog(int id) {
        switch (id) {
            case _ERROR_ALREADY_EXISTS_DIALOG_ID:
                return createWarningDialog(R.string.SCANNER_ALREADY_EXISTS);
            case _EMPTY_SCANNER_NAME_DIALOG_ID:
                return createWarningDialog(R.string.EMPTY_SCANNER_NAME);
            case _SAVE_DIALOG_ID:
                return createExitDialog();
       }
        return null;
    }

    /**
     * Save runs SAVE_AND_EXIT_TASK, Discard runs EXIT_TASK, and Cancel has no task.
     */
    public final Dialog createExitDialog() {
        return BaseUIUtil.createOKCancelDiscardDialog(getActivity(), L.getString(R.string.SCANNER_EDIT_EXIT_MESSAGE), R.string.SAVE, R.string.DISCARD, R.string.CANCEL, SAVE_AND_EXIT_TASK, EXIT_TASK, null);
    }

    public final Dialog createWarningDialog(int messageId) {
        return BaseUIUtil.createMessageDialog(getActivity(), messageId, null);
    }

    /**
     * The extras of a freshly built result Intent, compared with the baseline by isDirty.
     */
    public Bundle getCurrentState() {
        return createResultIntent().getExtras();
    }

    /**
     * Checks only in create mode: the name must be non-empty after trimming, and no scanner for
     * this instrument may already exist under either the raw or the trimmed name. For example, "
     * Gap " checks both " Gap " and "Gap". Each failure shows its warning dialog and returns
     * false. Edit mode always passes, since the name is read-only there.
     */
    public boolean validateSave() {
        String scannerName = getScannerName();
        if(m_createMode) {
            if (BaseUtils.isNull(scannerName) || BaseUtils.isNull(scannerName.trim())) {
                showDialog(_EMPTY_SCANNER_NAME_DIALOG_ID);
                return false;
            }
            if (mgr().scannerContentExists(scannerName, m_scanner.instrument().code()) ||
                    mgr().scannerContentExists(scannerName.trim(), m_scanner.instrument().code())) {
                showDialog(_ERROR_ALREADY_EXISTS_DIALOG_ID);
                return false;
            }
        }
        return true;
    }

    /**
     * On failure the warning dialog is already showing and the activity stays open.
     */
    public void saveAndExit() {
        if (validateSave()) {
            setResult(Activity.RESULT_OK, createResultIntent());
            finish();
        }
    }

    public void setResult(int resultCode, Intent data) {
        getActivity().setResult(resultCode, data);
    }

    public void setResult(int resultCode) {
        getActivity().setResult(resultCode);
    }

    public void finish() {
        getActivity().finish();
    }

    public final void showDialog(int id) {
        m_provider.showDialog(id);
    }

    /**
     * Puts an EditFilterParcelable under EDIT_FILTER_PARCELABLE, plus INSTRUMENT_CODE and
     * SCANNER_TYPE_CODE from the scanner content. The exchange code is null when there is no
     * spinner.
     */
    public Intent createResultIntent() {
        String exchangeCode = null;
        Deliverable selectedDeliverable = null;
        if (m_exchangeSpinner != null) {
            selectedDeliverable = (Deliverable)m_exchangeSpinner.getSelectedItem();
            exchangeCode = selectedDeliverable.code();
        }
        // Filters the manager rejects for the selected exchange are left out; spinner rows at
        // their default selection give "".
        Bundle filterValues = m_adapters.getFiltersData(selectedDeliverable);
        String scannerName = getScannerName();
        // Trims only in create mode, matching validateSave's trimmed check; an edit-mode name is
        // passed as stored.
        if(m_createMode) {
            scannerName = scannerName.trim();
        }
        EditFilterParcelable parcelable = new EditFilterParcelable(scannerName, exchangeCode, filterValues);
        ScannerContent content = m_scanner.scannerContent();
        Intent resultIntent = new Intent();
        resultIntent.putExtra(EditFilterParcelable.EDIT_FILTER_PARCELABLE, parcelable);
        resultIntent.putExtra("INSTRUMENT_CODE", content.instrument());
        resultIntent.putExtra("SCANNER_TYPE_CODE", content.scanType());
        return resultIntent;
    }

    /**
     * Consumes the back key only when isDirty is true, showing the Save/Discard/Cancel dialog;
     * otherwise returns false so the host handles back as usual.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event){
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (isDirty()) {
                showDialog(_SAVE_DIALOG_ID);
                return true;
            }
        }
        return false;
    }

    /**
     * Create mode always counts as dirty. Edit mode rebuilds the current extras and compares them
     * with the init snapshot using BaseUIUtil.equals.
     */
    public final boolean isDirty() {
        if(m_createMode) {
            return true;
        }
        Bundle currentState = getCurrentState();
        Bundle initialState = m_initialState.getExtras();
        return !BaseUIUtil.equals(currentState, initialState);
    }


    /**
     * Restores the name, exchange and filter values from the SAVED_DATA_KEY parcelable written by
     * onSaveInstanceStateGuarded. It writes into views and adapters built by init, so it must run
     * after init; a null bundle does nothing.
     */
    public void onRestoreInstanceStateGuarded(Bundle savedInstanceState) {
        if(savedInstanceState == null) {
            return ;
        }
        EditFilterParcelable parcelable = (EditFilterParcelable) savedInstanceState.getParcelable("SAVED_DATA_KEY");
        setScannerName(parcelable.getScannerName());
        if (m_exchangeSpinner != null) {
            // Selects the entry whose code equals the saved code; if none matches, the current
            // selection stays.
            FilterAdapterCollection.selectOption(m_exchangeSpinner, parcelable.getExchangeCode());
        }
        Bundle filterValues = parcelable.getFilterValues();
        // applyTextOrOptionCode fits this bundle, which holds option codes for spinners and raw
        // text for text rows.
        m_adapters.applyValuesFromBundle(filterValues);
    }

    /**
     * Saves UI state, not result values: generateBundleToStore keeps spinner option codes even at
     * the default selection, where getFiltersData would give "".
     */
    public void onSaveInstanceStateGuarded(Bundle outState) {

        String scannerName = getScannerName();
        Deliverable selectedDeliv = m_exchangeSpinner == null ? null : (Deliverable) m_exchangeSpinner.getSelectedItem();
        String exchangeCode = selectedDeliv == null ? null : selectedDeliv.code();
        Bundle filterValues = m_adapters.generateBundleToStore(selectedDeliv);
        outState.putParcelable("SAVED_DATA_KEY", new EditFilterParcelable(scannerName, exchangeCode, filterValues));
    }

    public static ScannersManager mgr() {
        return AScannersManager.instance();
    }

    /**
     * Row for a filter that has an option list, shown as a labeled spinner of CodeText items.
     */
    public static class SpinnerFilterAdapter extends TextFilterAdapter {

        public SpinnerFilterAdapter(FilterType filterType, LayoutInflater inflater) {
            super(filterType, inflater);
        }

        @Override
        public View initContent(LayoutInflater inflater) {
            return inflater.inflate(R.layout.labeled_dropdown_editor, null);
        }


        /**
         * Fills the spinner with the filter's options, selects the default and uses the hint as
         * the label; the spinner it returns becomes editor().
         */
        @Override
        public View initEditor(View content, String hint) {
            Spinner spinner = (Spinner)content.findViewById(R.id.spinner);
            ArrayAdapter<CodeText> adapter = new ArrayAdapter<CodeText>(content.getContext(), R.layout.custom_combo_text, filterType().options());
            adapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item_unified);
            spinner.setAdapter(adapter);
            spinner.setSelection(filterType().defaultSelection());
            TextView label = (TextView) content.findViewById(R.id.label);
            label.setText(hint);
            return spinner;
        }


        @Override
        public String getOptionCode() {
            return getSpinnerOptionCode((Spinner)editor());
        }

        @Override
        public String getText() {
            return ((CodeText)((Spinner)editor()).getSelectedItem()).text();
        }

        @Override
        public void applyTextOrOptionCode(String textOrOptionCode) {
            FilterAdapterCollection.selectOption((Spinner) editor(), textOrOptionCode);
        }

        /**
         * Returns "" while the default option is selected, so an untouched filter carries an empty
         * value. Otherwise it returns the option's code, or its text when BaseUtils.isNull treats
         * the code as empty. For example, if the default is index 0 and the user picks an option
         * with a null code and text "X", the result is "X".
         */
        @Override
        public String getValue() {
            Spinner spinner = (Spinner) editor();
            if(spinner.getSelectedItemPosition() == filterType().defaultSelection()) {
                return "";
            }
            CodeText selected = (CodeText)spinner.getSelectedItem();
            return BaseUtils.isNull(selected.code()) ? selected.text() : selected.code();
        }

        /**
         * Matches on either text or code, because getValue may have produced either.
         */
        @Override
        public void applyValue(String value) {
            FilterAdapterCollection.selectOptionText((Spinner) editor(), value);
        }
    }

    /**
     * Row for a filter without options: a decimal number field in a labeled layout. The
     * constructor calls the overridable initContent and initEditor, so overrides run before any
     * subclass field is set and must not rely on such fields.
     */
    public static class TextFilterAdapter {
        public final FilterType m_filter;
        public final View m_editor;
        public final View m_content;
        /**
         * A space plus the localized string; it is appended to any label containing
         * "capitalization", in any case.
         */
        public static final String MILLIONS = " " + L.getString(R.string.MILLIONS_R);

        public TextFilterAdapter(FilterType filterType, LayoutInflater inflater) {
            m_filter = filterType;
            m_content = initContent(inflater);
            String label = filterType.toString();
            // For example, a label "Market Capitalization" becomes "Market Capitalization"
            // followed by MILLIONS.
            if(label.toLowerCase().indexOf("capitalization") > -1) {
                label = label + MILLIONS;
            }
            m_editor = initEditor(m_content, label);
        }


        public View initContent(LayoutInflater inflater) {
            return inflater.inflate(R.layout.label_text_editor, null);
        }

        public View initEditor(View content, String hint) {
            TextInputLayout inLay = (TextInputLayout) content.findViewById(R.id.edit_text);
            // Sets the raw input type for a numeric keyboard that accepts decimals; the inner
            // EditText is returned as the editor.
            inLay.getEditText().setRawInputType(InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_FLAG_DECIMAL);
            inLay.getEditText().setImeOptions(EditorInfo.IME_ACTION_DONE);
            inLay.setHint(hint);
            return inLay.getEditText();
        }

        /**
         * Hides the row with GONE when the manager rejects this filter for the exchange; the
         * collection's value methods skip rejected filters in the same way.
         */
        public void updateVisibility(Deliverable selectedDeliv) {
            int visibility = mgr().acceptFilter(selectedDeliv, m_filter)?View.VISIBLE:View.GONE;
            m_content.setVisibility(visibility);
        }

        /**
         * For text rows the option code, the value and the text are all the raw field text.
         */
        public String getOptionCode() {
            return getText();
        }

        public String getText() {
            return ((TextView)editor()).getText().toString();
        }

        public void applyTextOrOptionCode(String textOrOptionCode) {
            ((TextView) editor()).setText(textOrOptionCode);
        }

        public void applyValue(String value) {
            ((TextView) editor()).setText(value);
        }

        public String getValue() {
            return (getText());
        }

        public View content() {
            return m_content;
        }

        public View editor() {
            return m_editor;
        }

        public FilterType filterType() {
            return m_filter;
        }
    }

    /**
     * Carries name, exchange code and filter bundle. writeToParcel and the Parcel constructor must
     * keep the same field order: name, exchange code, bundle.
     */
    public static class EditFilterParcelable implements Parcelable {
        public static String EDIT_FILTER_PARCELABLE = "EDIT_FILTER_PARCELABLE";

        public final Bundle m_filterValues;
        public final String m_exchangeCode;
        public final String m_scannerName;

        public EditFilterParcelable(String scannerName, String exchangeCode, Bundle filterValues) {
            m_scannerName = scannerName;
            m_exchangeCode = exchangeCode;
            m_filterValues = filterValues;
        }

        public EditFilterParcelable(Parcel parcel) {
            m_scannerName = parcel.readString();
            m_exchangeCode = parcel.readString();
            m_filterValues = parcel.readBundle();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        public static final Parcelable.Creator<EditFilterParcelable> CREATOR = new Parcelable.Creator<EditFilterParcelable>() {
            public EditFilterParcelable createFromParcel(Parcel in) {
                return new EditFilterParcelable(in);
            }

            public EditFilterParcelable[] newArray(int size) {
                return new EditFilterParcelable[size];
            }
        };

        public void writeToParcel(Parcel p, int flags) {
            p.writeString(m_scannerName);
            p.writeString(m_exchangeCode);
            p.writeBundle(m_filterValues);
        }

        public String getExchangeCode() {
            return m_exchangeCode;
        }

        public Bundle getFilterValues() {
            return m_filterValues;
        }

        public String getScannerName() {
            return m_scannerName;
        }

        @Override
        public boolean equals(Object o) {
            if(this == o) {
                return true;
            }
            if(o == null || getClass() != o.getClass()) {
                return false;
            }
            EditFilterParcelable oth = (EditFilterParcelable)o;
            return BaseUtils.equals(m_exchangeCode, oth.m_exchangeCode) && BaseUtils.equals(m_scannerName, oth.m_scannerName) && BaseUIUtil.equals(m_filterValues, oth.m_filterValues);
        }
    }

    /**
     * Holds one adapter per FilterType, in list order; construction also appends each row to the
     * container.
     */
    public static class FilterAdapterCollection extends LinkedList<TextFilterAdapter> {
        public FilterAdapterCollection(List<FilterType> filters, ViewGroup container, LayoutInflater inflater) {
            for (FilterType filter : filters) {
                TextFilterAdapter adapter = createFilterAdapter(filter, inflater);
                add(adapter);
                container.addView(adapter.content());
            }
        }

        public static TextFilterAdapter createFilterAdapter(FilterType filter, LayoutInflater inflater) {
            TextFilterAdapter adapter = null;
            // A non-null options list selects a spinner, even when the list is empty.
            if (filter.options() != null) {//this is spinner
                adapter = new SpinnerFilterAdapter(filter, inflater);
            } else {
                adapter = new TextFilterAdapter(filter, inflater);
            }
            return adapter;
        }

        /**
         * The argument must be a Deliverable or null.
         */
        public void onExchangeSelected(Object selected) {
            Deliverable selectedDeliv = (Deliverable)selected;
            Iterator<TextFilterAdapter> iter = iterator();
            while (iter.hasNext()) {
                TextFilterAdapter f = iter.next();
                f.updateVisibility(selectedDeliv);
            }
        }

        /**
         * Keyed by filter code: option codes for spinners and raw text for text rows, for
         * restoring UI state. Unlike getFiltersData, default spinner selections are kept.
         */
        public Bundle generateBundleToStore(Deliverable selectedDeliv) {
            Bundle filterValues = new Bundle();
            Iterator<TextFilterAdapter> iter = iterator();
            while (iter.hasNext()) {
                TextFilterAdapter f = iter.next();
                boolean acceptFilter = mgr().acceptFilter(selectedDeliv, f.filterType());
                if(acceptFilter) {
                    FilterType theFilter = f.filterType();
                    String filValue = theFilter.options() != null ? f.getOptionCode() : f.getText();
                    filterValues.putString(theFilter.code(), filValue);
                }
            }
            return filterValues;
        }

        public Bundle getFiltersData(Deliverable selectedDeliv) {
            Bundle filterValues = new Bundle();
            Iterator<TextFilterAdapter> iter = iterator();
            while (iter.hasNext()) {
                TextFilterAdapter f = iter.next();
                FilterType theFilter = f.filterType();
                boolean acceptFilter = mgr().acceptFilter(selectedDeliv, theFilter);
                if(acceptFilter) {
                    String filValue = f.getValue() ;
                    filterValues.putString(theFilter.code(), filValue );
                }
            }
            return filterValues;
        }

        /**
         * Keys missing from the bundle leave their rows as they are.
         */
        public void applyValuesFromBundle(Bundle filterValues) {
            Iterator<TextFilterAdapter> iter2 = iterator();
            while (iter2.hasNext()) {
               TextFilterAdapter adap = iter2.next();
               String stored = filterValues.getString(adap.filterType().code());
               if (stored != null) {
                   adap.applyTextOrOptionCode(stored);
               }
            }
        }

        /**
         * Turns the scanner's stored CodeText filters into a bundle of code to text, so a repeated
         * code keeps its last text. Each matching row then gets applyValue; rows with no stored
         * value keep their defaults.
         */
        public void applyValuesFromScanner(LocalScanner scanner) {
            List<CodeText> filterCodeTexts = scanner.scannerContent().filters();
            Bundle bundle = new Bundle(filterCodeTexts.size());
            for(CodeText filterCT : filterCodeTexts) {
                bundle.putString(filterCT.code(), filterCT.text());
            }
            Iterator<TextFilterAdapter> iter = iterator();
            while (iter.hasNext()) {
                TextFilterAdapter adap = iter.next();
                String stored = bundle.getString(adap.filterType().code());
                if (stored != null) {
                    adap.applyValue(stored);
                }
            }
        }


        /**
         * Selects the first item whose code equals optionCode; with no match the selection is
         * unchanged. The adapter items must be CodeText.
         */
        public static void selectOption(Spinner spinner, String optionCode) {
            Adapter adapter = spinner.getAdapter();
            for (int i = 0, size = adapter.getCount(); i < size; i++) {
                if (BaseUtils.equals(((CodeText) adapter.getItem(i)).code(), optionCode)) {
                    spinner.setSelection(i);
                    break;
                }
            }
        }

        /**
         * Like selectOption, but text or code may match; the first matching item wins.
         */
        public static void selectOptionText(Spinner spinner, String optionCodeOrText) {
            Adapter adapter = spinner.getAdapter();
            for (int i = 0, size = adapter.getCount(); i < size; i++) {
                CodeText option = ((CodeText) adapter.getItem(i));
                if (BaseUtils.equals(option.text(), optionCodeOrText) || BaseUtils.equals(option.code(), optionCodeOrText)){
                    spinner.setSelection(i);
                    break;
                }
            }
        }

    }


    /**
     * The selected item must be a CodeText.
     */
    public static String getSpinnerOptionCode(Spinner spinner) {
        CodeText option = (CodeText) spinner.getSelectedItem();
        return option.code();
    }


    /**
     * Reads whichever of the two name views init chose.
     */
    public final String getScannerName() {
        return m_scannerName == null? m_scannerNameNonEditable.getText().toString(): m_scannerName.getText().toString();
    }

    public void setScannerName(String text) {
        if(m_scannerName != null) {
            m_scannerName.setText(text);
        }
        else {
            m_scannerNameNonEditable.setText(text);
        }
    }

    /**
     * Finishes with RESULT_CANCELED and no data, so the caller receives no changes.
     */
    public void exitActivity() {
        setResult(Activity.RESULT_CANCELED);
        finish();
    }
}
