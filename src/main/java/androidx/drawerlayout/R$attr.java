/*
 * Holds one generated Android resource id, for a theme attribute.
 */
package androidx.drawerlayout;

public abstract class R$attr
{
 public static final int drawerLayoutStyle = 2130969139;
}
