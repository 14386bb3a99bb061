/*
 * A feature flag described by a bit position in a BigInteger feature mask, with a name used only
 * for logging. Each instance registers itself in a static set when it is constructed and logs an
 * error if a feature with the same bit is already there. logFeatures walks that set and lists
 * every registered feature whose bit is set in the given mask.
 */
package control;

import com.connection.util.BaseUtils;

import java.math.BigInteger;
import java.util.HashSet;
import java.util.Set;

import utils.S;

public class AllowedFeature {
    public static Set s_allFeatures = new HashSet(); // for logging
    public final int m_bit;
    public final String m_name; // for logging

    public AllowedFeature(int bit, String name) {
        m_bit = bit;
        m_name = name;
        // Equality is by bit alone, so two names sharing one bit count as duplicates. Because the
        // set already holds an equal element, HashSet.add below does not add the newcomer.
        for (Object obj : s_allFeatures) {
            AllowedFeature feat = (AllowedFeature) obj;
            if (BaseUtils.equals(this, feat)) {
                String msg = "Attempt to add duplicate feature bit: " + bit + " name:" + feat.name() + " duplicate:" + name;
                S.err(msg, new Exception(msg));
            }
        }
        s_allFeatures.add(this);
    }

    public int bit() {
        return m_bit;
    }

    public String name() {
        return m_name;
    }

    @Override
    public boolean equals(Object o) {

        if (o == this)
            return true;
        if (!(o instanceof AllowedFeature))
            return false;

        AllowedFeature g = (AllowedFeature) o;
        return BaseUtils.equals(m_bit, g.m_bit);
    }

    @Override
    public int hashCode() {
        // Derived from the bit only, which keeps it consistent with equals.
        return m_bit * 17;
    }

    final public boolean allowed(BigInteger features) {
        // For example, bit 3 with a features value of 8 (binary 1000) gives true, and with 7 gives
        // false.
        return features.testBit(m_bit);
    }

    public static String logFeatures(BigInteger features) {
        StringBuilder ret = new StringBuilder(" On features:\n");
        for (Object obj : s_allFeatures) {
            AllowedFeature feat = ((AllowedFeature) obj);
            if (feat.allowed(features)) {
                ret.append(feat.name());
                ret.append("(");
                ret.append(feat.bit());
                ret.append(");");
            }
        }
        return ret.toString();
    }

}
