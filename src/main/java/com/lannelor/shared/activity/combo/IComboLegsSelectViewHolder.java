/*
 * Lets callers ask the legs view to refresh its premium display.
 */
package com.lannelor.shared.activity.combo;

public interface IComboLegsSelectViewHolder {
    void updateComboPremium();
}
