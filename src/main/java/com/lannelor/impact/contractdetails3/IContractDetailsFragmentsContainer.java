/*
 * Lets a contract details container be asked to show a named section, and to report a title that
 * may be null.
 */
package com.lannelor.impact.contractdetails3;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public interface IContractDetailsFragmentsContainer {
    void showSection(@NonNull String section);
    @Nullable String title();
}
