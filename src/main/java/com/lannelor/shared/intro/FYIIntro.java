package com.lannelor.shared.intro;

import feature.fyi.lib.model.FYIBaseIntro;

/** Base intro for FYI module */
public abstract class FYIIntro extends FYIBaseIntro {
  /**
   * Each FYI intro supplies the inflater that builds its view.
   */
  public abstract IFYIIntroInflater inflater();
}
