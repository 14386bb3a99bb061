/*
 * Declares what the IB Key module needs from the hosting app: the seed used to encrypt stored
 * strings, the Application, platform accessor and error factories, build and locale facts, logging
 * sinks, UI-thread dispatch and push or auth-token helpers.
 */
package com.ib.factory;

import AlvoVik.IPlatformAccessor;
import AlvoVik.KeyCallbackError;
import AlvoVik.PhoneType;

import android.app.Application;

import com.ib.ibkey.BaseIbKeyError;

import java.util.Map;

/** {@link IbKeyModuleBridge} interface that defines commonly used factory methods. */
public interface IKeyModuleFactory
{
   byte[] securitySeed();

   Application app();

   IPlatformAccessor createPlatformAccessor();

   BaseIbKeyError createIbKeyError(KeyCallbackError keyCallbackError);

   String getPhoneTypeLocaleString(PhoneType mobileType);

   boolean isBeta();

   boolean isDailyOrDev();

   String getCountryCode();

   void debug(String msg);

   void err(String msg, Throwable e);

   void log(String msg);

   /**
    * saveAndSend receives the priority flag that NamedLogger passes to writeLog.
    */
   void log(String msg, boolean saveAndSend);

   void warn(String msg);

   boolean extLogEnabled();

   void invokeInUIThread(Runnable command);

   Map getOrCreateAuthTokenNamesMap();

   void startPushIfNeeded();

   void setSeamlessPassedTimestamp();

   String lastSdsaChallenge();

   boolean whiteLabeled();
}
