package com.lannelor.activity.launcher;

import android.widget.ViewAnimator;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * The host's ViewAnimator (ViewFlipper), as a device runs it (registered in robolectric.properties): Robolectric's
 * ShadowViewAnimator switches the shown child by its own index and starts no in or out animation, so the end of the
 * in-animation, which the watchlist's page switch waits for before it subscribes the page's quotes (PageSwiper), never
 * comes. This shadow replaces it and shadows nothing: the framework's own ViewAnimator runs.
 */
@Implements(ViewAnimator.class)
public class HostViewAnimator extends ShadowViewGroup {
}
