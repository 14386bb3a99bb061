/*
 * Holds one generated Android resource id, for a dimension value.
 */
package androidx.drawerlayout;

public abstract class R$dimen
{
 public static final int def_drawer_elevation = 2131165500;
}
