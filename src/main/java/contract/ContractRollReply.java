/*
 * Holds the fields of a contract-roll reply. The constructor reads them all at once from the
 * response's id map: the sub-message type, the old and new conidex, the company name, the
 * description, and the current and next expiry types. After that the object only hands back those
 * stored values through the accessors and toString; no other method touches the map.
 */
package contract;

import messages.MapIntToString;
import messages.MessageProxy;
import messages.tags.FixTags;

public class ContractRollReply {
	public final String m_subType;
	public final String m_conidexOld;
	public final String m_conidex;
	public final String m_companyName;
	public final String m_description;
	public final Integer m_expiryType;
	public final Integer m_expiryTypeNext;
	public ContractRollReply(MessageProxy response) {
		// The id map is fetched once, and all seven tag reads below use that same map.
		final MapIntToString map = response.idMap();
		m_subType = FixTags.SUBMSG_TYPE.fromStream(map);
		m_conidexOld = FixTags.CONIDEX_OLD.fromStream(map);
		m_conidex = FixTags.CONIDEX.get(map);
		m_companyName = FixTags.COMPANY_NAME.get(map);
		m_description = FixTags.CONTRACT_DESCRIPTION_1.get(map);
		m_expiryType = FixTags.EXPIRY_TYPE.fromStream(map);
		m_expiryTypeNext = FixTags.EXPIRY_TYPE_NEXT.fromStream(map);
	}
	@Override
	public String toString() {
		return "ContractRollReply [m_subType=" + m_subType + ", m_conidexOld=" + m_conidexOld + ", m_conidex=" + m_conidex + ", m_companyName=" + m_companyName + ", m_description=" + m_description + ", m_expiryType=" + m_expiryType
				+ ", m_expiryTypeNext=" + m_expiryTypeNext + "]";
	}
	
	public String companyName() { return m_companyName;}
	public String conidex() { return m_conidex;}
	public String conidexOld() { return m_conidexOld;}
	public String description() { return m_description;}
	public Integer expiryType() { return m_expiryType;}
	public Integer expiryTypeNext() { return m_expiryTypeNext;}
	public String subType() { return m_subType;}
}
