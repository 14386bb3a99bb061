/*
 * Reports privacy mode: false for activities not implementing IPrivacyModeHolder, otherwise their
 * privacyMode() result.
 */
package com.lannelor.shared.util;

import android.app.Activity;

import com.lannelor.shared.ui.component.IPrivacyModeHolder;

public abstract class PrivacyUtil
{
    public static boolean isPrivacyMode(Activity ctx)
    {
        return (ctx instanceof IPrivacyModeHolder) && ((IPrivacyModeHolder)ctx).privacyMode();
    }
}
