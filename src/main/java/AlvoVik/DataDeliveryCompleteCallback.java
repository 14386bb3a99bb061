/*
 * Callback interface that receives a DataDeliveryCompleteResponse on success.
 */
package AlvoVik;

public interface DataDeliveryCompleteCallback extends IBaseCallback {
  void success(final DataDeliveryCompleteResponse ddResponse);
}
