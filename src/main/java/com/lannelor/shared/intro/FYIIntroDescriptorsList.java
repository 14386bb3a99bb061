/*
 * FYI intro descriptor list with a class-wide TreeSet named IDS, shared by every instance.
 */
package com.lannelor.shared.intro;

import java.util.Set;
import java.util.TreeSet;

public class FYIIntroDescriptorsList extends IntroDescriptorsList {
  public static final Set IDS = new TreeSet();

  public FYIIntroDescriptorsList() {
    for (Object introDescriptor : this) {
      FYIIntroDescriptor descriptor = (FYIIntroDescriptor) introDescriptor;
      throw null;
    }
  }
}
