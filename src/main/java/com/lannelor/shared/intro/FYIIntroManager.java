package com.lannelor.shared.intro;

import com.lannelor.shared.persistent.BasePersistentStorage;
import com.lannelor.shared.persistent.UserPersistentStorage;
import com.connection.util.BaseUtils;
import com.ib.utils.IProcessor;

import feature.fyi.lib.model.FYIBaseIntro;
import feature.fyi.lib.model.FYINotification;

import fyi.intro.IFYIBaseIntroManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Utility for handling and displaying fyi intros.
 */
public class FYIIntroManager extends BaseIntroManager.UserPersistentIntroManager implements IFYIBaseIntroManager {
  /**
   * Built in initIntros; markNotificationRead and unReadIntrosCount dereference it without a null
   * check.
   */
  public List m_fyiIntros;

  /**
   * Base id of the rating prompt intro; the FYI suffix is added through composeFyiIntroId before
   * lookup.
   */
  static final String MOBILE_RATINGS_SOLICITATION = "Mobile_Ratings_Solicitation";

  public FYIIntroManager() {
  }

  @Override
  public void loadIntros(BasePersistentStorage storage, IntroDescriptorsList introDescriptors) {
    // The casts assume the user storage and FYI list types chosen by this class; other types throw
    // ClassCastException.
    loadIntros((UserPersistentStorage) storage, (FYIIntroDescriptorsList) introDescriptors);
  }

  @Override
  public void saveIntros(BasePersistentStorage storage, IntroDescriptorsList introDescriptors) {
    saveIntros((UserPersistentStorage) storage, (FYIIntroDescriptorsList) introDescriptors);
  }

  @Override
  public FYIIntroDescriptorsList createIntroDescriptors() {
    return new FYIIntroDescriptorsList();
  }

  public void loadIntros(UserPersistentStorage storage, FYIIntroDescriptorsList introDescriptors) {
    storage.loadFYIIntros(introDescriptors);
  }

  public void saveIntros(UserPersistentStorage storage, FYIIntroDescriptorsList introDescriptors) {
    storage.saveFYIIntro(introDescriptors);
  }

  @Override
  public void initIntros(boolean newUser) {
    // create intros
    m_fyiIntros = new ArrayList();

    // check applicable
    for (Object introDescriptor : introDescriptors()) {
      FYIIntroDescriptor iC = (FYIIntroDescriptor) introDescriptor;
      throw null;
    }
  }

  @Override
  public boolean markNotificationRead(String id) {
    // Persists the DONE state first, so it sticks even when no matching notification is in
    // m_fyiIntros.
    markIntroAsDone(id);

    for (Iterator<FYINotification> iterator = m_fyiIntros.iterator(); iterator.hasNext(); ) {
      FYINotification intro = iterator.next();
      if (BaseUtils.equals(intro.id(), id)) {
        intro.markRead(true);
        return true;
      }
    }
    return false;
  }

  public void processIntro(IProcessor p) {
    for (Object ic : introDescriptors()) {
      FYIIntroDescriptor iC = (FYIIntroDescriptor) ic;
      tryShow : {

        boolean result = (Boolean) p.process(iC);

        if (!result) {
          // A false result moves on to the next descriptor without saving.
          break tryShow;
        }
        saveState();
        // Exits the outer loop, so at most one descriptor is handled and saved per call.
        break;
      }
    }
  }

  public void resetIntros() {
    // Removes the descriptors themselves, so later lookups find nothing and canBeShown returns
    // false.
    introDescriptors().clear();
    saveState();
  }

  public void showIntroNow(String id) {
    // The composed id is discarded; id is used unchanged afterwards.
    FYIIntroDescriptor.composeFyiIntroId(id);

    for (Object ic : introDescriptors()) {
      FYIIntroDescriptor iC = (FYIIntroDescriptor) ic;
      throw null;
    }
    saveState();
  }

  @Override
  public List introsToInject(List active) {
    // Null or empty list means nothing to inject, returned as an immutable empty list.
    if (m_fyiIntros != null && m_fyiIntros.size() != 0) {
      List<Object> remaining = new ArrayList();
      // Works on a copy so removals do not disturb iteration over m_fyiIntros.
      remaining.addAll(m_fyiIntros);

      for (Iterator<FYIBaseIntro> iterator = m_fyiIntros.iterator(); iterator.hasNext(); ) {
        FYIBaseIntro ps = iterator.next();
        if (active.contains(ps)) {
          remaining.remove(ps);
        }
      }
      return remaining;
    }
    return Collections.emptyList();
  }

  @Override
  public int unReadIntrosCount() {
    int counter = 0;
    // Throws if initIntros has not yet created the list.
    for (FYIBaseIntro intro : ((List<FYIBaseIntro>) m_fyiIntros)) {
      if (!intro.read()) {
        counter++;
      }
    }
    return counter;
  }
}
