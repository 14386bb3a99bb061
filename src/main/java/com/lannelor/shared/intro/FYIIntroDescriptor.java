/*
 * Base for FYI intro tips whose ids carry the "_andr_fi" suffix. The base id is left null.
 */
package com.lannelor.shared.intro;

/**
 * Description of an FYI intro tip.
 */
abstract public class FYIIntroDescriptor extends IntroDescriptor {
  private static final String FYI_INTRO_POSTFIX = "_andr_fi";

  protected FYIIntroDescriptor() {
    super(null);
  }

  public static String composeFyiIntroId(String id) {
    boolean incomingIdEndEqualsPostfix = id.endsWith(FYI_INTRO_POSTFIX);
    // For example, "abc" becomes "abc_andr_fi", while an id already ending in the suffix is
    // returned unchanged.
    return incomingIdEndEqualsPostfix ? id : id + FYI_INTRO_POSTFIX;
  }
}
