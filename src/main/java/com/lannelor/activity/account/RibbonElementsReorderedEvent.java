package com.lannelor.activity.account;

/**
 * Carries no data; its type alone signals that ribbon elements were reordered.
 */
public final class RibbonElementsReorderedEvent
{
}
