package com.lannelor.shared.util;

/**
 * Releases resources held by the implementing object.
 */
public interface IDestroyable {
    void destroy();
}
