/*
 * Splits a field-separated message into repeating groups in several shapes, each reading tag=value
 * tokens in order through FixTokenizer. The splitByMarkers methods start a new group at each
 * marker tag and return either maps or token lists. The splitToGroups methods build column-style
 * maps from each tag to a list of values, and null padding keeps index i of every list in the same
 * group. parseMessage turns those columns into one BaseMessage per row through DataField
 * transformers.
 */
package messages;

import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import messages.tags.FixTag;
import messages.tags.FixTags;

import utils.ArString;
import utils.ArrayList;
import utils.DataField;
import utils.S;

public abstract class FixParsingHelper
{
    public static class ArraySplitter extends Splitter {
        public final int[] m_markers;

        public ArraySplitter(final int[] markers) { m_markers = markers; }

        public boolean isMarker(int tag) {
            for (int i=0; i < m_markers.length; i++) if (tag == m_markers[i]) return true;
            return false;
        }
    }

    public static abstract class Splitter {
        public abstract boolean isMarker(int tag);
    }

    static public ArrayList splitByMarkersMap(final int marker, final String msg) {
        return splitByMarkersMap(new int[] { marker }, msg);
    }

    static public ArrayList splitByMarkersMap(final int[] marker, final String msg) {
        ArrayList groups = new ArrayList();
        MapIntToString ht = null;

        FixTokenizer st = new FixTokenizer(msg);

        while (st.hasNext()) {
            final FixToken t = st.next();
            final int tag = t.tag();


            // Tokens that come before the first marker are dropped, because ht is still null.
            if ( contains(marker, tag) ) {
                if (ht != null) groups.addElement(ht);
                ht = new MapIntToString();
            }

            if (ht != null) {
                // A repeated tag within one group becomes an ArString holding every value in
                // order, e.g. 55=A followed by 55=B gives [A, B].
                final Object o = ht.put(tag, t.getString());

                if (o != null) {
                    final Vector v;

                    if (o instanceof ArString) v = (ArString) o;
                    else {
                        ArString values = new ArString();
                        values.addString((String) o);
                        v = values;
                    }

                    v.addElement(t.getString());
                    ht.put(tag, v);
                }
            }
        }

        if (ht != null) groups.addElement(ht);

        return groups;
    }

    public static boolean contains(final int[] marker, final int tag) {
        for (int i=0; i < marker.length; i++) if (marker[i] == tag) return true;
        return false;
    }


    static public ArrayList splitByMarkersToList(final int[] marker, final String msg, final boolean usePrefixedMarker) {
        return splitByMarkersToList(new ArraySplitter(marker), msg, usePrefixedMarker);
   }


    static public ArrayList splitByMarkersToList(final Splitter marker, final String msg, final boolean usePrefixedMarker) {
        ArrayList groups = new ArrayList();
        ArrayList entity  = usePrefixedMarker ? new ArrayList() : null;
        FixTokenizer st = new FixTokenizer(msg);

        while (st.hasNext()) {
            final FixToken t = st.next();

            // With a prefixed marker, the marker ends a group; otherwise it starts one and earlier
            // tokens are dropped. For marker 10, "1=a|10=x|2=b" gives [[1,10],[2]] in the first
            // mode and [[10,2]] in the second.
            if (usePrefixedMarker) {
                entity.addElement(t);

                if (marker.isMarker(t.tag())) {
                    groups.addElement(entity);
                    entity = new ArrayList();
                }
            }
            else {
                if (marker.isMarker(t.tag())) {
                    if (entity != null) groups.addElement(entity);
                    entity = new ArrayList();
                }

                if (entity != null) entity.addElement(t);
            }
        }

        if (usePrefixedMarker) {
            if (! entity.isEmpty()) groups.addElement(entity);
        }
        else {
            // add the last group unless it is already there
            if (entity != null && ! groups.contains(entity)) groups.addElement(entity);
        }

        return groups;
    }


    static public MapIntToString splitToGroups(final String msg)
    {
        MapIntToString ht = new MapIntToString();

        FixTokenizer st = new FixTokenizer(msg);
        int maxCount = 0;

        while (st.hasNext()) {
            final FixToken t = st.next();
            Integer tag = new Integer(t.tag());
            ArString list = (ArString) ht.get(tag);

            if (list == null) {
                list = new ArString();
                ht.put(tag, list);
            }

            while (list.size() + 1 < maxCount) list.add(null); // pad missing values with null

            // Trace for "1=a|2=b|1=c|3=d": tag 3 is padded to [null,d] and, after the final pass,
            // tag 2 becomes [b,null], giving rows (1=a,2=b,3=null) and (1=c,2=null,3=d).
            list.add(t.getString());
            maxCount = Math.max(maxCount, list.size());
        }

        for (Enumeration e = ht.elements(); e.hasMoreElements(); ) {
            ArString ar = (ArString) e.nextElement();

            while (ar.size() < maxCount) ar.add(null);
        }

        return ht;
    }

    public static Map splitToGroupsByStartTags(
            final String msg,
            final Collection<Integer> startTags,
            final Collection<Integer> alsoSeparatesBeforePresIn) {

        Map<Integer, List<String>> map = new HashMap<Integer, List<String>>();

        FixTokenizer st = new FixTokenizer(msg);
        int maxCount = 0;

        while (st.hasNext()) {
            final FixToken t = st.next();
            Integer tag = t.tag();
            // The tag's own list exists before the allMatch check, so a start tag that is also in
            // alsoSeparatesBeforePresIn is checked against itself.
            List<String> list = map.computeIfAbsent(tag, k -> new java.util.ArrayList<>());

            final int count = maxCount;
            // a new group starts here only if every start tag already filled the current group
            boolean separatesBefore =
                    alsoSeparatesBeforePresIn.contains(tag) && startTags.stream().allMatch(k -> map.get(k) != null && map.get(k).size() >= count);

            while (list.size() + (separatesBefore ? 0 : 1) < maxCount) list.add(null); // pad missing values with null

            // With start tag 1 and separating tag 2, "1=a|2=y|1=b" pads 2 to [null,y], so y joins
            // the row of b; without the separating rule, y would share a row with a.
            list.add(t.getString());
            maxCount = Math.max(maxCount, list.size());
        }

        final int finalCount = maxCount;
        map.values().forEach(list -> {
            while (list.size() < finalCount) list.add(null);
        });

        return map;
    }

    static public MapIntToString splitToGroups(final String msg, final Integer[] tags)
    {
        MapIntToString ht = new MapIntToString();

        ArrayList _array = new ArrayList();
        for (int i=0; i<tags.length; i++) _array.add(tags[i]);

        FixTokenizer st = new FixTokenizer(msg);
        int maxCount = 0;

        while (st.hasNext()) {
            final FixToken t = st.next();
            Integer tag = new Integer(t.tag());

            // Tags that are not in the array are ignored, so only the listed tags set maxCount and
            // the padding.
            if (_array.contains(tag)) {
                ArString list = (ArString) ht.get(tag);

                if (list == null) {
                    list = new ArString();
                    ht.put(tag, list);
                }

                while (list.size() + 1 < maxCount) {
                    list.add(null); // pad missing values with null
                }

                list.add(t.getString());
                maxCount = Math.max(maxCount, list.size());
            }
        }

        for (Enumeration e = ht.elements(); e.hasMoreElements(); ) {
            ArString ar = (ArString) e.nextElement();

            while (ar.size() < maxCount) ar.add(null);
        }

        return ht;
    }

    static public ArrayList parseMessage(final String msg, final ArrayList transformers)
    {
        ArrayList groups = new ArrayList();

        int count = transformers.size();
        Integer tags[] = new Integer[count];
        for (int i=0; i < count; i++) {
            DataField transformer = (DataField) transformers.get(i);
            tags[i] = new Integer(transformer.fixId());
        }

        MapIntToString valuesMap = splitToGroups(msg, tags);

        for (int i=0; i<transformers.size(); i++) {
            DataField transformer = (DataField) transformers.get(i);
            ArString multiValues = (ArString) valuesMap.get(new Integer(transformer.fixId()));

            // A transformer whose tag never appeared creates no rows and leaves existing rows
            // unchanged.
            if (multiValues == null) continue;

            for (int j=0; j < multiValues.size(); j++) {
                BaseMessage entity;

                // Rows are created the first time a column reaches an index; because the columns
                // are padded to equal length, every column fills the same rows, each a BaseMessage
                // of type "?".
                if (groups.size() < j + 1) {
                    entity = new BaseMessage("?");
                    groups.add(entity);
                }
                else
                    entity = (BaseMessage) groups.get(j);

                final String val = (String)multiValues.get(j);
                // A null padding cell is passed to setOn as a null tag rather than being skipped.
                final FixTag tag = (val == null) ? null : transformer.fromString(val);

                transformer.setOn(entity, tag);
            }
        }

        return groups;
    }

    static public ArrayList splitByMarkerToList(final int marker, final BaseMessage entity) {
        ArrayList groups = new ArrayList();
        BaseMessage sub = null;

        for (FixTag f : entity.tags()) {
            // Each marker tag starts a new sub-message and is included in it; tags before the
            // first marker are dropped, and the FixTag objects are shared with the source entity.
            if (f.fixId() == marker) {
                groups.add(sub = new BaseMessage("?"));
                sub.add(f);
            }
            else if (sub != null) sub.add(f);
        }

        return groups;
    }

    public static boolean contains(final List tokens, final FixTags.FixTagDescription tagDesc) {
        if (S.isNull(tokens)) return false;

        for (FixToken t : (List<FixToken>) tokens) if (t.tag() == tagDesc.fixId()) return true;
        return false;
    }
}
