/*
 * Default read-only access key callbacks: onOK and fail only log an error and requestTimeout
 * returns -1, while subclasses still implement onRWSwitch.
 */
package login;

import utils.S;

public abstract class AsyncReadOnlyAccessKeyProcessor implements IReadOnlyAccessKeyProcessor {
    @Override
    public void onOK(String password) {
        S.err("Async RO Access error: message not recoginzed");
    }

    @Override
    public void fail(String message) {
        S.err("Async RO Access error:" + message);
    }

    @Override
    public long requestTimeout() {
        return -1;
    }
}
