package AlvoVik;

public interface CheckScanResultCallback extends IBaseCallback {
  void inProgress(); // when we are in the middle of the resolution process
  void completed(final CheckScanDetails details); // when the request is completely processed
  /**
   * This overload is used instead of the details overload when the server reports errors.
   */
  void completed(final CheckScanError[] errors); // when the request is completely processed and server found errors
}
