/*
 * Lets an object receive the activity that created it when it asks for one.
 */
package com.lannelor.activity.base;

import android.app.Activity;

public interface ICreatorActivityHolder
{
    void creatorActivity( Activity activity );

    boolean requireCreatorActivity();
}
