package com.ib.fingerprint;

/** Callback interface for fingerprint or credentials user authentication. */
public interface IFingerprintAuthCallback
{
   long callUid();
   void authSucceedWithPin(long uid);
   /**
    * Every result carries the uid from callUid() so the receiver can match it to its request.
    */
   void authSucceedWithFingerprint(long uid);

   // error code is ignored; delegates to authFailed(String, long, boolean)
   default void authFailed(int errCode, String text, long uid, boolean finish) { authFailed(text, uid, finish); }

   void authFailed(String text, long uid, boolean finish);
}
