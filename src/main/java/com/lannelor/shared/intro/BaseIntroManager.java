/*
 * Keeps the app's intro descriptors in one list, restores their saved states from a storage the
 * subclass picks, and writes them back after each change. Subclasses supply the list, the storage
 * and the load, save and default steps. The two nested classes differ only in which storage they
 * return. Callers query canBeShown by id and call markIntroAsDone, which persists at once.
 */
package com.lannelor.shared.intro;

import com.lannelor.shared.app.BaseTwsPlatform;
import com.lannelor.shared.persistent.BasePersistentStorage;
import com.lannelor.shared.persistent.Config;
import com.lannelor.shared.persistent.SharedPersistentStorage;
import com.lannelor.shared.persistent.UserPersistentStorage;
import com.connection.util.BaseUtils;

/**
 * Utility for handling and displaying app introduction.
 */
public abstract class BaseIntroManager {
  /** The storage the intro states are persisted to */
  public final BasePersistentStorage m_storage;

  /** The list of all intros that are applicable to the App */
  public final IntroDescriptorsList m_introDescriptors;


  // INITIALIZATION:

  public BaseIntroManager() {
    // These calls run inside the base constructor, so subclass overrides execute before the
    // subclass's own field initializers. The list is created first because loadIntros needs it.
    m_introDescriptors = createIntroDescriptors();
    m_storage = locatePersistentStorage();
    loadIntros(m_storage, m_introDescriptors);
    String lastUpgradeState = Config.INSTANCE.lastUpgradeState();
    // newUser is true only when the stored upgrade state is non-null and equals the NEW_USER code
    // name. Null or any other state gives false.
    boolean newUser = BaseUtils.isNotNull(lastUpgradeState) && lastUpgradeState.equals(BaseTwsPlatform.UpgradeState.NEW_USER.codeName());
    initIntros(newUser);
    // Persists whatever initIntros set, so the defaults reach storage even if no intro is ever
    // marked done.
    saveState();
  }

  public abstract IntroDescriptorsList createIntroDescriptors();

  public abstract void initIntros(boolean newUser);

  public abstract BasePersistentStorage locatePersistentStorage();

  public abstract void loadIntros(BasePersistentStorage storage, IntroDescriptorsList introDescriptors);

  public abstract void saveIntros(BasePersistentStorage storage, IntroDescriptorsList introDescriptors);


  // ================================================================================================================

  public void saveState() {
    // If locatePersistentStorage returned null, saving is skipped and states live only in memory.
    if (m_storage != null) {
      saveIntros(m_storage, m_introDescriptors);
    }
  }

  public void markIntroAsDone(String id) {
    // Every descriptor with a matching id is marked, not just the first. State is saved even when
    // no id matched.
    for (IntroDescriptor ic : (Iterable<IntroDescriptor>) m_introDescriptors) {
      if (ic.id().equals(id)) {
        ic.state(IntroDescriptor.State.DONE);
      }
    }
    saveState();
  }

  /**
   * Returns whether the intro with the specified id can be shown.
   *
   * @return true if the intro is found and can be shown, false otherwise.
   */

  public boolean canBeShown(String id) {
    // Only the first descriptor with this id decides, and an unknown id yields false.
    for (IntroDescriptor ic : (Iterable<IntroDescriptor>) m_introDescriptors) {
      if (ic.id().equals(id)) {
        return ic.canBeShown();
      }
    }
    return false;
  }

  public IntroDescriptorsList introDescriptors() {
    return m_introDescriptors;
  }


  // ================================================================================================================

  public static abstract class UserPersistentIntroManager extends BaseIntroManager {

    @Override
    public UserPersistentStorage locatePersistentStorage() {
      return UserPersistentStorage.storageInstanceGuarded();
    }
  }

  public static abstract class SharedPersistentIntroManager extends BaseIntroManager {

    @Override
    public SharedPersistentStorage locatePersistentStorage() {
      return SharedPersistentStorage.instance();
    }
  }
}
