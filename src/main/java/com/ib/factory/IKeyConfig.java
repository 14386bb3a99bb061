package com.ib.factory;

/** {@link IbKeyModuleBridge} interface that defines setters and getters of IB Key module
 * configuration values supplied by the caller. */
public interface IKeyConfig
{
   /**
    * Setters here share the name of their getter and differ only by parameter, as with
    * isUuidChanged.
    */
   int ibKeySleep();
   boolean extendedLog();
   boolean isPublicNetwork();
   boolean isIbKeyQaMode();
   void ibKeyUuidRecoveryDeclined(boolean declined);
   boolean isUuidChanged();
   void isUuidChanged(boolean changed);
   void resetIbKeyData();
   boolean isIbKeySimulateSlowRecoveryCheck();
}
