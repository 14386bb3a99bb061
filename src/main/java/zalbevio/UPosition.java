/*
 * Wraps one portfolio position by sorting incoming tags into contract data, whose tag type has bit
 * 2 set, and live position tags, which are kept only while live. update merges legs and tags,
 * recomputes the formatted change price when sec type, rendering hint or change price arrives, and
 * rebuilds the snapshot returned by positionCopy(). A shared map keyed by the CONIDEX value points
 * to the latest UPosition for each contract. When a newer position takes over a key, the older
 * entry's contract tags fill the gaps in the newer one's contract data.
 */
package zalbevio;

import control.Control;
import control.Record;

import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

import messages.tags.FixTag;
import messages.tags.FixTags;
import messages.tags.FixTags.FixTagDescription;
import messages.tags.StringTag;

import portfolio.Position;

import utils.S;

public class UPosition {

    public Position m_position = new Position();
    public Position m_contractData = new Position();
    public boolean m_live;
    
    /**
     * Snapshot rebuilt by update() and by setLive() on a change; it holds contract tags, plus live
     * tags only while live.
     */
    public Position m_positionCopy;

    public boolean halted() {
	return m_position.halted();
    }

    public int conid() {
        return m_contractData.conid();
    }

    public String symbol() {
        return m_contractData.symbol();
    }

    public UPosition(Position pos, boolean live, Map contractDataMap) {
        m_live = live;
        if (pos != null) {
            update(pos, contractDataMap);
        } else {
            // With no initial position the copy is an empty Position, so positionCopy() does not
            // return null after construction.
            m_positionCopy = new Position();
        }
    }

    public void update(Position pos, Map contractDataMap) {
        // Existing legs are updated in place; unseen leg keys store the incoming leg object
        // itself.
        if (!pos.legs().isEmpty()) {
            Map legs = m_position.legs();
            for (Iterator it = pos.legs().entrySet().iterator(); it.hasNext();) {
                Entry entry = (Entry)it.next();
                Position posLeg = (Position)legs.get(entry.getKey());
                if (posLeg != null) {
                    posLeg.update((Position)entry.getValue());
                } else {
                    legs.put(entry.getKey(), entry.getValue());
                }
            }
        }
        boolean modified = false;
        for (Iterator it = pos.tags().iterator(); it.hasNext();) {
            FixTag tag = (FixTag)it.next();
            FixTagDescription tagDesc = tag.tagDescription();
            //contract data tags
            if ((tagDesc.type() & 2) > 0) {
                m_contractData.update(tag);
                if (tagDesc == FixTags.CONIDEX) {
                    registerInContractDataMap(contractDataMap, (StringTag)tag);
                }
                if (tagDesc == FixTags.SEC_TYPE) {//may require price change format
                    modified = true;
                }
                if (tagDesc == FixTags.PRICE_RENDIRING_HINT) {
                    modified = true;
                }
            } else if (m_live) {
                m_position.update(tag);
                if (tagDesc == FixTags.CHANGE_PRICE) {
                    modified = true;
                }
            }
        }
        if (modified) {
            //recalculate changePriceFormatted
            String changePriceFormatted = Record.calcChangePriceFormatted(m_position.changePrice(), m_contractData.secType(), m_contractData.priceRenderingHint());
            FixTag tag = FixTags.CHANGE_PRICE_FORMATTED.fromString(changePriceFormatted);
            m_position.update(tag);
        }
        m_positionCopy = positionCopyInternal();
    }

    public void mergeContractData(Position contractData) {
        // Copies this position's contract tags into the given Position only where it has no tag
        // with that description, so values already there win.
        for (Iterator it = m_contractData.tags().iterator(); it.hasNext();) {
            FixTag tag = (FixTag)it.next();
            FixTagDescription tagDesc = tag.tagDescription();
            if (contractData.get(tagDesc) == null) {
                contractData.add(tag);
            }
        }
    }
    
    public final void registerInContractDataMap(Map contractDataMap, StringTag tag) {
        String key = (String)tag.value();
        UPosition val = (UPosition)contractDataMap.get(key);
        if (val == null) {
            contractDataMap.put(key, this);
        } else if (val != this) {
            val.mergeContractData(m_contractData);
            contractDataMap.put(key, this);//replace
        }
    }
    
    public void setLive(boolean live) {
        final boolean changed = m_live != live;
        // Only the live-to-not-live transition clears the live tags; legs are left as they are.
        if (m_live && !live) {//reset live positions fields
            m_position.tags().clear();            
        }
        m_live = live;
        // The copy holds the live tags only while live; update() keeps it current otherwise.
        if (changed) {
            m_positionCopy = positionCopyInternal();
        }
        if (Control.logAll()) {
            S.log(m_contractData.symbol() + " LIVE=" + m_live, true);
        }
    }
    
    public final Position positionCopyInternal() {
        Position ret = new Position();
        copy(m_contractData, ret);
        // A non-live copy carries contract data only.
        if (m_live) {
            copy(m_position, ret);
        }
        return ret;
    }

    public final void copy(Position from, Position to) {
        for (Iterator it = from.tags().iterator(); it.hasNext();) {
            FixTag tag = (FixTag)it.next();
            to.add(tag);
        }
        // Record, parent and legs are carried over as references; putAll adds the source legs to
        // the target's own legs map.
        to.record(from.record());
        to.parentPosition(from.parentPosition());
        Map legs = to.legs();
        legs.putAll(from.legs());
    }

    public boolean live() {
        return m_live;
    }
    
    public Position positionCopy() {
        return m_positionCopy;
    }

}
