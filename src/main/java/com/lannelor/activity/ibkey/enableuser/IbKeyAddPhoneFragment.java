/*
 * Collects a phone number for activation from three inputs: a country typed into an autocomplete
 * field, a number typed through a phone filter, and a phone type picked from a spinner. The
 * country list holds every ISO country plus "XK". It is built once in onCreateGuarded and sorted
 * by localized display name. That sorted array feeds the dropdown adapter and is also
 * binary-searched to map typed text back to a country code. A text watcher keeps m_localeValid in
 * step with the field, and activationClicked forwards a PhoneNumber to the listener only while
 * that flag is true. After a restore, the autocomplete threshold is raised in onCreateViewGuarded
 * and put back in onViewStateRestoredGuarded, so restored text does not open the dropdown.
 */
package com.lannelor.activity.ibkey.enableuser;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Filter;
import android.widget.Spinner;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.lannelor.activity.ibkey.IbKeyBaseFragment;
import com.lannelor.activity.ibkey.PhoneNumberFilter;
import com.lannelor.handydsa.R;
import com.lannelor.shared.i18n.L;
import com.lannelor.shared.ui.TextWatcherAdapter;
import com.lannelor.shared.ui.table.ICriteria;
import com.lannelor.shared.util.BaseUIUtil;
import com.connection.util.BaseUtils;
import com.google.android.material.textfield.TextInputLayout;
import com.ib.ibkey.model.enableuser.PhoneNumber;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

public class IbKeyAddPhoneFragment extends IbKeyBaseFragment {
    /**
     * Saved-state key recording whether the country dropdown was open when state was saved.
     */
    private static final String AUTOCOMPELTE_POPUP_SHOWN = "autocompletePopupShown";

    private TextInputLayout         m_phoneNumberIL;
    private AutoCompleteTextView    m_localeACTV;
    private TextInputLayout         m_localeIL;
    private Spinner                 m_phoneTypeSpinner;
    private OnIbKeyAddPhoneFragmentListener m_listener;
    /**
     * Kept sorted by m_countryName through compareTo, which is the order the binary search in
     * searchCountryCode depends on.
     */
    private LightLocale m_locales[];
    /**
     * Recomputed on every edit of the country field; activationClicked sends nothing while it is
     * false.
     */
    private boolean m_localeValid;

    public interface OnIbKeyAddPhoneFragmentListener{
        void onActivationClicked(PhoneNumber phoneNumber);
    }

    /**
     * compareTo looks only at the localized name. toString returns that name, so the adapter shows
     * it and a picked entry puts exactly that text in the field.
     */
    public static class LightLocale implements Comparable<LightLocale> {
        /**
         * Leaves m_countryNameEn null; searchCountryCode uses this form as a name-only probe.
         */
        public LightLocale(String country_code, String country_name) {
            m_countryCode = country_code;
            m_countryName = country_name;
        }

        /**
         * A Locale with only a region yields that country's name, both in the default locale and
         * in English; for example, "DE" gives "Germany" under an English default.
         */
        public LightLocale(String country_code) {
            m_countryCode = country_code;
            Locale loc = new Locale("", m_countryCode);
            m_countryName = loc.getDisplayCountry();
            m_countryNameEn = loc.getDisplayCountry(Locale.ENGLISH);
        }

        public String m_countryCode;
        public String m_countryName;
        public String m_countryNameEn;

        @Override
        public int compareTo(@NonNull LightLocale other) {
            // Case-insensitive, so the typed text "germany" finds the entry "Germany".
            return m_countryName.compareToIgnoreCase(other.m_countryName);
        }

        @Override
        public String toString() {
            return m_countryName;
        }
    }

    /**
     * getCount and getItem read m_fullList rather than the superclass storage, so publishResults
     * only has to swap that reference. m_originalValues stays the unfiltered source for every
     * filter pass.
     */
    public static class AutoCompleteCountryAdapter extends ArrayAdapter {

        public AutoCompleteCountryAdapter(@NonNull Context context, ArrayList fullList) {
            super(context, R.layout.simple_spinner_dropdown_item_unified, fullList);
            m_fullList = fullList;
            // A separate copy, so the full list survives after m_fullList is replaced by filtered
            // results.
            m_originalValues = new ArrayList(m_fullList);
        }

        @Override
        public int getCount() {
            return m_fullList.size();
        }

        @Nullable
        @Override
        public LightLocale getItem(int i) {
            return (LightLocale) m_fullList.get(i);
        }

        public ArrayList m_fullList;
        public CountryFilter m_filter;
        public final ArrayList m_originalValues;


        @NonNull
        @Override
        public Filter getFilter() {
            // Created once on first request and reused afterwards.
            if (m_filter == null) {
                m_filter = new CountryFilter();
            }
            return m_filter;
        }

        public class CountryFilter extends Filter {

            @Override
            public FilterResults performFiltering(CharSequence prefix) {
                FilterResults results = new FilterResults();

                // When BaseUtils.isNull reports the prefix as null, every original entry is
                // returned in sorted order.
                if (BaseUtils.isNull(prefix)) {
                    ArrayList<LightLocale> list = new ArrayList<>(m_originalValues);
                    results.values = list;
                    results.count = list.size();

                    return results;
                }

                // The prefix is lowercased and has its leading whitespace stripped; trailing
                // spaces are kept and still take part in matching.
                String prefixString = removeLeadingSpaces(prefix.toString().toLowerCase());

                final ArrayList<LightLocale> values = new ArrayList<>();

                //StartWith filter
                ICriteria<String> criteria = new ICriteria<String>() {
                    @Override
                    public boolean accept(String item) {
                        return item.startsWith(prefixString);
                    }
                };
                //Filter by starts with
                for (LightLocale name : (ArrayList<LightLocale>) m_originalValues) {
                    // The starts-with pass runs first, so prefix matches lead the list. For "ge",
                    // Georgia and Germany come before Algeria, which only contains "ge"; within
                    // each pass the order follows the sorted originals.
                    addMatchIfNeeded(values, name, criteria);
                }
                //Contains filter
                ICriteria<String> criteria2 = new ICriteria<String>() {
                    @Override
                    public boolean accept(String item) {
                        return item.contains(prefixString);
                    }
                };
                //Filter by contains, appended after the starts-with matches
                for (LightLocale name : (ArrayList<LightLocale>) m_originalValues) {
                    // The contains pass also accepts every starts-with hit again; addMatchIfNeeded
                    // skips those duplicates.
                    addMatchIfNeeded(values, name, criteria2);
                }

                results.values = values;
                results.count = values.size();

                return results;
            }

            /**
             * Tests the localized name and then the English name, so either language matches.
             * list.contains falls back to Object.equals, because LightLocale does not override it,
             * so each original object is added at most once.
             */
            public final void addMatchIfNeeded(ArrayList list, LightLocale item, ICriteria<String> criteria){
                if (criteria.accept(item.m_countryName.toLowerCase()) && !list.contains(item))
                    list.add(item);
                if (criteria.accept(item.m_countryNameEn.toLowerCase()) && !list.contains(item))
                    list.add(item);
            }


            @Override
            public void publishResults(CharSequence constraint, FilterResults results) {
                // A null result becomes an empty list. An empty result invalidates the data set
                // instead of reporting a change.
                m_fullList = (ArrayList) results.values != null ? (ArrayList) results.values : new ArrayList<>();
                if (results.count > 0)
                    notifyDataSetChanged();
                else
                    notifyDataSetInvalidated();
            }

            /**
             * Skips characters at or below ' ', which covers spaces and control characters; "  fr"
             * becomes "fr". Input made only of such characters becomes "", which startsWith then
             * accepts for every country.
             */
            public final String removeLeadingSpaces(String in)
            {
                int len = in.length();
                int pos = 0;

                for (; pos < len; pos++)
                {
                    if (in.charAt(pos) > ' ') // if charAt(pos) is a printable character
                    {
                        break; // exit loop, pos will hold first non-white space character
                    }
                }
                if (pos > 0)
                {
                    return in.substring(pos, in.length());
                }
                else
                {
                    return in;
                }
            }
        }
    }

    /**
     * Text is valid only when it equals some country's localized name, ignoring case. fixText
     * returns the text unchanged, so nothing is auto-corrected.
     */
    public class LocaleValidator implements AutoCompleteTextView.Validator {

        @Override
        public boolean isValid(CharSequence value) {
            return searchCountryCode(value.toString()) != null;
        }

        @Override
        public CharSequence fixText(CharSequence invalidText) {
            return invalidText;
        }

    }

    private final LocaleValidator           m_localeValidator = new LocaleValidator();
    private int                             m_localeThreshold;

    /**
     * Returns the same array when "XK" is already present; otherwise returns a copy one element
     * longer with "XK" at the end.
     */
    private String[] addKosovoIfMissing(String[] locales) {
        boolean hasXK = false;
        for (int i=0; i<locales.length; i++) {
            if ("XK".equals(locales[i])) {
                hasXK = true;
                break;
            }
        }
        if (hasXK)
            return locales;

        String[] extended = Arrays.copyOf(locales, locales.length + 1);
        extended[extended.length - 1] = "XK";
        return extended;
    }

    private void initLocales() {
        final String[] countryCodes = addKosovoIfMissing(Locale.getISOCountries());
        m_locales = new LightLocale[countryCodes.length];
        for(int i=0; i<countryCodes.length; i++) {
            LightLocale newLocale = new LightLocale(countryCodes[i]);
            m_locales[i] = newLocale;
        }
        // Sorting must come before any searchCountryCode call, because Arrays.binarySearch needs
        // the same ordering that compareTo defines.
        Arrays.sort(m_locales);
    }

    /**
     * Builds a probe that carries only a name; since compareTo ignores the code, the search
     * matches on name alone. Returns null when no country has that name.
     */
    private String searchCountryCode(String countryName) {
        LightLocale searchObj = new LightLocale("", countryName);
        int searchResult = Arrays.binarySearch(m_locales, searchObj);
        if (searchResult >= 0)
            return m_locales[searchResult].m_countryCode;
        return null;
    }

    @Override
    public void onCreateGuarded(Bundle savedInstanceState) {
        // Must run before onCreateViewGuarded, which copies m_locales into the adapter.
        initLocales();
    }

    @Override
    public View onCreateViewGuarded(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View layout =  inflater.inflate(R.layout.ibkey_addphone_fragment, container, false);

        // locale
        m_localeIL = layout.findViewById(R.id.localeInputLayout);
        m_localeACTV = (AutoCompleteTextView) m_localeIL.getEditText();
        // A separate list is handed to the adapter, so filtering never reorders m_locales.
        ArrayList list = new ArrayList();
        list.addAll(Arrays.asList(m_locales));
        AutoCompleteCountryAdapter adapter = new AutoCompleteCountryAdapter(inflater.getContext(), list);
        m_localeACTV.setAdapter(adapter);

        m_localeACTV.setValidator(m_localeValidator);
        m_localeACTV.addTextChangedListener(new TextWatcherAdapter() {
            @Override
            public void afterTextChanged(Editable s) {
                // Runs after every edit, including text filled in from a dropdown pick, so the
                // flag always reflects the current field text.
                m_localeValid = m_localeValidator.isValid(s);
            }
        });
        m_localeACTV.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View focusedView, boolean gotFocus) {
                // The error appears only when the field loses focus while holding non-empty
                // invalid text. Empty text, valid text or regained focus clears it.
                if (!gotFocus && !m_localeValid && m_localeACTV.getText().length() != 0){
                    m_localeIL.setError(L.getString(R.string.IBKEY_INVALID_COUNTRY));
                }
                else
                    clearEditTextError(m_localeIL);
            }
        });

        // Remembers the current threshold and blocks suggestions while the saved text is restored
        // into the field; onViewStateRestoredGuarded checks the same condition to undo this.
        if (savedInstanceState != null && !savedInstanceState.getBoolean(AUTOCOMPELTE_POPUP_SHOWN)) {
            m_localeThreshold = m_localeACTV.getThreshold();
            m_localeACTV.setThreshold(Integer.MAX_VALUE);
        }
        // phone number
        m_phoneNumberIL = layout.findViewById(R.id.phoneNumberInputLayout);
        // Replaces any existing input filters on the number field with PhoneNumberFilter alone.
        m_phoneNumberIL.getEditText().setFilters(new InputFilter[]{new PhoneNumberFilter()});

        // phone type
        m_phoneTypeSpinner = layout.findViewById(R.id.phoneTypeSpinner);
        // The spinner items are the enum constants, which activationClicked casts back from the
        // selected item.
        m_phoneTypeSpinner.setAdapter (new ArrayAdapter<PhoneNumber.PhoneType>(inflater.getContext(),
                R.layout.simple_spinner_dropdown_item_unified, PhoneNumber.PhoneType.values()));

        // activation button
        layout.findViewById(R.id.activationButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activationClicked();
            }
        });

        // user presses ENTER/next button on the keyboard
        BaseUIUtil.setEditorAction(getContext(), m_phoneNumberIL.getEditText(), new Runnable() {
            @Override
            public void run() {
                activationClicked();
            }
        });

		return layout;
	}

    @Override
    public void onViewStateRestoredGuarded(@Nullable Bundle savedInstanceState) {
	    // Uses the same condition as onCreateViewGuarded, so the threshold is restored only where
	    // it was raised.
	    if (savedInstanceState != null && !savedInstanceState.getBoolean(AUTOCOMPELTE_POPUP_SHOWN))
	        m_localeACTV.setThreshold(m_localeThreshold);

        addClearingTextChangedListener(m_phoneNumberIL);
    }

    @Override
    public void onSaveInstanceGuarded(@NonNull Bundle outState) {
        super.onSaveInstanceGuarded(outState);

        // Read back on restore to decide whether to suppress the dropdown.
        outState.putBoolean(AUTOCOMPELTE_POPUP_SHOWN, m_localeACTV.isPopupShowing());
    }

    public void phoneNumberValidity(String validity) {
        // Passing null clears the error shown on the number field.
        m_phoneNumberIL.setError(validity);
    }

    /**
     * The country code is looked up again from the current text; because m_localeValid tracks
     * every edit, the lookup finds a match whenever the flag is true. With a valid country but no
     * listener, nothing happens.
     */
    private void activationClicked() {
        if (m_listener != null && m_localeValid) {
            String localeCode = searchCountryCode(m_localeACTV.getText().toString());
            String phoneNumber = m_phoneNumberIL.getEditText().getText().toString();
            PhoneNumber.PhoneType phoneType = (PhoneNumber.PhoneType) m_phoneTypeSpinner.getSelectedItem();

            PhoneNumber phone = new PhoneNumber(phoneNumber, localeCode, phoneType);
            m_listener.onActivationClicked(phone);
        } else {
            if (!m_localeValid)
                m_localeIL.setError(L.getString(R.string.IBKEY_INVALID_COUNTRY));
        }
    }

    @Override
    public int getSoftInputMode() {
        // Opens the soft keyboard when the screen appears.
        return WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE;
    }

    public void setOnIbKeyAddPhoneFragmentListener(OnIbKeyAddPhoneFragmentListener listener) {
        m_listener = listener;
    }

}
