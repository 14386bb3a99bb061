/*
 * Carries a DISCLAIMER message whose subtype marks it as a request, a response or a mark-as-read
 * notice, plus a list of DisclaimerMessage entries. The version-and-JSON constructor decodes
 * subtype, elements and time. The factories build outgoing lists with version 1 and write the
 * subtype with the chosen encoding. Encoding copies the list into ELEMENTS, and routing uses the
 * subtype.
 */
package feature.fyi.lib.model;

import feature.fyi.lib.communication.FYIFields;
import feature.fyi.lib.communication.FYIMessageSubtype.FYIMessageSubtypeEnum;
import feature.fyi.lib.communication.FYIMessageType.FYIMessageTypeEnum;
import feature.fyi.lib.json.IJSONMessageTypeValue;
import feature.fyi.lib.json.JSONBaseField;
import feature.fyi.lib.json.JSONMessage;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class DisclaimerMessageList extends JSONMessage
{
    public final static JSONBaseField[] INNER_FIELDS = new JSONBaseField[] {FYIFields.JSON_SUBTYPE, FYIFields.ELEMENTS, FYIFields.TIME_VALUE};

    public List                  m_list;
    public static final FYIMessageTypeEnum TYPE        = FYIMessageTypeEnum.DISCLAIMER;
    public final IJSONMessageTypeValue m_subType;

    /**
     * True only for the MARK_DISCLAIMER_READ subtype, in both the decoding and the building
     * constructors.
     */
    public final boolean                m_disclaimerRead;


    public DisclaimerMessageList(int version, JSONObject json)
    {
        super(TYPE, version);
        setFields(json, INNER_FIELDS);
        // setFields must run first so the subtype field is present when decoded.
        m_subType = decodeSubType();
        m_disclaimerRead = decodeSubType()==FYIMessageSubtypeEnum.MARK_DISCLAIMER_READ;
    }

    public static DisclaimerMessageList response()
    {
        // Unlike request and markRead, this writes the subtype in JSON encoding and adds no
        // entries.
        return new DisclaimerMessageList(FYIMessageSubtypeEnum.RESPONSE_DISCLAIMER, IJSONMessage.EncodeTypeValue.JSON_ENCODING);
    }

    public static DisclaimerMessageList markRead(List<FYIType> list)
    {
        DisclaimerMessageList res = new DisclaimerMessageList(FYIMessageSubtypeEnum.MARK_DISCLAIMER_READ, IJSONMessage.EncodeTypeValue.FIX_ECONDING);
        // Only the mark-read variant carries a timestamp.
        res.setCurrentTime();
        for(FYIType type : list)
            res.add(new DisclaimerMessage(type));
        return res;
    }

    @Override
    public void addSubMessageFor(JSONBaseField.JSONArrayField array, JSONObject jsonObject)
    {
        // Each received element object is wrapped as one DisclaimerMessage.
        list().add(new DisclaimerMessage(jsonObject));
    }

    public List list()
    {
        if(m_list==null)
            m_list = new ArrayList<DisclaimerMessage>();
        return m_list;
    }

    public final void add(DisclaimerMessage item)
    {
        list().add(item);
    }

    public DisclaimerMessageList(FYIMessageSubtypeEnum subType, IJSONMessage.EncodeTypeValue type)
    {
        super(TYPE, 1);
        type.encode(this, FYIFields.JSON_SUBTYPE, subType);
        this.m_subType = subType;
        m_disclaimerRead = subType==FYIMessageSubtypeEnum.MARK_DISCLAIMER_READ;
    }

    public static DisclaimerMessageList request(List<FYIType> list)
    {
        return request(FYIMessageSubtypeEnum.REQUEST_DISCLAIMER, list);
    }

    public static DisclaimerMessageList request(FYIMessageSubtypeEnum type, List<FYIType> list)
    {
        DisclaimerMessageList res = new DisclaimerMessageList(type, IJSONMessage.EncodeTypeValue.FIX_ECONDING);
        for(FYIType fyiType : list)
            res.add(new DisclaimerMessage(fyiType));
        return res;
    }

    @Override
    public JSONObject createJSONObject(IJSONMessage.EncodeTypeValue encoding)
    {
        set(FYIFields.ELEMENTS, list());
        // The list is set before the base encoding runs so that entries added after construction
        // are encoded too.
        return super.createJSONObject(encoding);
    }
    
    @Override
    public String toString()
    {
        return getClass().getSimpleName() + " [size=" + list().size() + "]";
    }



    public List types()
    {
        // Assumes every list entry is a DisclaimerMessage, as add and addSubMessageFor insert; an
        // empty list gives an empty result.
        List res = new ArrayList();
        List list = list();
        for(Object obj : list)
            res.add(((DisclaimerMessage)obj).fyiType());
        return res;
    }

    @Override
    public IJSONMessageTypeValue routingType()
    {
        return m_subType;
    }
}
