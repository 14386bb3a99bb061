/*
 * Holds one generated Android resource id, for an id resource.
 */
package androidx.lifecycle.runtime;

public abstract class R$id
{
 public static final int view_tree_lifecycle_owner = 2131431534;
}
