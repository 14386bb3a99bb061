/*
 * A checked exception with no fields and no message constructor; callers can tell it apart only by
 * its type.
 */
package com.lannelor.shared.activity.melrelia;

public class NoLimitPriceException extends Exception
{
}
