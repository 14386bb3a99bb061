/*
 * Saves Close All Positions data in a preferences store that each subclass supplies, under one
 * fixed key, and reads it back. One shared CAPDataStorage instance serves as the encoder for both
 * directions. A static helper also clears suppressed-message state on the server and in the shared
 * and user storages.
 */
package com.lannelor.shared.persistent;

import com.lannelor.shared.util.BaseUIUtil;
import com.connection.util.BaseUtils;

import java.util.Map;

import notify.SuppressedIdsNotifyMessage;

public abstract class BasePersistentStorage {
  public final CAPDataStorage m_capDataStorage;

  public BasePersistentStorage() {
    m_capDataStorage = new CAPDataStorage();

  }

  public void storeCAPData(Map<String, String> data) {
    m_capDataStorage.setData(data);
    // Encodes right after replacing the data, so the stored string holds exactly the given map.
    persistenceStorage().put("close_all_positions_data", m_capDataStorage.encode());
  }

  /**
   * Returns Close All Positions Data
   */
  public Map<String, String> getCAPData() {
    // Reloads from the preferences on every call, replacing the in-memory data; a missing key
    // decodes from "".
    m_capDataStorage.decode(persistenceStorage().getStr("close_all_positions_data", ""));
    return m_capDataStorage.getData();
  }

  public abstract PreferencesWrapper persistenceStorage();

  /** Resets suppressed messages on the server and in shared and user storage */
  public static void clearSuppressedMessages() {
    // The server is sent a single space only when the user has server-suppressed ids.
    if (BaseUtils.isNotNull(BaseUIUtil.getUserSuppressedServerMessagesIds())) {
      SuppressedIdsNotifyMessage.sendSuppressedIds(" ");
    }
    SharedPersistentStorage.instance().resetSuppressedMessages();
    IUserPersistentStorage userPersistentStorage = UserPersistentStorage.instance();
    // The user-level reset is skipped when no user storage exists, and only the shared reset runs.
    if (userPersistentStorage != null) {
      userPersistentStorage.resetServerSuppressedMessages();
      userPersistentStorage.scannerMsgSeen(false);
      userPersistentStorage.muteWebAppsMessages();
    }
  }
}
