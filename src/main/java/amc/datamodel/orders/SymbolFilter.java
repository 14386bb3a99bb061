/*
 * Base for filters keyed by a symbol that is trimmed and upper-cased, or null when none is given.
 * Two filters are equal when their symbols match, whatever their subclasses.
 */
package amc.datamodel.orders;

import com.connection.util.BaseUtils;

public abstract class SymbolFilter {

    public String m_symbol;
    
    public SymbolFilter(String symbol) {
        // " aapl " is stored as "AAPL".
        m_symbol = BaseUtils.isNotNull(symbol)  ? symbol.trim().toUpperCase() : null;
    }

    public String symbol() {
        return m_symbol;
    }
    
    public static boolean isFilterBySymbol(SymbolFilter symbolFilter) {
        return symbolFilter != null && BaseUtils.isNotNull(symbolFilter.symbol());
    }

    @Override public boolean equals(Object other) {
      if (other == this) {
        return true;
      }
      if (!(other instanceof SymbolFilter)) {
        return false;
      }
      SymbolFilter rhs = (SymbolFilter)other;
      return BaseUtils.equals(m_symbol, rhs.m_symbol);
    }

    @Override public int hashCode() {
      // A null symbol goes through BaseUtils.notNull, so hashing does not dereference null.
      return BaseUtils.notNull(m_symbol).hashCode();
    }
}
