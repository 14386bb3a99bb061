/*
 * Getter and setter pairs for a long minimum and a long maximum bound.
 */
package chart;

public interface IMinMax {
    long max();

    void max(long max);

    long min();

    void min(long min);
}
