package com.ib.keystore;

/**
 * Supplies the key store alias compared against in the simulated retrieval failure.
 */
public interface IStoreKeyAlias
{
    String alias();
}
