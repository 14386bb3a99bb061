/*
 * Holds one drawable resource identifier as a compile-time integer constant.
 */
package com.lanlazo;

public abstract class R$drawable {
   public static final int misnap_error_message_background_ux2 = 2131231797;
}
