/*
 * Chooses how to confirm the user: a fingerprint dialog when hardware is present and a fingerprint
 * is enrolled, otherwise device PIN or pattern, and reports failure through the callback when
 * neither exists. Subclasses supply the dialog, the PIN flow and the failure text. The constructor
 * and every static check read the Application context stored by initialize(), so initialize() must
 * run first. Both fingerprint checks need the USE_FINGERPRINT permission and turn any exception
 * into false.
 */
package com.ib.fingerprint;

import android.Manifest;
import android.app.Application;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;
import androidx.core.hardware.fingerprint.FingerprintManagerCompat;
import androidx.fragment.app.FragmentManager;

import com.ib.utils.BaseNamedLogger;

/** Helper class that selects appropriate type of authentication: either via fingerprint or
 * via device credentials - PIN/Pattern. Based on capabilities of the mobile device guides
 * user through respective authentication process and reports failure to the caller when
 * no authentication is available. */
public abstract class FingerprintAuthManager
{
   public final IFingerprintAuthCallback m_callback;
   public final FragmentManager m_fragmentMgr;
   public final FingerprintManagerCompat m_fingerPrintManager;

   public IFingerprintAuthCallback callback() { return m_callback; }

   public FragmentManager fragmentMgr() { return m_fragmentMgr; }

   public FingerprintAuthManager(FragmentManager fragmentMgr, IFingerprintAuthCallback callback)
   {
      m_fragmentMgr = fragmentMgr;
      m_callback = callback;
      // Reads s_context, so initialize() must already have run.
      m_fingerPrintManager = FingerprintManagerCompat.from(s_context);
   }

   public static boolean isFingerprintPermissionGranted(Context ctx)
   {
      return ContextCompat.checkSelfPermission(ctx, Manifest.permission.USE_FINGERPRINT)
             == PackageManager.PERMISSION_GRANTED;
   }

   public abstract String authNotAvailableText();

   public abstract void authWithPin();

   public abstract void showFingerprintAuthDialogFragment();

   public void startAuthentication()
   {
      LOG.log("FingerprintAuthManager.startAuthentication()");
      
      if (!isLockOrFingerprintAvailable())
      {
         // Passes finish as true with the callback's own uid, and returns before any
         // authentication UI is shown.
         m_callback.authFailed(authNotAvailableText(), m_callback.callUid(), true);
         return;
      }

      // The availability check above may have passed on the lock alone, so fingerprint is offered
      // only when hardware and enrolment are both present.
      if (hardwareDetected(s_context, m_fingerPrintManager) && hasEnrolledFingerprint())
         showFingerprintAuthDialogFragment();
      else
         authWithPin(); // outside does not need to know the difference between Pattern or PIN
   }

   public final boolean hasEnrolledFingerprint()
   {
      return hasEnrolledFingerprint(s_context, m_fingerPrintManager);
   }

   public static boolean hasEnrolledFingerprint(Context ctx, FingerprintManagerCompat fingerPrintManager)
   {
      return hasNativeEnrolledFingerprint(ctx, fingerPrintManager);
   }

   public static boolean hasNativeEnrolledFingerprint(Context ctx, FingerprintManagerCompat fingerPrintManager)
   {
      try
      {
         // The permission check short-circuits, so the manager is not queried without
         // USE_FINGERPRINT; any exception is logged with flood protection keyed by method name and
         // reported as no fingerprint.
         return isFingerprintPermissionGranted(ctx) && fingerPrintManager.hasEnrolledFingerprints();
      }
      catch (Exception e)
      {
         LOG.warningNoFlood("hasNativeEnrolledFingerprint", "hasNativeEnrolledFingerprint error: " + e);
         return false;
      }
   }

   public static boolean hardwareDetected(Context ctx, FingerprintManagerCompat fingerPrintManager)
   {
      return isNativeHardwareDetected(ctx, fingerPrintManager);
   }

   public static boolean isNativeHardwareDetected(Context ctx, FingerprintManagerCompat fingerPrintManager)
   {
      try
      {
         return isFingerprintPermissionGranted(ctx) && fingerPrintManager.isHardwareDetected();
      }
      catch (Exception e)
      {
         LOG.warningNoFlood("isNativeHardwareDetected", "isNativeHardwareDetected error: " + e);
         return false;
      }
   }

   public static boolean isLockOrFingerprintAvailable()
   {
      // Example: hardware present but nothing enrolled, with a secure keyguard, gives false ||
      // true = true, so startAuthentication falls through to authWithPin.
      return isFingerprintAvailable() || isLockAvailable();
   }

   public static boolean isFingerprintAvailable()
   {
      FingerprintManagerCompat fingerPrintManager = FingerprintManagerCompat.from(s_context);
      // Being static, it builds a fresh manager from s_context on each call.
      return isFingerprintCapable() && hasEnrolledFingerprint(s_context, fingerPrintManager);
   }

   public static boolean isLockAvailable()
   {
      KeyguardManager km = (KeyguardManager) s_context.getSystemService(Context.KEYGUARD_SERVICE);
      boolean result = false;

      // device credentials are set: check that the confirmation screen can be shown
      if (km.isKeyguardSecure())
      {
         // The title and description are placeholders; the intent is only built to test that a
         // credential screen can be resolved and is never started here.
         Intent i = km.createConfirmDeviceCredentialIntent("dummy", "dummy");
         if (i == null)
            LOG.errNoFlood("createConfirmDeviceCredentialIntent", "createConfirmDeviceCredentialIntent returned null! No PIN/Pattern TST!");

         // A null intent, or one no activity resolves, counts as no lock even when the keyguard is
         // secure.
         result = i != null && i.resolveActivity(s_context.getPackageManager()) != null;
      }

      return result;
   }

   public static boolean isFingerprintCapable()
   {
      FingerprintManagerCompat fingerPrintManager = FingerprintManagerCompat.from(s_context);
      return hardwareDetected(s_context, fingerPrintManager);
   }

   public static Application s_context;

   public static BaseNamedLogger LOG;

   // Performs initial setup of the logger and application context
   public static void initialize(BaseNamedLogger logger, Application context)
   {
      LOG = logger;
      s_context = context;
   }
}
