/*
 * Callback that receives two flags about account recovery eligibility.
 */
package AlvoVik;

public interface RecoveryEligibilityCallback extends IBaseCallback {
    void success(boolean hasRecoveryOptions, boolean hasAnIBKeyActivated);
}
