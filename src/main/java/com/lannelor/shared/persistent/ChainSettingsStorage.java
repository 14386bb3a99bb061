/*
 * Keeps option-chain display settings in four encodable maps and writes each change straight back
 * to preferences under its own key. initChainSettings must run first: when the feature is enabled
 * it loads the defaults or creates and saves them, then decodes the shared data, per-underlying
 * and custom-value strings. Each store method replaces a map's contents and saves its encoded form
 * at once. Per-underlying settings are kept as one nested encoded string per underlying id inside
 * the outer map, and a read returns the defaults when that underlying has nothing stored.
 */
package com.lannelor.shared.persistent;

import com.lannelor.shared.app.BaseTwsPlatform;
import com.connection.util.BaseUtils;

import control.Control;

import java.util.HashMap;
import java.util.Map;

import persistent.FixAbstractConfigMap;

public class ChainSettingsStorage {
    /**
     * it contains default values only
     */
    public final BaseEncodableStorage m_defaultChainSettings = new BaseEncodableStorage();
    /**
     * Shared settings for all chains; on first run they receive STRIKES and DISPLAY from
     * initDefaultDataMap.
     */
    public final BaseEncodableStorage m_sharedChainSettingsDataStorage = new BaseEncodableStorage();
    public final BaseEncodableStorage  m_sharedChainSettingsCustomValuesStorage = new BaseEncodableStorage();
    /**
     * Maps each underlying id to an encoded string holding that underlying's own settings map.
     */
    public final BaseEncodableStorage m_chainSettingsByUnderlyingDataStorage = new BaseEncodableStorage();

    public void initChainSettings(PreferencesWrapper preferencesWrapper) {
        // With the feature off, nothing is read, so all four storages stay as constructed and
        // nothing is written to preferences.
        if (Control.instance().allowedFeatures().allowFopChainCombo()) {
            String defaultChainSettings = preferencesWrapper.getStr("chain_settings_defaults");
            // Only null means the defaults were never saved; any non-null string, even an empty
            // one, takes the decode branch.
            if (defaultChainSettings == null) {
                BaseTwsPlatform.UpgradeState upgradeState = BaseTwsPlatform.UpgradeState.getByCodeName(Config.INSTANCE.lastUpgradeState());
                Map defaultSettings = new HashMap();
                // New users get STRIKES_8 with MONTHS_3, anyone else STRIKES_ALL with MAX; the
                // same call also writes the shared strike and display settings.
                if (BaseTwsPlatform.UpgradeState.NEW_USER == upgradeState) {
                    initDefaultDataMap(preferencesWrapper, defaultSettings, ChainSettingsRowData.STRIKES_8.id(), ChainSettingsRowData.MONTHS_3.id());
                } else {
                    initDefaultDataMap(preferencesWrapper, defaultSettings, ChainSettingsRowData.STRIKES_ALL.id(), ChainSettingsRowData.MAX.id());
                }
                //store defaults
                m_defaultChainSettings.setData(defaultSettings);
                // Saving the defaults here means every later start decodes them instead of
                // recomputing them, even if the upgrade state changes.
                defaultChainSettings = m_defaultChainSettings.encode();
                preferencesWrapper.put("chain_settings_defaults", defaultChainSettings);
            } else {
                m_defaultChainSettings.decode(defaultChainSettings);
            }
            // A missing key reads as an empty string, which is decoded like any stored value.
            String sharedChainSettingsDataStr = preferencesWrapper.getStr("chain_settings_data", "");
            m_sharedChainSettingsDataStorage.decode(sharedChainSettingsDataStr);
            String chainSettingsByUnderlyingDataStr = preferencesWrapper.getStr("chain_settings_by_underlying", "");
            m_chainSettingsByUnderlyingDataStorage.decode(chainSettingsByUnderlyingDataStr);
            String chainSettingsCustomValuesStr = preferencesWrapper.getStr("chain_settings_custom_values", "");
            m_sharedChainSettingsCustomValuesStorage.decode(chainSettingsCustomValuesStr);
        }
    }


    /**
     * Fills the caller's map twice: first with STRIKES and DISPLAY, saved as shared data; then,
     * after clearing, with TIME_PERIOD and TRADING_CLASS, which the caller stores as defaults. So
     * the map the caller gets back holds only the second pair.
     */
    public final void initDefaultDataMap(PreferencesWrapper preferencesWrapper, Map defaultSettings, String strikes, String time_period) {
        defaultSettings.put("STRIKES", strikes);
        defaultSettings.put("DISPLAY", String.valueOf(true));
        storeSharedChainSettingsData(preferencesWrapper, defaultSettings);//set data not as defaults
        // Clearing keeps STRIKES and DISPLAY out of the defaults map the caller saves next.
        defaultSettings.clear();
        defaultSettings.put("TIME_PERIOD", time_period);
        defaultSettings.put("TRADING_CLASS", ChainSettingsRowData.ALL_CLASSES.id());
    }

    /**
     * Replaces the shared data and persists it under "chain_settings_data" in the same call, so
     * memory and preferences stay in step.
     */
    public void storeSharedChainSettingsData(PreferencesWrapper preferencesWrapper, Map data) {
        m_sharedChainSettingsDataStorage.setData(data);
        String chainSettingsDataStr_temp = m_sharedChainSettingsDataStorage.encode();
        preferencesWrapper.put("chain_settings_data", chainSettingsDataStr_temp);
    }

    public Map getSharedChainSettingsData() {
        return m_sharedChainSettingsDataStorage.getData();
    }

    public void storeSharedChainSettingsCustomValues(PreferencesWrapper preferencesWrapper, Map data) {
        m_sharedChainSettingsCustomValuesStorage.setData(data);
        final String chainSettingsDataStr_temp = m_sharedChainSettingsCustomValuesStorage.encode();
        preferencesWrapper.put("chain_settings_custom_values", chainSettingsDataStr_temp);
    }

    public Map getSharedChainSettingsCustomValues() {
        return m_sharedChainSettingsCustomValuesStorage.getData();
    }


    /**
     * The new map is encoded on its own and stored as the value for underlyingConid, overwriting
     * any earlier entry for that id. The whole outer map is then re-encoded and saved.
     */
    public void storeChainSettingsByUnderlying(PreferencesWrapper preferencesWrapper, String underlyingConid, Map data) {
        Map underlyingToChainSettings = m_chainSettingsByUnderlyingDataStorage.getData();
        // Uses RECORDS_SEPARATOR, matching the decoder built in getChainSettingsByUnderlying.
        BaseEncodableStorage baseEncodableStorage = new BaseEncodableStorage(FixAbstractConfigMap.RECORDS_SEPARATOR);
        baseEncodableStorage.setData(data);
        underlyingToChainSettings.put(underlyingConid, baseEncodableStorage.encode());
        m_chainSettingsByUnderlyingDataStorage.setData(underlyingToChainSettings);
        String chainSettingsByUnderlying_temp = m_chainSettingsByUnderlyingDataStorage.encode();
        preferencesWrapper.put("chain_settings_by_underlying", chainSettingsByUnderlying_temp);
    }

    public Map getChainSettingsByUnderlying(String underlyingConid) {
        Map underlyingToChainSettings = m_chainSettingsByUnderlyingDataStorage.getData();
        BaseEncodableStorage baseEncodableStorage = new BaseEncodableStorage(FixAbstractConfigMap.RECORDS_SEPARATOR);
        // notNull guards the lookup for an underlying that was never stored.
        baseEncodableStorage.decode(BaseUtils.notNull((String) underlyingToChainSettings.get(underlyingConid)));
        final Map data = baseEncodableStorage.getData();
        // The fallback is all or nothing: a stored map with even one entry gets no defaults merged
        // in. An unknown id gets TIME_PERIOD and TRADING_CLASS from the defaults.
        if (data.isEmpty()) {
            data.putAll(m_defaultChainSettings.getData());
        }
        return data;
    }
}
