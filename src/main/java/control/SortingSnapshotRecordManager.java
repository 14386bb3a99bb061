/*
 * Makes records with server ids "QQ" plus a static counter shared across instances, which keep
 * their data after unsubscribing.
 */
package control;

import contract.ConidEx;

public class SortingSnapshotRecordManager extends RecordManager {
 public static int s_serverIdCounter = 1;

 public Record createRecord(ConidEx conidEx) {
  Record record = new Record(conidEx, generateServerId());
  record.keepDataOnUnsubscribe( true);
  return record;
 }

 public final String generateServerId() {
  return "QQ" + ( s_serverIdCounter++);
 }
}
