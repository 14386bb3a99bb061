package com.ib.factory;

import android.os.Parcel;
import android.os.Parcelable;

/** Parcelable string object used to pass secrets. It is encrypted whenever instantiated
 * and decrypted only when calling {@link #get()} method. It is parceled in encrypted form. */
public class ParcelableEncryptedString extends EncryptedStringParam implements Parcelable
{
   public static final Creator<ParcelableEncryptedString> CREATOR = new Creator<ParcelableEncryptedString>()
   {
      @Override
      public ParcelableEncryptedString createFromParcel(Parcel in) { return new ParcelableEncryptedString(in); }

      @Override
      public ParcelableEncryptedString[] newArray(int size) { return new ParcelableEncryptedString[size]; }
   };

   public ParcelableEncryptedString(String src) { super(src); }

   public ParcelableEncryptedString() { super(); }

   /**
    * Reads the single string written by writeToParcel; a null written there stays null and empty()
    * returns true.
    */
   public ParcelableEncryptedString(Parcel in) { setEncrypted(in.readString()); }

   @Override
   public int describeContents() { return 0; }

   @Override
   public void writeToParcel(Parcel dest, int flags) { dest.writeString(getEncrypted()); }
}
