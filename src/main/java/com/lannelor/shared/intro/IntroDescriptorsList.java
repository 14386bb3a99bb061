/*
 * Raw ArrayList of intro descriptors; the code that iterates it casts each element to
 * IntroDescriptor.
 */
package com.lannelor.shared.intro;

import java.util.ArrayList;
import java.util.Collection;

public abstract class IntroDescriptorsList extends ArrayList {

  public IntroDescriptorsList() {
  }

  public IntroDescriptorsList(Collection introDescriptors) {
    super(introDescriptors);
  }
}
