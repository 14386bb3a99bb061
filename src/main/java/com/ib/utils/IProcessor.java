/*
 * Single-method interface mapping one input value to one result.
 */
package com.ib.utils;

public interface IProcessor<T, R> {
    R process(T op);
}
