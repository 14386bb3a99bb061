/*
 * Turns an account-data reply into a list of columns, a list of warnings and a suffix value read
 * from the message's id map. The constructor does all the work. It walks the tokens in groups
 * split at column-name and attribute-name markers, and builds one BaseMessage tree per column with
 * the attribute messages nested inside it. It then pairs three separator-joined warning fields by
 * position. The getters return the fields themselves.
 */
package account;

import com.connection.fix.FixUtils;
import com.connection.util.BaseUtils;

import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import messages.BaseMessage;
import messages.FixParsingHelper;
import messages.FixToken;
import messages.MessageProxy;
import messages.tags.FixTags;

import utils.ArrayList;

public class AccountDataReplyMessage {
    public final ArrayList m_columns = new ArrayList();
    public final List m_accountDataWarnings = new java.util.ArrayList<>();
    public final String m_accountDataSuffix;

    public AccountDataReplyMessage(final MessageProxy message) {
        m_accountDataSuffix = FixTags.SUFFIX.fromStream(message.idMap());

        final int[] splitTokens = new int[]{FixTags.COLUMN_NAME.fixId(), FixTags.GENERIC_ATTRIBUTE_NAME.fixId()};
        final ArrayList accountDataForest = FixParsingHelper.splitByMarkersToList(splitTokens, message.message(), false);
        int size = accountDataForest.size();

        // tree receives the current token and column is the latest column. Both carry over from
        // one group to the next, and tokens before the first marker are dropped because tree is
        // still null.
        BaseMessage tree = null;
        AccountDataColumn column = null;
        for (int forestIdx = 0; forestIdx < size; forestIdx++) {
            final Vector accountData = (Vector) accountDataForest.elementAt(forestIdx);
            final int len = accountData.size();
            for (int i = 0; i < len; i++) {
                final FixToken fixToken = (FixToken) accountData.elementAt(i);
                final FixTags.FixTagDescription fixTag = FixTags.findTag(fixToken.tag());

                if (fixTag == FixTags.COLUMN_NAME) {
                    column = new AccountDataColumn();
                    m_columns.addElement(column);
                    tree = column;
                } else if (fixTag == FixTags.GENERIC_ATTRIBUTE_NAME) {
                    // An attribute name opens a new message nested under the current column, but
                    // it is attached only once a column has been seen.
                    tree = new BaseMessage("");
                    if (column != null) {
                        column.add(tree);
                    }
                }
                if (tree != null) {
                    // The marker token is added as well, so each column or attribute message
                    // begins with its own name tag.
                    tree.add(fixTag.fromString(fixToken.getString()));
                }
            }
        }


        // Warnings arrive as three parallel lists in separate tags, joined by FixUtils.FLD_SEP,
        // and entry i of each list belongs to the same warning.
        final String warnIds = BaseUtils.notNull(FixTags.WARNING_MESSAGE.fromStream(message.idMap()));
        final String[] ids = warnIds.split(FixUtils.FLD_SEP);
        final String warnTexts = BaseUtils.notNull(FixTags.TEXT.fromStream(message.idMap()));
        final String[] texts = warnTexts.split(FixUtils.FLD_SEP);
        final String warnUrls = BaseUtils.notNull(FixTags.URL.fromStream(message.idMap()));
        final String[] urls = warnUrls.split(FixUtils.FLD_SEP);
        final List<String> idsList = new java.util.ArrayList<>(Arrays.asList(ids));
        final List<String> textsList = new java.util.ArrayList<>(Arrays.asList(texts));
        final List<String> urlsList = new java.util.ArrayList<>(Arrays.asList(urls));
        // The ids drive the loop, and a text or url missing at that index becomes null. Example:
        // ids W1 and W2 with texts holding only T1 give (W1, T1) and (W2, null). Ids rejected by
        // BaseUtils.isNotNull are skipped without shifting the pairing.
        for (int i = 0; i < idsList.size(); i++) {
            final String warnText = textsList.size() > i ? textsList.get(i) : null;
            final String url = urlsList.size() > i ? urlsList.get(i) : null;
            final String warnId = idsList.get(i);
            if (BaseUtils.isNotNull(warnId)) {
                m_accountDataWarnings.add(new AccountDataWarning(warnId, warnText, url));
            }
        }
    }

    public String accountDataSuffix() {
        return m_accountDataSuffix;
    }

    public List accountDataWarnings() {
        return m_accountDataWarnings;
    }

    public ArrayList columns() {
        return m_columns;
    }

    /**
     * One warning from the positional pairing above, in which the text and url may be null.
     */
    public static class AccountDataWarning {
        public final String m_id;
        public final String m_text;
        public final String m_url;

        public AccountDataWarning(final String id, final String text, final String url) {
            m_id = id;
            m_text = text;
            m_url = url;
        }

        public String id() {
            return m_id;
        }

        public String text() {
            return m_text;
        }
    }
}
