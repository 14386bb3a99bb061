/*
 * Builds the chain settings screen: five sections of selectable rows, grouped into three tabs
 * shown by a ViewPager2 with a TabLayout. Construction must be followed by init, which creates
 * tabs and sections, wires the pager and opens the requested tab. A one-shot layout listener then
 * scrolls to the selected row or, after recreation, restores the viewport and editor focus.
 * restoreDataFromStorage and saveDataToStorage move values between sections and
 * UserPersistentStorage, keeping per-underlying sections under the conidex and the rest in shared
 * maps. saveAndExit warns with a toast on invalid data but finishes with RESULT_OK either way.
 */
package com.lannelor.activity.combo.chainsettings;

import android.app.Activity;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.viewpager2.widget.ViewPager2;

import com.lannelor.handydsa.R;
import com.lannelor.handydsa.TwsApp;
import com.lannelor.shared.i18n.L;
import com.lannelor.shared.persistent.ChainSettingsRowData;
import com.lannelor.shared.persistent.IUserPersistentStorage;
import com.lannelor.shared.persistent.TranslatedValue;
import com.lannelor.shared.persistent.UserPersistentStorage;
import com.lannelor.shared.util.ViewPortRestoreLogic;
import com.connection.util.BaseUtils;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

import java.util.Map;

import utils.S;

public class ChainSettingsLogic {

    public Activity m_activity;
    public ViewGroup m_contentView;
    public ViewPager2 m_pager;
    public TabLayout m_tabsView;
    public ChainSettingsPagerAdapter m_adapter;
    public ChainSettingsTab[] m_tabs;
    public ChainSettingsSection[] m_sections;
    public String m_conidex;
    public String m_defaultSection;
    /**
     * Section id read from saved state in the constructor; after recreation, the first layout pass
     * gives focus to that section's custom editor.
     */
    public String m_giveFocusHere;

    /**
     * Filled by onSaveInstanceState with the id of the section whose selected custom row has
     * focus; once set, later saves reuse it without checking again.
     */
    public String m_sectionWithFocusToRestore;
    /**
     * Bundle key for the focused-section id, written on save and read in the constructor.
     */
    public String SECTION_WITH_FOCUS_TO_RESTORE = "section_with_focus";

    public ChainSettingsLogic(Activity activity, ViewGroup contentView, String underlying_conidex, String default_section, Bundle bundle) {
        m_activity = activity;
        m_contentView = contentView;
        m_conidex = underlying_conidex;
        m_defaultSection = default_section;

        // The bundle is null on first creation, so no focus is restored.
        m_giveFocusHere = bundle != null ? bundle.getString(SECTION_WITH_FOCUS_TO_RESTORE) : null;
    }

    public void init(Bundle savedInstanceState) {
        m_pager = (ViewPager2) m_contentView.findViewById(R.id.viewpager);
        m_tabsView = (TabLayout) m_contentView.findViewById(R.id.tabs);

        m_tabs = initTabs();
        // A limit equal to the tab count (three here) keeps every page's views built, not only the
        // one shown.
        m_pager.setOffscreenPageLimit(m_tabs.length);
        m_adapter = new ChainSettingsPagerAdapter(m_tabs);
        m_pager.setAdapter(m_adapter);

        // Labels come from the adapter's page titles, so tab i always names page i.
        TabLayoutMediator tabLayoutMediator = new TabLayoutMediator(m_tabsView, m_pager, (tab, position) -> tab.setText(m_adapter.getPageTitle(position)));
        tabLayoutMediator.attach();

        // Only on first creation; after recreation the tab selection is left as restored.
        if (savedInstanceState == null) {
            openDefaultTab();
        }

        // Runs once after the first layout: scroll to the selected row or restore the saved viewport and focus
        m_pager.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                ChainSettingsTab tab = getSelectedTab();
                // On first creation the selected tab scrolls to its selected row; otherwise the
                // saved scroll position is applied to the selected tab's content.
                if (savedInstanceState == null) {
                    tab.navigateToSelectedRow();
                }
                else {
                    ViewGroup contentView = getSelectedTab().contentView();
                    if (contentView != null) {
                        new ViewPortRestoreLogic(contentView).restore(savedInstanceState);
                        if (BaseUtils.isNotNull(m_giveFocusHere)) {
                            // Matches by section id; a section without a custom row gets no focus.
                            for (ChainSettingsSection section : m_sections) {
                                if (BaseUtils.equals(section.id(), m_giveFocusHere)) {
                                    ChainSettingsRow row = section.getCustomRow();
                                    if (row != null) {
                                        row.editor().requestFocus();
                                    }
                                }
                            }
                        }
                    }
                    else {
                        S.err("ChainSettingsLogic. Attempted to restore viewport before the UI was initialized!");
                    }
                }
                // Removing the listener makes it run only once, so later layout changes do not
                // scroll again.
                m_pager.removeOnLayoutChangeListener(this);
            }
        });

        m_pager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Called with the page that has just become selected, for that tab alone.
                m_tabs[position].applyDataFromCustomControlIfNeeded();
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
    }

    /**
     * Besides returning the tabs, this fills m_sections; that array's order is the order in which
     * save, restore and validation visit the sections.
     */
    public final ChainSettingsTab[] initTabs() {

        ChainSettingsSection strikeSelectorSection = new ChainSettingsSection(
                m_activity,
                "STRIKES",
                false,
                R.string.STRIKES,
                R.id.strikes,
                new ChainSettingsRow[] {
                new ChainSettingsRow(ChainSettingsRowData.STRIKES_4),
                new ChainSettingsRow(ChainSettingsRowData.STRIKES_8),
                new ChainSettingsRow(ChainSettingsRowData.STRIKES_12),
                new ChainSettingsRow(ChainSettingsRowData.STRIKES_20),
                new ChainSettingsRow(ChainSettingsRowData.STRIKES_ALL),
                new ChainSettingsRow("Custom", L.getString(R.string.CUSTOM), true, InputType.TYPE_CLASS_NUMBER, new ChainSettingsRow.IValidator() {
                    // The custom strike count must parse as an int above zero: "15" passes, while
                    // "0", "-3", "", "12.5" and out-of-range numbers such as "99999999999" fail.
                    @Override
                    public boolean isValid(String value) {
                        boolean valid = false;
                        try {
                            Integer valueInt = Integer.parseInt(value);
                            valid = valueInt > 0;
                        } catch(NumberFormatException ex) {
                        }
                        return valid;
                    }
                }, false)});

        ChainSettingsSection standardDeviationsSection = new ChainSettingsSection(
                m_activity,
                "STANDARD_DEVIATION",
                false,
                R.string.STANDARD_DEVIATIONS,
                R.id.standard_deviations,
                new ChainSettingsRow[] {
                new ChainSettingsRow("1"),
                new ChainSettingsRow("1.5"),
                new ChainSettingsRow("2"),
                new ChainSettingsRow("2.5"),
                new ChainSettingsRow("Custom", L.getString(R.string.CUSTOM), true, InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL, new ChainSettingsRow.IValidator() {
                    // The custom deviation must parse as a double above zero: "0.5" passes, while
                    // "0", "-1" and "" fail.
                    @Override
                    public boolean isValid(String value) {
                        boolean valid = false;
                        try {
                            Double valueDouble = Double.parseDouble(value);
                            valid = valueDouble > 0;
                        } catch(NumberFormatException ex) {
                            valid = false;
                        }
                        return valid;
                    }
                }, false)});

        ChainSettingsSection timePeriodSection = new ChainSettingsSection(
                m_activity,
                "TIME_PERIOD",
                true,
                R.string.TIME_PERIOD,
                R.id.time_period,
                new ChainSettingsRow[] {
                new ChainSettingsRow(ChainSettingsRowData.MONTH_1),
                new ChainSettingsRow(ChainSettingsRowData.MONTHS_3),
                new ChainSettingsRow(ChainSettingsRowData.MONTHS_6),
                new ChainSettingsRow(ChainSettingsRowData.YEAR_1),
                new ChainSettingsRow(ChainSettingsRowData.YEARS_2),
                new ChainSettingsRow(ChainSettingsRowData.MAX)});

        ChainSettingsSection displaySection = new ChainSettingsSection(
                m_activity,
                "DISPLAY",
                false,
                R.string.DISPLAY,
                R.id.days_to_expiry_display,
                new ChainSettingsRow[] {
                new ChainSettingsRow(L.getString(R.string.SHOW_DAYS_TO_LTD_UNDER_EXPIRATION), true)});

        // This constructor takes no title or container ids, unlike the other four.
        ChainSettingsSection tradingClassSection = new ChainSettingsSection(
                m_activity,
                "TRADING_CLASS",
                true,
                new ChainSettingsRow[] {
                new ChainSettingsRow(ChainSettingsRowData.ALL_CLASSES),
                new ChainSettingsRow(ChainSettingsRowData.HIDE_WEEKLIES)});

        m_sections = new ChainSettingsSection[] {
                strikeSelectorSection,
                standardDeviationsSection,
                timePeriodSection,
                displaySection,
                tradingClassSection
        };

        // Strikes and deviations share the first tab, time period and display the second, and
        // trading class stands alone; the last tab gets no layout id.
        return new ChainSettingsTab[] {
                new ChainSettingsTab(R.string.STRIKES, R.layout.chain_settings_strikes_tab, true, strikeSelectorSection, standardDeviationsSection),
                new ChainSettingsTab(R.string.TIME_PERIOD, R.layout.chain_settings_time_period_tab, false, timePeriodSection, displaySection),
                new ChainSettingsTab(R.string.TRADING_CLASS, false, tradingClassSection)
        };
    }

    /**
     * Selects the first tab that contains m_defaultSection, and the mediator then moves the pager
     * there; a null or unknown id changes nothing.
     */
    public final void openDefaultTab() {
        if (BaseUtils.isNotNull(m_defaultSection)) {
            for (int i = 0; i < m_tabs.length; ++i) {
                if (m_tabs[i].containsSection(m_defaultSection)) {
                    m_tabsView.getTabAt(i).select();
                    break;
                }
            }
        }
    }

    public void onSaveInstanceState(Bundle outState) {
        ChainSettingsTab tab = getSelectedTab();
        ViewGroup contentView = tab.contentView();

        // Only the selected tab's sections are checked, and the loop stops at the first selected
        // custom row even if that row's editor is not focused.
        if (BaseUtils.isNull(m_sectionWithFocusToRestore)) {
            for (ChainSettingsSection section : tab.sections()) {
                ChainSettingsRow row = section.getCustomRow();
                if (row != null && row.isSelected()) {
                    if (row.editor().hasFocus())
                        m_sectionWithFocusToRestore = section.id();
                    break;
                }
            }
        }

        outState.putString(SECTION_WITH_FOCUS_TO_RESTORE, m_sectionWithFocusToRestore);
        // The scroll position saved here is the one the layout listener in init restores.
        new ViewPortRestoreLogic(contentView).save(outState);
    }

    public void saveDataToStorage() {
        // Clearing focus first makes a focused custom editor's focus-loss listener store its text
        // in the row before any values are read.
        m_contentView.clearFocus();

        IUserPersistentStorage storage = UserPersistentStorage.instance();
        if (storage != null) {
            Map<String, String> chainSettings = storage.getSharedChainSettingsData();
            Map<String, String> customValues = storage.getSharedChainSettingsCustomValues();
            Map<String, String> underlyingChainSettings = storage.getChainSettingsByUnderlying(m_conidex);

            // Every tab is processed, not only the one that is shown.
            for (ChainSettingsTab tab : m_tabs) {
                tab.applyDataFromCustomControlIfNeeded();
            }

            for (ChainSettingsSection section : m_sections) {
                String section_id = section.id();

                // An invalid section is not written, so the previously stored value stays. A
                // custom row's text is stored even when invalid, so it comes back on restore.
                if (section.uniquePerUnderlying()) {
                    if (section.isValid())
                        underlyingChainSettings.put(section_id, BaseUtils.notNull(section.getValue()));
                }
                else {
                    if (section.isValid())
                        chainSettings.put(section_id, BaseUtils.notNull(section.getValue()));
                    TranslatedValue customRow = section.getCustomRow();
                    if (customRow != null) {
                        customValues.put(section_id, BaseUtils.notNull(customRow.value()));
                    }
                }
            }

            storage.storeSharedChainSettingsData(chainSettings);
            storage.storeSharedChainSettingsCustomValues(customValues);
            storage.storeChainSettingsByUnderlying(m_conidex, underlyingChainSettings);
        }
    }

    /**
     * A key that is missing from storage gives null to setValue, and per-underlying sections
     * always receive a null custom value.
     */
    public void restoreDataFromStorage() {
        IUserPersistentStorage storage = UserPersistentStorage.instance();
        if (storage != null) {
            Map<String, String> chainSettings = storage.getSharedChainSettingsData();
            Map<String, String> customValues = storage.getSharedChainSettingsCustomValues();
            Map<String, String> underlyingChainSettings = storage.getChainSettingsByUnderlying(m_conidex);

            for (ChainSettingsSection section : m_sections) {
                String value = null;
                String customValue = null;

                if (section.uniquePerUnderlying()) {
                    value = underlyingChainSettings.get(section.id());
                }
                else {
                    value = chainSettings.get(section.id());
                    customValue = customValues.get(section.id());
                }

                section.setValue(value, customValue);
            }
        }
    }

    public final ChainSettingsTab getSelectedTab() {
        // The position comes from the TabLayout, which the mediator keeps in step with the pager.
        return m_tabs[m_tabsView.getSelectedTabPosition()];
    }

    public void saveAndExit() {
        // Clearing focus commits any text still in a custom editor before validation. Values reach
        // storage through onPause when the activity finishes.
        m_contentView.clearFocus();
        if (!isDataValid())
            Toast.makeText(TwsApp.instance().getApplicationContext(), R.string.CHAIN_SETTINGS_INVALID_DATA_ON_EXIT, Toast.LENGTH_LONG).show();

        m_activity.setResult(Activity.RESULT_OK, null);
        m_activity.finish();
    }

    /**
     * Stops at the first invalid section; with no sections the result is true.
     */
    public final boolean isDataValid() {
        boolean allDataValid = true;
        for (ChainSettingsSection section : m_sections) {
            if (!section.isValid()) {
                allDataValid = false;
                break;
            }
        }
        return allDataValid;
    }
}
