/*
 * Holds the computed lines of one chart study, named by a config string whose part before the
 * first '|' is the study id. Incoming study lists are matched to this study by equal config, then
 * line by line by line name. Replacing the last tick, appending a tick and prepending a backward
 * pan are each passed on to the matching StudyLineData, and only the first study with an equal
 * config is used. The two copy constructors give either a full deep copy or a backward cut of
 * every line.
 */
package history;

import chart.StudiesSettings;

import com.connection.util.BaseUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import utils.IDeepCopy;

public class StudyData implements IDeepCopy {
    public final String m_studyConfig;
    public String m_studyError;
    /**
     * Raw list of StudyLineData in arrival order; getLineData and linesNum index it directly.
     */
    public final List m_lines = new ArrayList();

    /**
     * Special copy constructor used to cut only part of the history
     */
    public StudyData(StudyData src, int startN, TimeSeriesPan pan5) {
        // Config and error are shared; each line is rebuilt by the StudyLineData cut constructor,
        // which keeps its first startN points and supports only a backward pan.
        m_studyConfig = src.m_studyConfig;
        m_studyError = src.m_studyError;
        for (Iterator iter = src.m_lines.iterator(); iter.hasNext();) {
            StudyLineData dataLine = (StudyLineData) iter.next();
            addLine(new StudyLineData(dataLine, startN, pan5));
        }
    }

    public StudyData(StudyData src) {
        m_studyConfig = src.m_studyConfig;
        m_studyError = src.m_studyError;
        for (Iterator iter = src.m_lines.iterator(); iter.hasNext();) {
            StudyLineData dataLine = (StudyLineData) iter.next();
            // Each line is deep-copied, so later ticks on the copy leave the source lines
            // untouched.
            addLine(dataLine.deepCopy());
        }
    }

    @Override
    public StudyData deepCopy() {
        return new StudyData(this);
    }

    public StudyData(String studyConfig) {
        m_studyConfig = studyConfig;
    }

    public void addLine(StudyLineData lineData) {
        m_lines.add(lineData);
    }

    /**
     * Replaces the last point of each line with the point at incomingIndex from the same-named
     * line; lines without a same-named incoming line keep their last point, and if no study
     * matches nothing changes.
     */
    public void updateLastTick(List otherStudies, int incomingIndex) {
        for (Iterator iter = otherStudies.iterator(); iter.hasNext();) {
            StudyData studyTarget = (StudyData) iter.next();
            if (BaseUtils.equals(m_studyConfig, studyTarget.m_studyConfig)) {
                // => we found correct study

                for (Iterator iterLinesA = m_lines.iterator(); iterLinesA.hasNext();) {
                    StudyLineData lineMine = (StudyLineData) iterLinesA.next();
                    for (Iterator iterLinesB = studyTarget.m_lines.iterator(); iterLinesB.hasNext();) {
                        StudyLineData lineIncoming = (StudyLineData) iterLinesB.next();
                        if (BaseUtils.equals(lineIncoming.lineName(), lineMine.lineName())) {
                            // => we found correct study line
                            lineMine.updateLastTick(lineIncoming, incomingIndex);
                        }
                    }
                }
                break;// as we found the correct study we can safely skip the rest
            }
        }

    }

    public void addTick(List incomingStudies, int incomingIndex, boolean shiftMode) {
        // Working copy of the lines: a line that gets an incoming tick is removed from it, so
        // every line gains a point on each call even when the incoming data has no match.
        List linesToProcess = new ArrayList(m_lines);
        if (incomingStudies != null) {
            for (Iterator iterStudies = incomingStudies.iterator(); iterStudies.hasNext();) {
                StudyData matchingStudyTarget = (StudyData) iterStudies.next();
                if (BaseUtils.equals(m_studyConfig, matchingStudyTarget.m_studyConfig)) {
                    // => we found correct study

                    for (int i = linesToProcess.size() - 1; i >= 0; i--) {
                        StudyLineData lineMine = (StudyLineData) linesToProcess.get(i);
                        for (Iterator iterLinesB = matchingStudyTarget.m_lines.iterator(); iterLinesB.hasNext();) {
                            StudyLineData lineIncoming = (StudyLineData) iterLinesB.next();
                            if (BaseUtils.equals(lineIncoming.lineName(), lineMine.lineName())) {
                                // => we found correct study line
                                lineMine.addTick(lineIncoming, incomingIndex, shiftMode);
                                linesToProcess.remove(lineMine); // unmatched lines get an empty tick below
                            }
                        }
                    }
                    break;// as we found the correct study we can safely skip the rest
                }
            }
        }
        for (Iterator i = linesToProcess.iterator(); i.hasNext();) {
            StudyLineData linePrev = (StudyLineData) i.next();
            // study missing or incomplete in incoming data => add empty tick
            linePrev.addTick(null, incomingIndex, shiftMode);
        }
    }

    /**
     * Prepends the pan points of each same-named line; the line-level call rejects a null or
     * forward pan.
     */
    public void mergePan(List otherStudies, TimeSeriesPan panLeftToRight) {
        for (Iterator iter = otherStudies.iterator(); iter.hasNext();) {
            StudyData studyTarget = (StudyData) iter.next();
            if (BaseUtils.equals(m_studyConfig, studyTarget.m_studyConfig)) {
                // => we found correct study
                for (Iterator iterLinesA = m_lines.iterator(); iterLinesA.hasNext();) {
                    StudyLineData lineMine = (StudyLineData) iterLinesA.next();
                    for (Iterator iterLinesB = studyTarget.m_lines.iterator(); iterLinesB.hasNext();) {
                        StudyLineData lineIncoming = (StudyLineData) iterLinesB.next();
                        if (BaseUtils.equals(lineIncoming.lineName(), lineMine.lineName())) {
                            // => we found correct study line
                            lineMine.mergePan(lineIncoming, panLeftToRight);
                        }
                    }
                }
                break;// as we found the correct study we can safely skip the rest
            }
        }

    }

    @Override
    public String toString() {
        return "StudyData [m_studyConfig=" + m_studyConfig + ", m_studyError=" + m_studyError + ", m_lines=" + m_lines + "]";
    }

    public StudyLineData getLineData(int index) {
        return ((StudyLineData) m_lines.get(index));
    }

    public int linesNum() {
        return m_lines.size();
    }

    public String color() {
        // Returns a fixed colour string when StudiesSettings knows the study id, and null
        // otherwise.
        if (StudiesSettings.getById(getStudyId()) != null) {
            return "#000000";
        }
        return null;
    }

    public String getStudyId() {
        // Example: config "RSI|14" gives id "RSI", while a config with no '|' is returned whole.
        int index = m_studyConfig.indexOf('|');
        if (index == -1) {
            return m_studyConfig;
        }
        return m_studyConfig.substring(0, index);
    }

    public String studyConfig() {
        return m_studyConfig;
    }

    public void studyError(String studyError) {
        m_studyError = studyError;
    }

}
