/*
 * Android-backed SharedPersistentStorage created once through initInstance from a Context; its
 * constructor also runs initFeatureIntro().
 */
package com.lannelor.shared.persistent;

import android.content.Context;

import utils.S;

/**
 * Shared user & application persistent storage.
 */
public class PersistentStorage extends SharedPersistentStorage {
    public static void initInstance(Context _context) {
        // A second call logs an error and keeps the first instance.
        if (instance() != null) {
            S.err("Persistent storage is already initialized!");
            return;
        }

        instance(new PersistentStorage(_context));
    }

    public PersistentStorage(Context _context) {
        super(_context);
        initFeatureIntro();
    }
}
