/*
 * Returns four Intents in two pairs, a start Intent and a matching settings Intent for each of two
 * variants.
 */
package com.lannelor.shared.interfaces;

import android.content.Context;
import android.content.Intent;

public interface ILensHelper {

    Intent getFinLensStartIntent(Context context);

    Intent getFinLensSettingStartIntent(Context context);

    Intent getImpLensStartIntent(Context context);

    Intent getImpLensSettingStartIntent(Context context);


}
