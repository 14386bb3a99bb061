/*
 * Holds a process-wide fragment mode in a static field, single by default. flipFragmentMode
 * toggles it, and only MULTI_FRAGMENT overrides isMultiFragment to return true;
 * BaseSingleFragmentActivity checks it on create to hand off to the multi-fragment activity.
 */
package com.lannelor.activity.base;

public enum FragmentMode
{
    SINGLE_FRAGMENT ,
    MULTI_FRAGMENT
    {
        @Override
        public boolean isMultiFragment()
        {
            return true;
        }
    };

    private static FragmentMode s_fragmentMode = SINGLE_FRAGMENT;

    public static boolean isMultiFragmentMode()
    {
        return s_fragmentMode.isMultiFragment();
    }

    public static boolean isSingleFragmentMode()
    {
        return !s_fragmentMode.isMultiFragment();
    }

    public static void flipFragmentMode()
    {
        s_fragmentMode = s_fragmentMode.isMultiFragment() ? SINGLE_FRAGMENT : MULTI_FRAGMENT;
    }

    public static FragmentMode fragmentMode()
    {
        return s_fragmentMode;
    }

    public boolean isMultiFragment()
    {
        return false;
    }
}
