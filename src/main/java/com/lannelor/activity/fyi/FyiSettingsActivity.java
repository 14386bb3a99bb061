package com.lannelor.activity.fyi;

import android.os.Bundle;

import f8.FyiLogic;

/**
 * Purpose:<BR>
 * FYI settings screen using the default {@link FyiLogic}.
 */
public final class FyiSettingsActivity extends BaseFyiSettingsActivity
{
    /**
     * No-argument constructor for the platform to instantiate the activity.
     */
    public FyiSettingsActivity()
    {
    }

    @Override
    public FyiLogic createLogic(Bundle savedInstanceState)
    {
        // The logic restores its own state from the bundle, which is null on first creation.
        return new FyiLogic(this, savedInstanceState);
    }
}
