package com.lannelor.shared.persistent;

/**
 * Stores Close All Positions data using the default field separator.
 */
public class CAPDataStorage extends BaseEncodableStorage {
//Class is used to store Close All Positions data
}
