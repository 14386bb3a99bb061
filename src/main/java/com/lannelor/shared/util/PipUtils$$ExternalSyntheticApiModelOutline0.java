/*
 * Declares an empty abstract class with no fields or methods.
 */
package com.lannelor.shared.util;

public abstract class PipUtils$$ExternalSyntheticApiModelOutline0 {
}
