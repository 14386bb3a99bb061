/*
 * Models the values of a scrolling number wheel: an arithmetic series from min to max by step,
 * optionally preceded by a list of smaller predefined values that each carry their own step. The
 * chained setters configure the holder, and initSteps must then run to fill the two parallel
 * predefined lists. Those lists are what getValue, indexOf, calculateItemsCount and both getStep
 * methods read. Copying and parcelling carry only scalar fields, so the predefined lists and
 * multiplier start empty or null on the result until initSteps runs again.
 */
package com.lannelor.shared.ui.component;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Pair;
import android.util.Range;

import com.connection.util.BaseUtils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;

import orders.OrderRulesResponse;

import utils.S;

@SuppressWarnings("ClassWithTooManyMethods")
public class WheelAdapterLogicHolder implements Parcelable
{
    public double m_max;
    public double m_min = 0;
    public double m_step;
    public int m_visibleItems;
    public Double m_value;
    public Integer m_multiplier;
    /**
     * Parallel to m_stepsForPredefinedRange: entry i of that list is the step used at value i
     * here, and initSteps always adds to both together.
     */
    public final List<Double> m_predefinedRange = new ArrayList<>();
    public final List<Double> m_stepsForPredefinedRange = new ArrayList<>();
    public boolean m_allowValueLessThanStep;
    public int m_fractionalQty;


    /**
     * The series starts one step above zero and is unbounded above, so step 100 gives 100, 200,
     * 300 and so on.
     */
    public WheelAdapterLogicHolder(Double value, double step)
    {
        value(value);
        step(step);
        min(step);
        max(Double.MAX_VALUE);
    }

    public WheelAdapterLogicHolder(Parcel source)
    {
        // Reads in the same order writeToParcel writes; a null value arrives as 0.0, not null.
        m_value = source.readDouble();
        m_max = source.readDouble();
        m_min = source.readDouble();
        m_step = source.readDouble();
        m_visibleItems = source.readInt();
        m_allowValueLessThanStep = source.readInt() == 1;
        m_fractionalQty = source.readInt();
    }

    public WheelAdapterLogicHolder(WheelAdapterLogicHolder toCopy)
    {
        m_value = toCopy.m_value;
        m_max = toCopy.m_max;
        m_min = toCopy.m_min;
        m_step = toCopy.m_step;
        m_visibleItems = toCopy.m_visibleItems;
        m_allowValueLessThanStep = toCopy.m_allowValueLessThanStep;
        m_fractionalQty = toCopy.m_fractionalQty;
    }

    public boolean isSmallerStepPossible()
    {
        return m_allowValueLessThanStep || !BaseUtils.isNull(m_fractionalQty);
    }

    public double getValue(int index)
    {
        // Predefined values take the first indexes, and the arithmetic series follows them.
        if(m_predefinedRange.size() > index)
        {
            return m_predefinedRange.get(index);
        }
        else
        {
            // With 3 predefined values, min 100 and step 100, index 5 gives 2 * 100 + 100 = 300.
            int unusedItems = index - m_predefinedRange.size();
            return unusedItems * m_step + m_min;
        }
    }

    public int calculateItemsCount()
    {
        // Counts (max - min) / step + 1 series items plus the predefined ones, treating a zero
        // step as 1; min 100, max 1000, step 100 gives 10 series items. With max at
        // Double.MAX_VALUE the narrowing cast clamps the count to Integer.MAX_VALUE.
        return (int) (Math.abs((m_max - m_min) / (m_step == 0f ? 1f : m_step) + 1f) + m_predefinedRange.size());
    }

    public int calculateMaxLength()
    {
        return Math.max(Double.toString(m_max).length(), Double.toString(m_min).length());
    }

    public int indexOf(double from)
    {
        // Predefined values match only by exact double equality.
        int result = m_predefinedRange.indexOf(from);

        if(result != -1)
        {
            return result;
        }

        // Inverts getValue with truncation toward zero: 250 with min 100, step 100 and 3
        // predefined gives 1.5 + 3, so index 4, which maps back to 200.
        return (int) ((from - m_min) / m_step + m_predefinedRange.size());
    }

    public void initSteps()
    {
        // Returns early without clearing, so any earlier lists stay as they were.
        if(!isSmallerStepPossible())
        {
            return;
        }

        if(!m_predefinedRange.isEmpty())
        {
            m_predefinedRange.clear();
        }
        if(!m_stepsForPredefinedRange.isEmpty())
        {
            m_stepsForPredefinedRange.clear();
        }

        // Fractional ranges go first, so the lists stay ascending. With fractionalQty 2,
        // allowValueLessThanStep and step 100 the values run 0.01..0.09 by 0.01, 0.1..0.9 by 0.1,
        // 1..9 by 1, then 10..90 by 10.
        List<Pair<Range<Double>, Double>> stepRangeList = new ArrayList<>();
        if(!BaseUtils.isNull(m_fractionalQty))
        {
            stepRangeList.addAll(createFractionalStepsRange(m_fractionalQty));
        }
        if(m_allowValueLessThanStep)
        {
            stepRangeList.addAll(createDefStepsRange(m_step));
        }

        for(Pair<Range<Double>, Double> stepRange : stepRangeList)
        {
            double currValue;
            Range<Double> range = stepRange.first;
            Double step = adjustValueForWheel(stepRange.second);

            // The upper bound is exclusive. Rounding each sum keeps drift such as
            // 0.30000000000000004 out of the list, so the bound check and later indexOf lookups
            // match.
            for(currValue = range.getLower(); currValue < range.getUpper(); currValue = adjustValueForWheel(currValue + step))
            {
                // A value already present keeps the step it got from the earlier range.
                if(!m_predefinedRange.contains(currValue))
                {
                    m_predefinedRange.add(currValue);
                    m_stepsForPredefinedRange.add(step);
                }
            }
        }
    }

    public double getStep(double value)
    {
        if(S.isNull(m_predefinedRange))
        {
            return m_step;
        }

        int index = m_predefinedRange.indexOf(value);

        // Values above 1 with a fractional part are looked up by their rounded value
        if(index == -1 && value > 1 && hasFractionalPart(value))
        {
            long roundedValue = Math.round(value);
            index = m_predefinedRange.indexOf((double) roundedValue);
        }

        if(index == -1 && value < 1)
        {
            // Truncates to tenths, and below 0.1 to hundredths: 0.37 becomes 0.3 after adjustment,
            // and 0.047 becomes 0.04. Below 0.01 it stays 0 and no lookup is made.
            double tempValue = (int) (value / 0.1) * 0.1;

            if(tempValue == 0)
            {
                tempValue = (int) (value / 0.01) * 0.01;
            }

            value = adjustValueForWheel(tempValue);

            if(tempValue > 0)
            {
                index = m_predefinedRange.indexOf(value);
            }
        }

        if(index != -1)
        {
            return m_stepsForPredefinedRange.get(index);
        }

        // True when the base step is a multiple of 10.
        boolean isWholeStepAfterFractionalPart = !hasFractionalPart(step() / 10);

        if(value < step() && isWholeStepAfterFractionalPart)
        {
            // Below the step, the value snaps down to a multiple of 10: step 100 and value 47 look
            // up 40 and get its step, 10.
            double currValue = Math.floor(value / 10) * 10;
            index = m_predefinedRange.indexOf(currValue);
            if(index != -1)
            {
                return m_stepsForPredefinedRange.get(index);
            }
        }

        // A zero value steps by 1 when 1 is not a valid multiple
        if(S.isZero(value) && !OrderRulesResponse.verifyRequiredMultiple(1.0, m_multiplier))
        {
            return 1.0;
        }

        return m_step;
    }

    /**
     * Step for a change of the wheel value starting at the given value.
     *
     * @param value          value from which the change starts
     * @param subtractValues when true the plain step for the value is returned
     * @return step to apply
     */
    public double getStep(double value, boolean subtractValues)
    {
        // The caller's value is kept; only getStep adjusted its own copy.
        double currentStep = getStep(value);

        if(S.isNull(m_predefinedRange))
        {
            return currentStep;
        }

        if(subtractValues)
        {
            return currentStep;
        }

        // Values in the same whole unit as the base step use the last predefined step
        if(Math.floor(value) == Math.floor(m_step))
        {
            // With the example lists and value 100, this returns 10, the step stored for 90.
            return m_stepsForPredefinedRange.get(m_stepsForPredefinedRange.size() - 1);
        }

        // Otherwise a predefined value takes the step of the entry before it
        if(Math.floor(value) == Math.floor(currentStep))
        {
            // With the example lists, value 10 gets 10 from getStep and then returns 1, the step
            // stored for 9.
            int index = m_predefinedRange.indexOf(value);
            if(index > 0)
            {
                return m_stepsForPredefinedRange.get(index - 1);
            }
        }

        return currentStep;
    }

    public List<Pair<Range<Double>, Double>> createDefStepsRange(double adapterStep)
    {
        List<Pair<Range<Double>, Double>> pairList = new ArrayList<>();
        double currStep = 10.0;

        // Checks whether the step is a multiple of 10.
        boolean isWholeStepAfterFractionalPart = !hasFractionalPart(adapterStep / currStep);

        if(adapterStep > currStep)
        {
            // If the step is not a multiple of 10, the ones range reaches 10 inclusive and no tens
            // range follows; step 25 yields 1..10 by 1. Step 10 itself yields only the empty range
            // from 10 to 10.
            Range<Double> from_0_9_Range = new Range<>(1.0, !isWholeStepAfterFractionalPart ? currStep + 1 : currStep);
            pairList.add(new Pair<>(from_0_9_Range, 1.0));
        }

        if(isWholeStepAfterFractionalPart)
        {
            Range<Double> from_10_adapterStep_Range = new Range<>(currStep, adapterStep);
            pairList.add(new Pair<>(from_10_adapterStep_Range, currStep));
        }

        return pairList;
    }

    public static List<Pair<Range<Double>, Double>> createFractionalStepsRange(int fractionalQty)
    {
        List<Pair<Range<Double>, Double>> pairList = new ArrayList<>();
        double secondRangeStart = 0.1, firstRangeStart = 0.01;
        double lastValueInSecondRange = 1.0, lastValueInFirstRange = 0.1;

        // fractionalQty 1 gives 0.1, so only the tenths range applies; 0 gives 1, so neither
        // applies; 2 or more gives both.
        double smallestStep = 1 / Math.pow(10, fractionalQty);

        if(smallestStep <= firstRangeStart)
        {
            Range<Double> from_001_to_01_Range = new Range<>(firstRangeStart, lastValueInFirstRange);
            pairList.add(new Pair<>(from_001_to_01_Range, firstRangeStart));
        }

        if(smallestStep <= secondRangeStart)
        {
            Range<Double> from_01_to_1_Range = new Range<>(secondRangeStart, lastValueInSecondRange);
            pairList.add(new Pair<>(from_01_to_1_Range, secondRangeStart));
        }

        return pairList;
    }

    public static double adjustValueForWheel(double value)
    {
        if(!hasFractionalPart(value))
        {
            return value;
        }

        // BigDecimal.valueOf uses the shortest decimal form of the double, and four-place half-up
        // rounding then removes binary noise.
        return BigDecimal.valueOf(value).setScale(4, RoundingMode.HALF_UP).doubleValue();
    }

    public static boolean hasFractionalPart(Double value)
    {
        if(S.isNull(value))
        {
            return false;
        }

        // Infinite values have floor equal to ceil, so they count as whole.
        return Math.floor(value) != Math.ceil(value);
    }

    public WheelAdapterLogicHolder createCopy()
    {
        // Shares only the scalar fields, so the copy has empty predefined lists and a null
        // multiplier.
        return new WheelAdapterLogicHolder(this);
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        // A null value is written as 0.0; the field order must stay in step with the Parcel
        // constructor.
        dest.writeDouble(m_value != null ? m_value : 0.0);
        dest.writeDouble(m_max);
        dest.writeDouble(m_min);
        dest.writeDouble(m_step);
        dest.writeInt(m_visibleItems);
        dest.writeInt(m_allowValueLessThanStep ? 1 : 0);
        dest.writeInt(m_fractionalQty);
    }

    public static final Creator<WheelAdapterLogicHolder> CREATOR = new Creator<WheelAdapterLogicHolder>()
    {
        @Override
        public WheelAdapterLogicHolder createFromParcel(Parcel in)
        {
            return new WheelAdapterLogicHolder(in);
        }

        @Override
        public WheelAdapterLogicHolder[] newArray(int size)
        {
            return new WheelAdapterLogicHolder[size];
        }
    };

    public WheelAdapterLogicHolder allowValueLessThanStep(boolean allowSmallerValue)
    {
        m_allowValueLessThanStep = allowSmallerValue;
        return this;
    }

    public WheelAdapterLogicHolder fractionalQty(int fractionalQty)
    {
        m_fractionalQty = fractionalQty;
        return this;
    }

    public double max()
    {
        return m_max;
    }

    public WheelAdapterLogicHolder max(double max)
    {
        this.m_max = max;
        return this;
    }

    public double min()
    {
        return m_min;
    }

    public WheelAdapterLogicHolder min(double min)
    {
        // The first series value; getValue and indexOf both offset from it.
        this.m_min = min;
        return this;
    }

    public WheelAdapterLogicHolder multiplier(Integer multiplier)
    {
        // Read only by getStep to decide whether zero steps by 1.
        this.m_multiplier = multiplier;
        return this;
    }

    public double step()
    {
        return m_step;
    }

    public WheelAdapterLogicHolder step(double step)
    {
        this.m_step = step;
        return this;
    }

    public WheelAdapterLogicHolder value(Double value)
    {
        this.m_value = value;
        return this;
    }

    public Double value()
    {
        return m_value;
    }

    public int visibleItems()
    {
        return m_visibleItems;
    }

    public WheelAdapterLogicHolder visibleItems(int visibleItems)
    {
        // Stored and parcelled here; no calculation in this class reads it.
        this.m_visibleItems = visibleItems;
        return this;
    }
}
