/*
 * Describes a currency by its name, a long description looked up once at construction, and an
 * optional increment set later. Instances sort by name alone.
 */
package beltevia;

import com.lannelor.shared.util.ContractDetailsUtils;

public class Currency implements Comparable<Currency> {

	public final String m_currencyName;
	public final String m_currencyLongName;
	public Integer m_increment;

	public Currency(String name) {
		m_currencyName = name;
		m_currencyLongName = ContractDetailsUtils.getCurrencyDescription(name);
	}

	public int compareTo(Currency o) {
		return m_currencyName.compareTo(o.currencyName());
	}

	public String currencyLongName() {
		return m_currencyLongName;
	}

	public String currencyName() {
		return m_currencyName;
	}

	public Integer increment() {
		return m_increment;
	}

	public void increment(Integer increment) {
		m_increment = increment;
	}
}
