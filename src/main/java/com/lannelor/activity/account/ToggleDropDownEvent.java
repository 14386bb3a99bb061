package com.lannelor.activity.account;

/**
 * Carries no data; its type alone signals that a dropdown should toggle.
 */
public final class ToggleDropDownEvent
{
}
