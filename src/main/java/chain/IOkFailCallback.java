/*
 * Completion callback for OptionChainDataModel and OptionChainPageData requests: ok on success,
 * fail with a message.
 */
package chain;

public interface IOkFailCallback {
    public void ok();
    public void fail(String msg);
}
