/*
 * Parses an instrument reply into ScannerInstrument objects and, when present, predefined
 * ScannerContent entries. The constructor splits the message into token groups at marker tags,
 * then routes each group by its first tag: INSTRUMENT_TYPE groups go to parseScannerInstrument,
 * TEXT groups to parseScannerContent. The choice of marker depends on state changed during
 * splitting, so tag order matters. Instrument sections are recognised only before the
 * PREDEFINED_SCANNERS tag.
 */
package scanner;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import messages.FixParsingHelper;
import messages.FixToken;
import messages.MessageProxy;
import messages.tags.FixTags;

public class ScannerInstrumentResponseMessage {

    public List m_instruments;
    public List m_predefinedScanners;

    public ScannerInstrumentResponseMessage(MessageProxy msg) {
        final List<List<FixToken>> groups = FixParsingHelper.splitByMarkersToList(new FixParsingHelper.Splitter() {
            @Override
            public boolean isMarker(int tag) {
                // The splitter is stateful. Before PREDEFINED_SCANNERS only INSTRUMENT_TYPE starts
                // a group, so instrument TEXT tags stay inside their group. After it,
                // PREDEFINED_SCANNERS and TEXT start groups. The result depends on isMarker seeing
                // tags in message order.
                if(tag == FixTags.PREDEFINED_SCANNERS.fixId()) {
                    m_predefinedScanners = new CopyOnWriteArrayList();
                }
                if(m_predefinedScanners == null) return  tag == FixTags.INSTRUMENT_TYPE.fixId();
                return tag == FixTags.PREDEFINED_SCANNERS.fixId() || tag == FixTags.TEXT.fixId();
            }
        }, msg.message(), false);
        m_instruments = new CopyOnWriteArrayList();
        for (List<FixToken> group : groups) {
            // A group whose first tag is neither INSTRUMENT_TYPE nor TEXT is ignored. TEXT only
            // starts a group once m_predefinedScanners exists.
            final int tag1 = group.get(0).tag();
            if(tag1 == FixTags.INSTRUMENT_TYPE.fixId()) {
                m_instruments.add(parseScannerInstrument(group));
            } else if(tag1 == FixTags.TEXT.fixId()) {
                m_predefinedScanners.add(parseScannerContent(group));
            }
        }
    }

    public final ScannerContent parseScannerContent(List<FixToken> tokens) {
        CopyOnWriteArrayList fltrs = new CopyOnWriteArrayList();
        // Missing tags leave "" rather than null. A later tag of the same kind overwrites an
        // earlier one, while every FILTER_TYPE adds to the same filter list.
        String name = "", instrument = "", scanType = "", exchangeType = "";
        for (FixToken token : tokens) {
            final String value = token.getString();
            final int tag = token.tag();
            if(tag == FixTags.INSTRUMENT_TYPE.fixId()) instrument = value;
            else if(tag == FixTags.SCAN_TYPE.fixId()) scanType = value;
            else if(tag == FixTags.EXCHANGE_TYPE.fixId()) exchangeType = value;
            else if(tag == FixTags.TEXT.fixId()) name = value;
            else if(tag == FixTags.FILTER_TYPE.fixId()) {
                ScannerUtil.parseFilters(fltrs, value);
            }

        }
        return new ScannerContent(name, instrument, scanType, exchangeType, fltrs);
    }


    /**
     * The group must hold at least two tokens. The first is the instrument code, and the second is
     * the name only if it is a TEXT tag. Otherwise it is read as the first entry.
     */
    public static ScannerInstrument parseScannerInstrument(List<FixToken> group) {
        final FixToken first = group.get(0);
        final ScannerInstrument rc = new ScannerInstrument(first.getString());
        final FixToken snd = group.get(1);
        if(snd.tag() == FixTags.TEXT.fixId()) {
            rc.text(snd.getString());
        }
        List scanTypes = new CopyOnWriteArrayList();
        List filterTypes = new CopyOnWriteArrayList();
        List exTypes = new CopyOnWriteArrayList();
        CodeText last = null;
        // Reading starts after the name when one was found.
        for(int i = snd.tag() == FixTags.TEXT.fixId() ? 2 : 1; i < group.size(); i++) {
            final FixToken tok = group.get(i);
            // SCAN_TYPE, FILTER_TYPE and EXCHANGE_TYPE each open a new entry, and the TEXT,
            // DELIVERY or FILTER_LIST tags that follow modify that latest entry. FilterType
            // extends Deliverable, so DELIVERY applies to filter entries too. For example,
            // EXCHANGE_TYPE=X, TEXT=XN, DELIVERY=delayed gives a Deliverable X named XN with
            // DELAYED delivery.
            if(tok.tag() == FixTags.SCAN_TYPE.fixId()) {
                last = new CodeText(tok.getString());
                scanTypes.add(last);
            } else if(tok.tag() == FixTags.FILTER_TYPE.fixId()) {
                last = new FilterType(tok.getString());
                filterTypes.add(last);
            } else if(tok.tag() == FixTags.EXCHANGE_TYPE.fixId()) {
                last = new Deliverable(tok.getString());
                exTypes.add(last);
            } else {
                // Modifier tags that come before any entry are dropped, and so are unrecognised
                // tags.
                if(last == null) continue;
                if(tok.tag() == FixTags.TEXT.fixId()) {
                    last.text(tok.getString());
                } else if(tok.tag() == FixTags.DELIVERY.fixId() && last instanceof Deliverable) {
                    ((Deliverable) last).delivery(Delivery.getByCode(tok.getString()));
                } else if(tok.tag() == FixTags.FILTER_LIST.fixId() && last instanceof FilterType) {
                    ((FilterType) last).parseList(tok.getString());
                }
            }
        }

        rc.populate(scanTypes, filterTypes, exTypes);

        return rc;
    }

    public List instruments() {
        return m_instruments;
    }

    /**
     * Stays null when the reply had no PREDEFINED_SCANNERS tag.
     */
    public List predefinedScanners() {
        return m_predefinedScanners;
    }
}
