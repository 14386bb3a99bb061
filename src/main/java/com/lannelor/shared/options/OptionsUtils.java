package com.lannelor.shared.options;

import com.lannelor.shared.persistent.Config;

import contract.SecType;

import control.Control;
import control.Record;

import java.util.Collection;

/** 
 * Utilities class used mostly for option combos
 */
public abstract class OptionsUtils {
  /**
   * Whether the option wizard is shown instead of the option chain.
   */  
  public static boolean isOptionWizardInsteadOptionChain() {
    boolean isAllowed = Control.instance().allowedFeatures().allowOptionWizard();
    // The wizard is shown only when the feature is allowed and the config does not default to the
    // chain.
    return isAllowed && !Config.INSTANCE.impactOptionsDefaultToChain();
  }

  /**
   * A combo counts as an options combo only if every leg is an option; a combo with no legs
   * passes, since allMatch on an empty stream is true.
   */
  public static boolean isOptionsCombo(Record record) {
    SecType type = record.secTypeObj();
    Collection<Record> legs = record.getLegsList();
    return SecType.isCombo(type) && legs.stream().allMatch(l -> SecType.isOption(l.secTypeObj()));
  }  
}
