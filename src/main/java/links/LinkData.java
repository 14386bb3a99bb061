/*
 * Represents one link entry: a header, a url, a property-letter string, a kind (0 for url, 1 for
 * phone), a subtype and an optional error. Property letters switch behaviour: "S" makes url()
 * decrypt the stored url, "A" marks an action link, and "W" marks a link that needs SSO.
 * createFail builds an error-only entry whose other fields are null. Equality, hashing and
 * updateWith cover the same five fields and leave out m_id and m_error, so an updated entry keeps
 * its identity.
 */
package links;

import com.lannelor.shared.R;
import com.lannelor.shared.i18n.L;
import com.connection.util.BaseUtils;

import utils.EncryptionUtilities;
import utils.ICriteria;
import utils.StringUtils;

public class LinkData {

    /**
     * Matches only LinkData instances whose openBulletins() is true. Any other object, including
     * null, is rejected.
     */
    public static final ICriteria BULLETNS_ITEM_CRITERIA = new ICriteria() {
        public boolean accept(final Object _obj) {
            return _obj instanceof LinkData && ((LinkData) _obj).openBulletins();
        }
    };

    public String m_header;
    public String m_url;
    public int m_infoType;
    public String m_linkProp;

    /**
     * Final, and set once in the constructor: when no id is given, the url is used as the id.
     */
    public final String m_id;
    public String m_error;
    public String m_linkSubType;

    public String url() {
        // links with the "S" property carry an encrypted url
        return BaseUtils.isNotNull(m_linkProp) && m_linkProp.contains("S") ? EncryptionUtilities.decrypt(m_url) : m_url;
    }

    public boolean isAction() {
        return BaseUtils.isNotNull(m_linkProp) && m_linkProp.indexOf("A") >= 0;
    }

    /**
     * Requires both the action flag and the exact bulletins url, compared without regard to case.
     * It checks the raw m_url, not the decrypted url().
     */
    public boolean openBulletins() {
        return isAction() && BaseUtils.isNotNull(m_url) && m_url.equalsIgnoreCase("mobiletws://showBulletins");
    }

    public boolean ssoRequired() {
        return BaseUtils.isNotNull(m_linkProp) && m_linkProp.contains("W");
    }

    /**
     * Checks the url() value, so an encrypted link is compared after decryption.
     */
    public boolean isAvailable(){
        return !BaseUtils.equals(url(), "UNAVAILABLE");
    }
    
    public boolean isSuccess() {
        return BaseUtils.isNull(m_error);
    }
    
    public boolean isFail() {
        return BaseUtils.isNotNull(m_error);
    }

    public LinkData(final String _id, final String _header, final String _url, final String _linkSubType) {
        // Defaults the properties to "E" and the kind to 0, which is a plain url.
        this(_id, _header, _url, "E", _linkSubType);
    }

    public LinkData(final String _id, final String _header, final String _url, final String _linkProp, final String _linkSubType) {
        this(_id, _header, _url, _linkProp, 0, _linkSubType);
    }

    public LinkData(final String _id, final String _header, final String _url, final String _linkProp, final int _infoType, final String _linkSubType) {
        m_id = BaseUtils.isNotEmpty(_id) ? _id : _url;
        // Phone entries get a suffix with the localized call label. For example, a header of
        // "Support" becomes "Support (" + that label + ")".
        m_header = _infoType == 1 ? StringUtils.concatAll(_header, " (", L.getString(R.string.CALL), ")") : _header;
        m_url = _url;
        m_linkProp = _linkProp;
        m_infoType = _infoType;
        m_linkSubType = _linkSubType;
    }

    public static LinkData createUrlData(final String _id, final String _header, final String _url, final String _linkSubType) {
        return new LinkData(_id, _header, _url, "E", 0, _linkSubType);
    }

    public static LinkData createPhoneData(final String _id, final String _header, final String _url, final String _linkSubType) {
        return new LinkData(_id, _header, _url, "E", 1, _linkSubType);
    }

    public static LinkData createFail(final String _linkType, final String error) {
        // A failure carries only its error and the link type passed in as subtype. The id, header,
        // url and properties are all null.
        final LinkData linkData = new LinkData(null, null, null, null, 0, _linkType);
        linkData.m_error = error;
        return linkData;
    }

    @Override
	public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if ((o == null) || (getClass() != o.getClass())) {
            return false;
        }

        final LinkData link = (LinkData) o;
        // The checks cover the kind, header, url, subtype and properties only, so two entries that
        // differ only in id or error are equal.
        if (m_infoType != link.m_infoType) {
            return false;
        }
        if (!BaseUtils.equals(m_header, link.m_header)) {
            return false;
        }
        if (!BaseUtils.equals(m_url, link.m_url)) {
            return false;
        }
        if (!BaseUtils.equals(m_linkSubType, link.m_linkSubType)) {
            return false;
        }
        if (!BaseUtils.equals(m_linkProp, link.m_linkProp)) {
            return false;
        }
        return true;
    }

    @Override
	public int hashCode() {
        final int hashSeed = 17;

        // A null field contributes a fixed constant (17, 13, 11 or 9, depending on the field)
        // instead of its hash. This keeps the hash consistent with equals, which treats two nulls
        // as equal.
        int result = m_header != null ? m_header.hashCode() : hashSeed;
        result = 31 * result + (m_url != null ? m_url.hashCode() : hashSeed - 4);
        result = 31 * result + (m_linkProp != null ? m_linkProp.hashCode() : hashSeed - 6);
        result = 31 * result + m_infoType;
        result = 31 * result + (m_linkSubType != null ? m_linkSubType.hashCode() : hashSeed - 8);
        return result;
    }

    @Override
	public String toString() {
        // The suffix is "(url)" for kind 0, "(phone)" for kind 1, and nothing for any other kind.
        return m_header + " " + m_url
                + (isUrl() ? " (url)" : (isPhone() ? " (phone)" : ""))
                +  (BaseUtils.isNotNull(m_linkProp) ? " properties:" + m_linkProp : "")
                + " subType = " + m_linkSubType; 
    }

    /**
     * Copies the five fields that equals compares. m_id is final, and m_error is left as it was.
     */
    public void updateWith(final LinkData _newData) {
        m_infoType = _newData.m_infoType;
        m_header = _newData.m_header;
        m_url = _newData.m_url;
        m_linkSubType = _newData.m_linkSubType;
        m_linkProp = _newData.m_linkProp;
    }

    public String error(){
        return m_error;
    }

    public String header() {
        return m_header;
    }

    public String id(){return m_id;}

    public boolean isPhone() {
        return m_infoType == 1;
    }

    public boolean isUrl() {
        return m_infoType == 0;
    }

    public String subType(){
        return m_linkSubType;
    }
}
