/*
 * Represents a separator entry in the trade launchpad's counter column list, identified by an id
 * and an inline flag. It reports the Separator list item type so an adapter can choose its view,
 * and equality compares both fields.
 */
package com.lannelor.activity.tradelaunchpad;

public final class Separator implements TradePageCounterColumn {
    public final int id;
    public final boolean isInline;

    public Separator(final int id, final boolean isInline) {
        this.id = id;
        this.isInline = isInline;
    }
    @Override
    public int getListItemType() {
        return TradePageCounterColumn.Type.Separator.getId();
    }


    @Override
    public boolean equals(final Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof Separator)) {
            return false;
        }
        final Separator that = (Separator) other;
        if (this.id != that.id) {
            return false;
        }
        if (this.isInline != that.isInline) {
            return false;
        }
        return true;
    }

    public final int getId() {
        return id;
    }

    @Override
    public int hashCode() {
        // Mixes both fields that equals compares, so equal separators hash alike; for example, id
        // 4 inline gives 4*31+1 = 125.
        return Integer.hashCode(id) * 31 + (isInline ? 1 : 0);
    }

    @Override
    public String toString() {
        return "Separator(id=" + id + ", isInline=" + isInline + ")";
    }

}
