/*
 * Holds one auth status constant, where zero means authentication completed.
 */
package control;

public abstract class AuthFlags {
    public static final Integer AUTH_COMPLETED = 0;
}
