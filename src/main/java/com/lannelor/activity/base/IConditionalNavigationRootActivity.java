package com.lannelor.activity.base;

/**
 * Unlike {@link INavigationRootActivity} can be applied to a conditional navigation root.
 */
public interface IConditionalNavigationRootActivity extends INavigationRootActivity
{
    /**
     * Lets the implementer decide at runtime whether it acts as a navigation root.
     */
    boolean isNavigationRoot();
}
