/*
 * Read-only view of a chart series used for drawing. It gives indexed time and long value pairs,
 * the value range and the factor that scales values, bar period and start times, annotations, tick
 * and study data, and the PriceRule for formatting. findWidestValue is the only method that takes
 * a range and returns nothing.
 */
package chart;

import control.PriceRule;

import java.util.List;

public interface IGraphData {
    int size();

    long time(int i);

    long value(int i);

    FixDateHolder startTime();

    long minValue();

    long maxValue();

    long widestValue();

    void findWidestValue(long min, long max);

    long period();

    long barLength();

    long initialPeriod();

    FixDateHolder initialStartTime();

    long factor();

    long volumeFactor();

    AnnotationData annotation(int i);

    int annotationSize();

    PriceRule priceRule();

    TickData tickData(int idx);

    ChartType chartType();

    Double changePctThroughPeriod();

    ChartCornerData cornerData();

    List studyData(int i, PriceRule priceRule);

    List lowEdges();

    List priceIncrementIntervals();

    double chartWidthFactor();
}
