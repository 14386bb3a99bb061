package com.lannelor.shared.intro;

import com.lannelor.shared.persistent.BasePersistentStorage;
import com.lannelor.shared.persistent.UserPersistentStorage;

import java.util.Arrays;

/**
 * The "new" badges and hints of new features, kept per user. Each shows until the user has seen the
 * feature; for a new user they start as already seen, unless forced.
 */
public class NewIntroManager extends BaseIntroManager.UserPersistentIntroManager {
  /** The key the intro states are stored under in the user storage */
  static final String STORAGE_KEY = "NEW_INTRO_STORAGE";

  public IntroStorage m_introStorage;

  /** Throws when no user is logged in, as there is no user storage then */
  public NewIntroManager() throws UserPersistentStorage.NoUserPersistentStorageException {
  }

  @Override
  public IntroDescriptorsList createIntroDescriptors() {
    return new IntroDescriptorsList(Arrays.asList(
        new NewIntroDescriptor("TRADE_WORLDWIDE"),
        new NewIntroDescriptor("EVENT_TRADER"),
        new NewIntroDescriptor("NEWS_AND_RESEARCH"),
        new NewIntroDescriptor("RECURRING_INVESTMENTS"),
        new NewIntroDescriptor("CASH_QTY"),
        new NewIntroDescriptor("CASH_QTY_BLINK"),
        new NewIntroDescriptor("FRAC_SHARES"))) {};
  }

  @Override
  public void initIntros(boolean newUser) {
    // Only intros without a stored state get their defaults.
    for (Object o : introDescriptors()) {
      IntroDescriptor descriptor = (IntroDescriptor) o;
      if (descriptor.state() == null || descriptor.state() == IntroDescriptor.State.STATE_INITIAL) {
        descriptor.applyDefaults(newUser);
      }
    }
  }

  @Override
  public void loadIntros(BasePersistentStorage storage, IntroDescriptorsList introDescriptors) {
    m_introStorage = new IntroStorage();
    m_introStorage.decode(storage.persistenceStorage().getStr(STORAGE_KEY));
    m_introStorage.loadIntros(introDescriptors);
  }

  @Override
  public void saveIntros(BasePersistentStorage storage, IntroDescriptorsList introDescriptors) {
    m_introStorage.saveIntros(introDescriptors);
    storage.persistenceStorage().put(STORAGE_KEY, m_introStorage.encode());
  }
}
