/*
 * Declares one callback, redirect, which receives a new host name as a string.
 */
package com.connection.connect;

public interface IBaseLoginProcessor {
    void redirect(String newHost);
}
