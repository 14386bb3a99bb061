/*
 * Holds one study line as a list of StudyPoint values, plus drawing attributes parsed from a
 * '|'-separated attribute string. Long.MAX_VALUE marks an empty point: such points are stored but
 * never counted in the running minimum and maximum. Those start at Long.MAX_VALUE and
 * Long.MIN_VALUE as sentinels and are normalised by recheckMinMax. A line is built from
 * ';'-separated text, then grown by addTick (optionally as a sliding window), patched by
 * updateLastTick, extended at the front by mergePan, or copied whole or cut by the copy
 * constructors. Points are shared by reference everywhere except in the full deep copy.
 */
package history;

import chart.ChartBaseUtils;

import com.connection.util.BaseUtils;
import com.connection.util.StringTokenizer;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import utils.ArString;
import utils.IDeepCopy;
import utils.NamedLogger;
import utils.StringUtils;

public final class StudyLineData implements IDeepCopy {
	/**
	 * The prefix includes this instance's hash code, so log output from different lines can be
	 * told apart.
	 */
	public final NamedLogger m_log = new NamedLogger("35=w StudyLineData " + hashCode() + " : ");

	/**
	 * mergePan prepends and addTick appends, so index 0 is the end that shift mode drops.
	 */
	public final List m_points = new ArrayList();

	/**
	 * Sentinels meaning no valid value yet; updateMinMax moves them and recheckMinMax replaces any
	 * left over.
	 */
	public long m_minValue = Long.MAX_VALUE;
	public long m_maxValue = Long.MIN_VALUE;

	public final String m_lineName;
	public final Integer m_lineScale;
	public String m_lineAttributes;
	public String m_color;
	public StudyLinePlacement m_placement;
	public StudyLineFormat m_format;
	public int m_brush;

	/**
	 * Copies only name, scale, attributes and drawing settings; points stay empty and min/max keep
	 * their sentinels. The Void argument only selects this overload.
	 */
	public StudyLineData(StudyLineData src, Void dummy) {
		m_lineName = src.lineName();
		m_lineScale = src.lineScale();
		m_lineAttributes = src.lineAttributes();
		m_color = src.m_color;
		m_placement = src.m_placement;
		m_format = src.m_format;
		m_brush = src.m_brush;
	}

	public StudyLineData(StudyLineData src, int startN, TimeSeriesPan pan6) {
		this(src, (Void) null);
		// For any pan other than backward the line is left with no points; otherwise startN must
		// lie between 0 and the source point count or subList throws, and the kept points are
		// shared with the source.
		if (pan6.isBackward() == false) {
			m_log.err("StudyLineData data only backward cut is supported!");
			return;
		}
		// copy points
		m_points.addAll(src.m_points.subList(0, startN));
		// validate min/max
		for (Iterator iter = m_points.iterator(); iter.hasNext();) {
			StudyPoint item = (StudyPoint) iter.next();
			// Min/max run over the first startN kept points only.
			updateMinMax(item.value());
		}
	}

	/**
	 * Copy constructor
	 */
	public StudyLineData(StudyLineData src) {
		this(src, (Void) null);
		// Min/max are taken from the source rather than recomputed, and each point is deep-copied.
		m_minValue = src.minValue();
		m_maxValue = src.maxValue();
		for (Iterator iter = src.m_points.iterator(); iter.hasNext();) {
			StudyPoint element = (StudyPoint) iter.next();
			m_points.add(element.deepCopy());
		}
	}

	@Override
	public StudyLineData deepCopy() {
		return new StudyLineData(this);
	}

	/**
	 * Replaces the last point with the incoming point at index value when the names match; a
	 * missing or empty incoming point leaves the line unchanged.
	 */
	public void updateLastTick(StudyLineData incomingStudyData, int value) {
		if (BaseUtils.equals(incomingStudyData.m_lineName, m_lineName)) {
			// => ok we are the same study line
			StudyPoint candidate = null;
			if (incomingStudyData.m_points != null && incomingStudyData.m_points.size() > value) {
				candidate = (StudyPoint) incomingStudyData.m_points.get(value);
			}
			if (candidate == null || candidate.value() == Long.MAX_VALUE) {
				// candidate == null in case of volume histogram
				if (m_log.extLogEnabled()) {
					m_log.debug("Update skipped incoming point can not be located:" + m_lineAttributes + " incoming data:" + incomingStudyData + " i:" + value);
				}
			} else {
				// Min/max only widen here, so the overwritten value still counts: points [3, 8]
				// with max 8, last replaced by 5, keep max 8.
				m_points.set(pointsNum() - 1, candidate);
				updateMinMax(candidate.value());
				if (m_log.extLogEnabled()) {
					m_log.debug("updated:" + candidate);
				}
			}
		} else {
			m_log.err("Invalid study line tick mine" + m_lineAttributes + " incoming:" + incomingStudyData.m_lineAttributes);
		}
	}

	/**
	 * Takes the incoming point at index value, or an empty point when the incoming line is null or
	 * too short, so the line always grows by one before any shift.
	 */
	public void addTick(StudyLineData incomingStudyData, int value, boolean shiftMode) {
		StudyPoint candidate;
		if (incomingStudyData != null) {
			if (incomingStudyData.m_points == null || incomingStudyData.m_points.size() <= value) {
				candidate = emptyPoint();
			} else {
				candidate = (StudyPoint) incomingStudyData.m_points.get(value);
			}
		} else {
			candidate = emptyPoint();
		}
		if (candidate.value() == Long.MAX_VALUE) {
			m_log.warning("Empty point added:" + m_lineAttributes);
		} else {
			if (m_log.extLogEnabled()) {
				m_log.debug("added:" + candidate);
			}
		}
		m_points.add(candidate);
		updateMinMax(candidate.value());
		// Drops the front point to keep the length fixed, and rebuilds min/max only if the dropped
		// value was the current min or max. Example: [9, 5, 3] plus 4 drops 9, the max, and a
		// rescan of [5, 3, 4] gives min 3 and max 5.
		if (shiftMode) {
			// we shift the window so we don't accumulate
			StudyPoint remove = (StudyPoint) m_points.remove(0);
			if (m_maxValue == remove.value() || m_minValue == remove.value()) {
				// recount min/max
				m_minValue = Long.MAX_VALUE;
				m_maxValue = Long.MIN_VALUE;
				for (Iterator iter = m_points.iterator(); iter.hasNext();) {
					StudyPoint point = (StudyPoint) iter.next();
					updateMinMax(point.value());
				}
				recheckMinMax();
			}
		}
	}

	/**
	 * A point with value Long.MAX_VALUE and no error text holds no value.
	 */
	private StudyPoint emptyPoint() {
		return new StudyPoint(Long.MAX_VALUE, null);
	}

	/**
	 * For a backward pan the incoming points go in front of the existing ones, and min/max are
	 * combined through ChartBaseUtils.
	 */
	public void mergePan(StudyLineData incomingStudyData, TimeSeriesPan panLeftToRight) {
		if (BaseUtils.equals(incomingStudyData.m_lineName, m_lineName)) {
			// => ok we are the same study line
			if (panLeftToRight == null || panLeftToRight.isBackward() == false) {
				m_log.err("Unable to process study line pan! Not supported type:" + panLeftToRight);
				return;
			}
			m_minValue = ChartBaseUtils.getMinValid(m_minValue, incomingStudyData.minValue());
			m_maxValue = ChartBaseUtils.getMaxValid(m_maxValue, incomingStudyData.maxValue());
			m_points.addAll(0, incomingStudyData.m_points);
		} else {
			m_log.err("Invalid study line pan mine" + m_lineAttributes + " incoming:" + incomingStudyData.m_lineAttributes);
		}

	}

	@Override
	public String toString() {
		return "StudyLineData[lineName=" + m_lineName + "]";
	}

	public int pointsNum() {
		return m_points.size();
	}

	// Methods reading parsed data

	public long value(int valueIndex) {
		// May return the Long.MAX_VALUE empty marker; valueIndex must be below pointsNum().
		return ((StudyPoint) m_points.get(valueIndex)).value();
	}

	public final String lineAttributes() {
		return m_lineAttributes;
	}

	public String lineName() {
		return m_lineName;
	}

	public Integer lineScale() {
		return m_lineScale;
	}

	public long maxValue() {
		return m_maxValue;
	}

	public long minValue() {
		return m_minValue;
	}

	/**
	 * If no valid value was seen, both bounds become 0; if only one is still a sentinel, it takes
	 * the other's value.
	 */
	public final void recheckMinMax() {
		if (m_minValue == Long.MAX_VALUE && m_maxValue == Long.MIN_VALUE) {
			// reset to 0 no study points => 100% invalid values
			m_minValue = 0L;
			m_maxValue = 0L;
		} else {
			if (m_minValue == Long.MAX_VALUE) {
				// in case of only small part of data is valid
				m_minValue = m_maxValue;
			} else if (m_maxValue == Long.MIN_VALUE) {
				// in case of only small part of data is valid
				m_maxValue = m_minValue;
			}
		}
	}

	/**
	 * Only widens the range and never narrows it, which is why removals need a full rescan, as
	 * addTick does.
	 */
	public final void updateMinMax(long value) {
		if (value == Long.MAX_VALUE) {
			// Invalid/empty point do not update min max
			return;
		}
		if (value < m_minValue) {
			m_minValue = value;
		}
		if (value > m_maxValue) {
			m_maxValue = value;
		}
	}

	/**
	 * Parses ';'-separated values: a token TimeSeriesData treats as null becomes an empty point; a
	 * number becomes a valued point; any other token becomes an empty point carrying that token as
	 * error text, e.g. "abc" gives value Long.MAX_VALUE with error "abc".
	 */
	public StudyLineData(String lineName, String lineData, Integer lineScale, String lineAttributes) {
		m_lineName = lineName;
		m_lineScale = lineScale;
		m_lineAttributes = lineAttributes;

		// The third argument asks for empty tokens, not delimiters, so "1;;2" gives an empty
		// point between 1 and 2.
		StringTokenizer tok = new StringTokenizer(lineData, ";", true);
		while (tok.hasMoreTokens()) {
			String token = tok.nextToken();
			long value = Long.MAX_VALUE;

			Object error = null;
			if (!TimeSeriesData.isNullValue(token)) {
				try {
					value = Long.parseLong(token);
					updateMinMax(value);
					token = null;
				} catch (NumberFormatException e) {
					value = Long.MAX_VALUE;
					// save error string not number
					error = token;
					token = null;
				}
			}
			m_points.add(new StudyPoint(value, (String) error));
		}
		recheckMinMax();

		// With null lineAttributes parsing returns at once, so placement, format and brush keep
		// their unset values.
		parseLineAttributes(lineAttributes);

		if (m_log.extLogEnabled()) {
			m_log.debug("[" + m_lineName + "] minValue=" + m_minValue + ", maxValue=" + m_maxValue + ", lineScale=" + m_lineScale
					+ ", lineAttributes=" + m_lineAttributes);
		}
	}

	public final void parseLineAttributes(String lineAttribute) {
		if (lineAttribute == null)
			return;

		// Each '|' part is matched by prefix, unknown parts are ignored, and a later duplicate
		// wins. Example: "COLOR=red|FORMAT=B" gives colour red, ZERO_BAR format, MAIN placement
		// and brush DEF_BRUSH.
		ArString attrArrays = StringUtils.stringSplit(lineAttribute, "|");
		for (int i = 0; i < attrArrays.size(); i++) {
			String oneAttribute = attrArrays.getString(i);
			if (oneAttribute.startsWith("COLOR=")) {
				m_color = oneAttribute.substring("COLOR=".length());
			} else if (oneAttribute.startsWith("INCHART=")) {
				m_placement = StudyLinePlacement.get(oneAttribute.substring("INCHART=".length()));
			} else if (oneAttribute.startsWith("FORMAT=")) {
				m_format = StudyLineFormat.get(oneAttribute.substring("FORMAT=".length()));
			} else if (oneAttribute.startsWith("BRUSH=")) {
				// A non-numeric BRUSH value throws NumberFormatException; a value of 0 is replaced
				// by DEF_BRUSH below.
				m_brush = Integer.parseInt(oneAttribute.substring("BRUSH=".length()));
			}
		}
		if (m_placement == null) {
			m_placement = StudyLinePlacement.MAIN;
		}
		if (m_format == null) {
			m_format = DEF_FORMAT;
		}
		if (m_brush == 0) {
			m_brush = DEF_BRUSH;
		}
	}

	/**
	 * Mutable shared defaults used by parseLineAttributes for a missing format or a zero brush.
	 */
	public static StudyLineFormat DEF_FORMAT = StudyLineFormat.LINE;
	public static int DEF_BRUSH =1;

	public int getBrush() {
		return m_brush;
	}

	public String getColor() {
		return m_color;
	}

	public StudyLineFormat getFormat() {
		return m_format;
	}

	public StudyLinePlacement getPlacement() {
		return m_placement;
	}

	/**
	 * Supported values : <br/>
	 * "O": main chart<br/>
	 * "1": volume chart<br/>
	 * "2": separate chart <br/>
	 * "3": main chart + separate chart<br/>
	 * "4": separate chart + separate chart<br/>
	 * "5": volume chart + volume histogram in main chart colored
	 * differently<br/>
	 */
	public enum StudyLinePlacement {
		/**
		 * The numeric ids are only returned by id(); get maps the attribute codes separately.
		 */
		MAIN(0), VOLUME(1), SEPARATE_CHART(2), MAIN_SEPARATE(3), SEPARATE_LINES(
				4), VOLUME_HISTOGRAM(5);

		private int m_id;

		private StudyLinePlacement(int id) {
			m_id = id;
		}

		public int id() {
			return m_id;
		}

		/**
		 * The code for MAIN is the letter "O"; a digit "0" or any unknown code also falls back to
		 * MAIN. id must not be null.
		 */
		public static StudyLinePlacement get(String id) {
			if (id.equals("O")) {
				return MAIN;
			}
			if (id.equals("1")) {
				return VOLUME;
			}
			if (id.equals("2")) {
				return SEPARATE_CHART;
			}
			if (id.equals("3")) {
				return MAIN_SEPARATE;
			}
			if (id.equals("4")) {
				return SEPARATE_LINES;
			}
			if (id.equals("5")) {
				return VOLUME_HISTOGRAM;
			}
			return StudyLinePlacement.MAIN;

		}
	}

	/**
	 * Supported values : <br/>
	 * "L": line<br/>
	 * "D": dot - drawn as bars<br/>
	 * "B": bar - this is histogram format where all bars start at zero and end
	 * dot<br/>
	 * "S": segment - line segment where segment size given by the chart size
	 * (time series)
	 */
	public enum StudyLineFormat {
		/**
		 * DOT and ZERO_BAR override isBarType to return true; LINE and SEGMENT keep the default
		 * false.
		 */
		LINE, DOT {
			@Override
			public boolean isBarType() {
				return true;
			}
		}, ZERO_BAR {
			@Override
            public boolean isBarType() {
				return true;
			}
		}, SEGMENT;

		/**
		 * Unknown codes fall back to LINE; format must not be null.
		 */
		public static StudyLineFormat get(String format) {
			if (format.equals("L")) {
				return LINE;
			}
			if (format.equals("D")) {
				return DOT;
			}
			if (format.equals("B")) {
				return ZERO_BAR;
			}
			if (format.equals("S")) {
				return SEGMENT;
			}
			return StudyLineFormat.LINE;
		}

		public boolean isBarType() {
			return false;
		}
	}
}
