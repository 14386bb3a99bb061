/*
 * Collects a set of flag strings and encodes them as one colon-prefixed string. Equality and
 * hashing are defined by the set, so holders with the same flags are interchangeable as map keys.
 */
package portfolio;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public class PartitionAllocationFlagsHolder {
    /**
     * Shared holder whose add methods do nothing, so it stays empty; addFlags(holder) also skips
     * it as a source.
     */
    public static final PartitionAllocationFlagsHolder EMPTY_HOLDER = new PartitionAllocationFlagsHolder(){

        @Override
        public void addFlag(String flag) {
        }

        @Override
        public void addFlags(Collection flags) {
        }
    };
    public Set m_flags;

    public PartitionAllocationFlagsHolder(PartitionAllocationFlagsHolder holder) {
        this.m_flags = new HashSet();
        // Copies the other holder's set, so later changes to either one do not affect the other; a
        // null holder gives an empty set.
        this.m_flags = holder != null ? new HashSet(holder.m_flags) : new HashSet();
    }

    public PartitionAllocationFlagsHolder(String ... flags) {
        this.m_flags = new HashSet();
        this.m_flags.addAll(Arrays.asList(flags));
    }

    public PartitionAllocationFlagsHolder() {
        this.m_flags = new HashSet();
    }

    public void addFlag(String flag) {
        this.m_flags.add(flag);
    }

    public void addFlags(Collection flags) {
        this.m_flags.addAll(flags);
    }

    public void addFlags(PartitionAllocationFlagsHolder holder) {
        if (holder != null && holder != EMPTY_HOLDER) {
            this.addFlags(holder.m_flags);
        }
    }

    /**
     * Example: flags {"mm","nl"} encode as ":mm:nl" or ":nl:mm", since HashSet order is
     * unspecified; a holder with no flags gives an empty string.
     */
    public String getEncodedFlags() {
        StringBuilder stringBuilder = new StringBuilder();
        for (String flag : (Set<String>) this.m_flags) {
            stringBuilder.append(":").append(flag);
        }
        return stringBuilder.toString();
    }

    public void clear() {
        this.m_flags.clear();
    }

    @Override
    public boolean equals(Object o) {
        // Compares the flag set against the other holder's flag set.
        return o instanceof PartitionAllocationFlagsHolder
                && this.m_flags.equals(((PartitionAllocationFlagsHolder) o).m_flags);
    }

    @Override
    public int hashCode() {
        return this.m_flags.hashCode();
    }

}
