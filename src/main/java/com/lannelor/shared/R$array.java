/*
 * A single array resource id, looked up by callers through alrafen_fonts.
 */
package com.lannelor.shared;

public abstract class R$array {
    public static final int alrafen_fonts = 2130903041;
}
