/*
 * Callback contract: implementers refresh their own state from a changed Record.
 */
package com.lannelor.shared.md;

import control.Record;

public interface IRecordListenable {
    void updateFromRecord( Record record );
}
