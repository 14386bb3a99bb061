package com.lannelor.shared.intro;

/**
 * Description of a new features app intro tip.
 */
public class NewIntroDescriptor extends IntroDescriptor {
  /** When set to true, the intro is not marked DONE by default for a new user */
  public final boolean m_forceShowOnCleanInstall;

  public NewIntroDescriptor(String id) {
    this(id, false);
  }

  public NewIntroDescriptor(String id, boolean forceShowOnCleanInstall) {
    super(id);
    m_forceShowOnCleanInstall = forceShowOnCleanInstall;
  }

  @Override
  public void applyDefaults(boolean initial) {
    // When forced, defaults are applied as for an existing user, so the intro stays showable after
    // a clean install.
    initial = m_forceShowOnCleanInstall ? false : initial;   // hack to show this intro even on clean install
    super.applyDefaults(initial);
  }
}
