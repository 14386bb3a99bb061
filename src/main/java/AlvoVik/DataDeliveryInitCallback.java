/*
 * Callback interface that receives a client send id and method name.
 */
package AlvoVik;

public interface DataDeliveryInitCallback extends IBaseCallback {
  void success(final String clientSendId, final String methodName);
}
