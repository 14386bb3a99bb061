/*
 * Lets a transactions screen container react to a new Intent.
 */
package com.lannelor.shared.orderstrades;

import android.content.Intent;

public interface ITransactionsContainer {
    void onReconfigure(Intent intent);
}
