/*
 * Keeps a string only as hex-encoded ciphertext: set() encrypts with the bridge factory's security
 * seed and get() decrypts it, so a factory must be registered before either runs.
 */
package com.ib.factory;

import android.text.TextUtils;

import com.ib.utils.KsmaCrypt;

public class EncryptedStringParam
{
   public String m_value; // encrypted

   public boolean empty() { return m_value == null; }

   public String getEncrypted() { return m_value; }

   public EncryptedStringParam setEncrypted(String encrypted)
   {
      m_value = encrypted;
      return this;
   }

   public EncryptedStringParam() {}

   public EncryptedStringParam(String value)
   {
      set(value);
   }

   public String get()
   {
      return m_value != null
            ? KsmaCrypt.decrypt(KsmaCrypt.hexToBytes(m_value),
                                IbKeyModuleBridge.factoryImpl().securitySeed())
            : null;
   }

   public void set(String value)
   {
      // Null and empty input both become null, so empty() cannot tell them apart and get() then
      // returns null rather than an empty string.
      if (!TextUtils.isEmpty(value))
         m_value = KsmaCrypt.bytesToHex(KsmaCrypt.encrypt(value,
                                                          IbKeyModuleBridge.factoryImpl().securitySeed()));
      else
         m_value = null;
   }
}
