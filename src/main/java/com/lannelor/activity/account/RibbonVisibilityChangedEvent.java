package com.lannelor.activity.account;

/**
 * Carries no data; its type alone signals that ribbon visibility changed.
 */
public final class RibbonVisibilityChangedEvent
{
}
