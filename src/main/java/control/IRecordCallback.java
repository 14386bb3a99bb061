package control;

public interface IRecordCallback {

    /**
     * Called when record changed
     * @param record the record
     */
    default void onRecordChanged(final Record record) {
    }

    /**
     * Called when record changed
     * @param record the record
     * @param changesSet the changes
     */
    default void onRecordChanged(final Record record, final MktDataChangesSet changesSet) {
        onRecordChanged(record);
    }
}
