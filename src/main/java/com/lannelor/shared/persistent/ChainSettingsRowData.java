/*
 * Lists the option-chain setting choices, grouped into the STRIKES, TIME_PERIOD and TRADING_CLASS
 * sections. Each choice carries an id, the value sent to the server, a translated label and a
 * label for the ellipsis menu; findById looks a choice up by its id within one section.
 */
package com.lannelor.shared.persistent;

import com.lannelor.shared.R;
import com.lannelor.shared.i18n.L;
import com.connection.util.BaseUtils;

import java.util.HashMap;
import java.util.Map;

public enum ChainSettingsRowData {
	/**
	 * Labels are resolved once, when the enum is initialized, so they keep the language that was
	 * active at that time.
	 */
	STRIKES_4("4", L.getString(R.string.STRIKES_4)),
	STRIKES_8("8", L.getString(R.string.STRIKES_8)),
	STRIKES_12("12", L.getString(R.string.STRIKES_12)),
	STRIKES_20("20", L.getString(R.string.STRIKES_20)),
	/**
	 * Unlike the other choices, it has a null server value and a menu label that differs from its
	 * short label.
	 */
	STRIKES_ALL("All", null, L.getString(R.string.ALL), L.getString(R.string.STRIKES_ALL)),
	MONTH_1("1M", L.getString(R.string.MONTH_1)),
	MONTHS_3("3M", L.getString(R.string.MONTHS_3)),
	MONTHS_6("6M", L.getString(R.string.MONTHS_6)),
	YEAR_1("1Y", L.getString(R.string.YEAR_1)),
	YEARS_2("2Y", L.getString(R.string.YEARS_2)),
	MAX("MAX", "MAX", L.getString(R.string.MAX), L.getString(R.string.TIME_PERIOD_MAX)),
	ALL_CLASSES("All Classes", "All Classes", L.getString(R.string.ALL_CLASSES), L.getString(R.string.ALL_TRADING_CLASSES)),
	HIDE_WEEKLIES("Hide Weeklies", L.getString(R.string.HIDE_WEEKLIES));

	/**
	 * Filled by the static block, which runs after all enum constants exist, so the arrays never
	 * hold nulls.
	 */
	private static Map<String, ChainSettingsRowData[]> m_sections = new HashMap<String, ChainSettingsRowData[]>();
	private String m_id;
	private String m_translatedValue;
	private String m_serverValue;
	private String m_ellipsisMenuValue;

	/**
	 * Short form: the server value equals the id, and the menu label equals the translated label.
	 */
	ChainSettingsRowData(String id, String translatedValue) {
		this(id, id, translatedValue, translatedValue);
	}

	ChainSettingsRowData(String id, String serverValue, String translatedValue, String ellipsisMenuValue) {
		m_id = id;
		m_translatedValue = translatedValue;
		m_ellipsisMenuValue = ellipsisMenuValue;
		m_serverValue = serverValue;
	}

	static {
		m_sections.put
			(	
				"STRIKES",
				
				new ChainSettingsRowData[]
					{
						STRIKES_4,
						STRIKES_8,
						STRIKES_12,
						STRIKES_20,
						STRIKES_ALL,
					}
			);

		m_sections.put
			(
				"TIME_PERIOD",
				new ChainSettingsRowData[]
					{
						MONTH_1,
						MONTHS_3,
						MONTHS_6,
						YEAR_1,
						YEARS_2,
						MAX,
					}
			);
		
		m_sections.put
			(
				"TRADING_CLASS",
				new ChainSettingsRowData[]
					{
						ALL_CLASSES,
						HIDE_WEEKLIES,
					}
			);
	}

	/**
	 * Example: findById("TIME_PERIOD", "3M") gives MONTHS_3, but findById("STRIKES", "3M") gives
	 * null; an unknown section also gives null.
	 */
	public static ChainSettingsRowData findById(String section, String exchange) {
		ChainSettingsRowData[] sectionRows = m_sections.get(section);

		if (sectionRows != null) {
			for (ChainSettingsRowData rowData : sectionRows) {
				if (BaseUtils.equals(rowData.id(), exchange))
					return rowData;
			}
		}

		return null;
	}

	public String ellipsisMenuValue() {
		return m_ellipsisMenuValue;
	}

	public String id() {
		return m_id;
	}

	public String serverValue() {
		return m_serverValue;
	}

	public String translatedValue() {
		return m_translatedValue;
	}

}
