package com.lannelor.shared.util;

/**
 * General single-result callback.
 */
public interface IBaseCallBack {
    void done(Object result);
}
