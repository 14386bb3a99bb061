/*
 * Lists portfolio kinds with their server codes and lets each constant choose its command. COMMON
 * and COMMON_FOREX report themselves as regular portfolios. OPTION_EXERCISE and TOTALS_ONLY always
 * build their own command whatever the mode, and the other constants choose by mode.
 */
package zalbevio;

import com.connection.util.BaseUtils;

import java.util.Arrays;

public enum ZalbeVioType {
    COMMON("O") {
        @Override public boolean isRegularPortfolio() {
            return true;
        }
    },
    COMMON_FOREX("P") {
        @Override public boolean isRegularPortfolio() {
            return true;
        }
    },
    OPTION_EXERCISE("OE") {

        @Override public ZalbeVioCommand createCommand(ZalbeVio.Mode mode, IUPortfolioProcessor view) {
            return new ZalbeVioCommand.OptionExercisePortfolioCommand(view);
        }
    },
    TOTALS_ONLY("OT") {

    @Override public ZalbeVioCommand createCommand(ZalbeVio.Mode mode, IUPortfolioProcessor view) {
        return new ZalbeVioCommand.PortfolioTotalsOnlyCommand(view);
    }
    };
    
    
    
    ZalbeVioType(String serverName) {
        m_code = serverName;
    }
    
    

    public boolean isRegularPortfolio() {
        return false;
    }

    public ZalbeVioCommand createCommand(ZalbeVio.Mode mode, IUPortfolioProcessor view) {
        // Only NON_PARTITIONED gets the plain command; every other mode gets the partitioned one.
        return mode == ZalbeVio.Mode.NON_PARTITIONED ? new ZalbeVioCommand(view) : new ZalbeVioCommand.Partitioned(view);
    }

    public static boolean isZalbeVioType(String upportfolioTypeCode) {
        // Scans every constant's code; for example "OE" matches OPTION_EXERCISE and returns true,
        // while an unlisted code returns false.
        return Arrays.stream(ZalbeVioType.values()).anyMatch(type -> BaseUtils.equals(type.m_code, upportfolioTypeCode));
    }
    
    public static boolean isOptionExerciseType(String upportfolioTypeCode) {
        //shortcut for comparing with ZalbeVioType.OPTION_EXERCISE.code()
        return BaseUtils.equals(ZalbeVioType.OPTION_EXERCISE.code(), upportfolioTypeCode);
    }
    
    public static boolean isPortfolioTotalsOnlyType(String upportfolioTypeCode) {
        //shortcut for comparing with ZalbeVioType.TOTALS_ONLY.code()
        return BaseUtils.equals(ZalbeVioType.TOTALS_ONLY.code(), upportfolioTypeCode);
    }
    
    @Override public String toString() {

        // Prints the server code, not the constant name.
        return "code=" + code();
    }

    public String code() {
        return m_code;
    }

    private final String m_code;
}
