/*
 * Interface for plain and warning log messages plus a flag query.
 */
package com.ib.utils;

public interface ICommonFactory {
    void log(String message);
    void warning(String message);
    boolean extLogEnabled();
}
