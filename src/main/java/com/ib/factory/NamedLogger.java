/*
 * Routes each BaseNamedLogger write to the matching logging method of the factory registered in
 * IbKeyModuleBridge; the factory is looked up on every call, so it must be set before the first
 * write.
 */
package com.ib.factory;

import com.ib.utils.BaseNamedLogger;

/** IbKeyModuleBridge version of {@link BaseNamedLogger} implementation. */
public class NamedLogger extends BaseNamedLogger
{
   public NamedLogger(String name) { super(name); }

   public NamedLogger(String name, long floodProtectionInterval) { super(name, floodProtectionInterval); }

   @Override
   public void writeError(String text, Throwable e) { IbKeyModuleBridge.factoryImpl().err(text, e); }

   @Override
   public void writeWarning(String text) { IbKeyModuleBridge.factoryImpl().warn(text); }

   /**
    * priority becomes the factory's saveAndSend flag.
    */
   @Override
   public void writeLog(String text, boolean priority) { IbKeyModuleBridge.factoryImpl().log(text, priority); }

   @Override
   public void writeLog(String text) { IbKeyModuleBridge.factoryImpl().log(text); }

   @Override
   public void writeDebug(String text) { IbKeyModuleBridge.factoryImpl().debug(text); }
}
