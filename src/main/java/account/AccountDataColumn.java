/*
 * Message with an empty type that represents one column: its first tag is read as the header, and
 * add collects row messages into m_rows. getHeader assumes at least one tag and a StringTag first,
 * and otherwise throws.
 */
package account;

import messages.BaseMessage;
import messages.tags.StringTag;

import utils.ArrayList;

public class AccountDataColumn extends BaseMessage
{
    public final ArrayList m_rows = new ArrayList();

    public AccountDataColumn()
    {
        super("");
    }

    public void add(BaseMessage row)
    {
        m_rows.addElement(row);
    }

    public String getHeader()
    {
        return (String) ((StringTag) tags().get(0)).value();
    }

    public ArrayList rows()
    {
        return m_rows;
    }
}
