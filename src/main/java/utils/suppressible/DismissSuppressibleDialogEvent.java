/*
 * An immutable event holding a single result code, which can be read through the field or through
 * getResultCode().
 */
package utils.suppressible;

public final class DismissSuppressibleDialogEvent {
    public final int resultCode;

    public DismissSuppressibleDialogEvent(int resultCode) {
        this.resultCode = resultCode;
    }

    public final int getResultCode() {
        return resultCode;
    }
}
