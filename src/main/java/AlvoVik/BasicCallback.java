/*
 * Callback interface whose success method signals completion without carrying data.
 */
package AlvoVik;

public interface BasicCallback extends IBaseCallback {
  void success();
}
