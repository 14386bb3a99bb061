/*
 * Caches color ints by id; the getter returns a boxed Integer.
 */
package com.lannelor.shared.util;

public interface IColorMap {
    Integer getColorFromCache(int id);

    void saveColorToCache(int id, int color);
}
