/*
 * Builds scanner request messages of type "v" in three forms: one carrying only a request id, one
 * built from a ScannerContent's instrument, scan type, filters and exchange, and one wrapping an
 * opaque blob under sub-message type "B". The two full forms finish with
 * addCommonMessageParameters, which adds the row cap and the extended data-flag mask.
 */
package control;

import com.connection.util.BaseUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import messages.BaseMessage;
import messages.tags.FixTags;

import mktdata.MktDataField;
import mktdata.UDataFlagMask;

import scanner.ScannerContent;
import scanner.ScannerUtil;

public class ScanDataMessage extends BaseMessage {
    /**
     * Market data fields requested for each scan row; the list is public and mutable, and
     * addCommonMessageParameters reads it on every call, so any change affects all later requests.
     */
    public static final List FLAGS = new ArrayList(Arrays.asList(new Integer[]{ MktDataField.WIDE_PRICE_ATTRIBUTES, MktDataField.COMBO_CAPABILITIES, MktDataField.TICKER }));

    public ScanDataMessage() {
        super("v");
    }

    public static ScanDataMessage createEmptyClientRequest() {
        ScanDataMessage msg = new ScanDataMessage();
        msg.addRequestId();
        return msg;
    }

    public static ScanDataMessage createClientRequest(ScannerContent scanContent) {
        ScanDataMessage msg = new ScanDataMessage();
        msg.addRequestId();
        msg.add(FixTags.INSTRUMENT_TYPE.mkTag(scanContent.instrument()));
        msg.add(FixTags.SCAN_TYPE.mkTag(scanContent.scanType()));

        // The filters are serialized into a new buffer; the filter tag is only added when that
        // string passes BaseUtils.isNotNull, while the other tags are always added.
        String filters = ScannerUtil.filtersToString(scanContent.filters(), new StringBuffer()).toString();
        if (BaseUtils.isNotNull(filters))
            msg.add(FixTags.FILTER_TYPE.mkTag(filters));

        msg.add(FixTags.EXCHANGE_TYPE.mkTag(scanContent.exchangeType()));
        addCommonMessageParameters(msg);

        return msg;
    }

    public static ScanDataMessage createClientRequest(String blob) {
        ScanDataMessage msg = new ScanDataMessage();
        msg.addRequestId();
        msg.add(FixTags.SUBMSG_TYPE.mkTag("B"));
        msg.add(FixTags.BLOB_TYPE.mkTag(blob));
        addCommonMessageParameters(msg);
        return msg;
    }

    public static void addCommonMessageParameters(ScanDataMessage msg) {
        // Each full request asks for at most 14 rows.
        msg.add(FixTags.MAX_ROWS.mkTag(14));
        UDataFlagMask flagMask = UDataFlagMask.createFromBits(FLAGS);
        // The mask built from FLAGS is sent base64-encoded in the extended data-flags tag.
        msg.add(FixTags.DATA_FLAGS_EXTENDED.mkTag(UDataFlagMask.toBase64Stream(flagMask)));
    }
}
