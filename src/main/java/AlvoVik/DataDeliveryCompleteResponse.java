/*
 * Holds a message type and two name/value pairs, and exposes the second value again as
 * newPassword.
 */
package AlvoVik;

public final class DataDeliveryCompleteResponse {

  public String msgType;
  public String nameCd1;
  public String nameCd2;
  public String value1;
  public String value2;
  public String newPassword;

  public DataDeliveryCompleteResponse(final String msgType, final String nameCd1, final String nameCd2, final String value1, final String value2) {
    this.msgType = msgType;
    this.nameCd1 = nameCd1;
    this.nameCd2 = nameCd2;
    this.value1 = value1;
    this.value2 = value2;
    // newPassword is copied once here, so later assignments to value2 do not change it. toString
    // leaves newPassword out.
    this.newPassword = value2;
  }

  @Override
  public String toString() {
    return msgType+", (" + nameCd1 + ":"+ value1 + "), (" + nameCd2 + ":"+ value2 +")";
  }

}
