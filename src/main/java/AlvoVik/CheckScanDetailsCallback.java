package AlvoVik;

/**
 * Delivers a request's details along with both check images.
 */
public interface CheckScanDetailsCallback extends IBaseCallback {
  // details: a particular CS request details
  // checkFront: a binary image of the front of a check
  // checkBack: a binary image of the back of a check
  void success(final CheckScanDetails details, final byte[] checkFront, final byte[] checkBack);
}
