/*
 * Callback interface whose success method reports one boolean result.
 */
package AlvoVik;

public interface BasicBinaryCallback extends IBaseCallback {
  void success(final boolean flag);
}
