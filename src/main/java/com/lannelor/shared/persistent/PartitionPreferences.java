package com.lannelor.shared.persistent;

/**
 * The user's partition choices, kept in the user storage: the partition last picked and the last
 * screen visited.
 */
public class PartitionPreferences {
    public final PreferencesWrapper m_prefs;

    public PartitionPreferences(PreferencesWrapper prefs) {
        m_prefs = prefs;
    }

    /** null when none was picked */
    public String getLastSelectedPartitionId() {
        return m_prefs.getStr("LAST_SELECTED_PARTITION_ID");
    }

    public void setLastSelectedPartitionId(String partitionId) {
        m_prefs.put("LAST_SELECTED_PARTITION_ID", partitionId);
    }

    public void recordActivity(Class activityClass) {
        m_prefs.put("LAST_PARTITION_ACTIVITY", activityClass.getName());
    }
}
