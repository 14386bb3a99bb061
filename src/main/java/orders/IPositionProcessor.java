/*
 * Callback for an account position result or a failure message.
 */
package orders;

public interface IPositionProcessor
{
    void    onAccountPosition(String msgId, String acct, String posId);

    void    fail(String txt);
}
