/*
 * Callback that receives a single result of type T through done.
 */
package com.lannelor.shared.util;

public interface IBaseCallBack<T> {
    void done(T result);
}
