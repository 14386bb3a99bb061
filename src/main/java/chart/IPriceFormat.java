/*
 * Turns a long value that is stored multiplied by factor into display text.
 */
package chart;

public interface IPriceFormat {
    String format(long val, long factor);
}
