/*
 * Receives the key or failure text for a read-only access request and supplies its timeout.
 */
package login;

public interface IReadOnlyAccessKeyProcessor {
    void onOK(String password_or_key);

    void fail(String text);

    long requestTimeout();

    void onRWSwitch();
}
