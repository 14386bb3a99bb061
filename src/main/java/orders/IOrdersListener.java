package orders;

import java.util.List;

/**
 * Receives changed order lists, or the reason a request failed.
 */
public interface IOrdersListener {
  void ordersChanged(List aOrdersOpened, boolean areFromServer);

  void requestFailed(String reason);
}
