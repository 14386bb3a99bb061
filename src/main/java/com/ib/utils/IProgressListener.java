/*
 * Receives progress as an integer percentage, as BaseCompressor.pump reports it.
 */
package com.ib.utils;

public interface IProgressListener {
    void progress(int percent);
}
