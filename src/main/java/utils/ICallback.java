/*
 * Callback contract extending IBaseCallBack with a failure path that carries a message.
 */
package utils;

import com.lannelor.shared.util.IBaseCallBack;

public interface ICallback extends IBaseCallBack {

  void fail(String message);

}
