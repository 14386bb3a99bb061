/*
 * Declares a single int-returning fakePageIndex accessor for implementing adapters.
 */
package com.lannelor.util;

public interface IFakePageAdapter {
    int fakePageIndex();
}
