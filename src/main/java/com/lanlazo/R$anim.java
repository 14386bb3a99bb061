/*
 * Holds integer identifiers for three animation resources as compile-time constants.
 */
package com.lanlazo;

public abstract class R$anim {
   public static final int misnap_balloon_animation = 2130772009;
   public static final int misnap_fadein = 2130772010;
   public static final int misnap_fadeout = 2130772011;
}
