package contract;

import java.util.Set;

import messages.BaseMessage;
import messages.MapIntToString;
import messages.tags.FixTag;
import messages.tags.FixTags;

public class ContractDescription {

    public final int m_conid;
    public final SecType m_secType;
    public final String m_description1;
    public final String m_description2;
    public final String m_listingExchange;
    public final String m_marketDataAvailability;
    public final String m_symbol;
    public final String m_contractMonth;
    public final String m_expirationDate;
    public final BaseMessage m_fixMessage;
    public String m_contFutProps;

    public ContractDescription(MapIntToString map) {
        m_conid = FixTags.CONID.intFromStream(map);
        // String.valueOf turns a null tag value into the text "null" before SecType.get sees it.
        m_secType = SecType.get(String.valueOf(FixTags.SEC_TYPE.fromStream(map)));
        m_contFutProps = FixTags.CONTINUOUS_FUTURE.fromStream(map);
        m_description1 = FixTags.CONTRACT_DESCRIPTION_1.fromStream(map);
        m_description2 = FixTags.CONTRACT_DESCRIPTION_2.fromStream(map);
        m_listingExchange = FixTags.LISTING_EXCHANGE.fromStream(map);
        m_marketDataAvailability = FixTags.MARKET_DATA_AVAILABILITY.fromStream(map);
        m_symbol = FixTags.SYMBOL.fromStream(map);
        m_contractMonth = FixTags.CONTRACT_MONTH.fromStream(map);
        m_expirationDate = FixTags.EXPIRATION_DATE.fromStream(map);
        m_fixMessage = parseToFixMessage(map);
    }

    /**
     * Builds a message with an empty type from every tag in the map. findOrCreateDynamic supplies
     * a description for each tag number, and fromString converts the text. A tag is left out when
     * either step returns null, and tag order follows the map's key set.
     */
    public static BaseMessage parseToFixMessage(MapIntToString map) {
        BaseMessage result = new BaseMessage("");
        Set<Integer> tags = map.keySet();
        for (Integer tagNumber : tags) {
            String value = map.getStr(tagNumber);
            FixTags.FixTagDescription description = FixTags.findOrCreateDynamic(tagNumber);
            if (description != null) {
                FixTag tag = description.fromString(value);
                if (tag != null) result.add(tag);
            }
        }
        return result;
    }

    @Override
    public String toString() {
        // Lists the identity and description fields only; contract month, expiration date,
        // continuous-future properties and the rebuilt message are left out.
        return "ContractDescription[" +
                "conid=" + m_conid +
                ", secType=" + m_secType +
                ", symbol=" + m_symbol +
                ", description=" + m_description1 +
                ", description2=" + m_description2 +
                ", listingExchange=" + m_listingExchange +
                ", marketDataAvailability=" + m_marketDataAvailability +
                "]";
    }

    public int conid() {
        return m_conid;
    }

    public String contFutProps() {
        return m_contFutProps;
    }

    public String contractMonth() {
        return m_contractMonth;
    }

    public String description1() {
        return m_description1;
    }

    public String description2() {
        return m_description2;
    }

    public String expirationDate() {
        return m_expirationDate;
    }

    public BaseMessage fixMessage() {
        return m_fixMessage;
    }

    public String listingExchange() {
        return m_listingExchange;
    }

    public String marketDataAvailability() {
        return m_marketDataAvailability;
    }

    public SecType secType() {
        return m_secType;
    }

    public String symbol() {
        return m_symbol;
    }
}
