/*
 * Holds four style resource identifiers as static final int constants inlined at compile time.
 */
package com.lanlazo;

public abstract class R$style {
   public static final int MiSnapProgressDialog = 2132148682;
   public static final int ThemeOverlay_MiSnap = 2132149246;
   public static final int ThemeOverlay_TWS_IbKey_Dark = 2132149248;
   public static final int ThemeOverlay_TWS_IbKey_Light = 2132149250;
}
