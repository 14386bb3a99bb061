/*
 * Resolves a resource or theme attribute id into a color value.
 */
package com.lannelor.shared.activity.combo;

public interface IColorProvider {
    int provideColor(int resourceId);
}
