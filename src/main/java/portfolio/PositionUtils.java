/*
 * Static checks that decide which position actions a row offers: exercise, exit strategy, fund
 * swap and stock swap. The quantity tests work on the position strings of any IPositionProvider,
 * which includes Position and, as used here, Record. The other checks combine those tests with
 * feature flags and account data from Control. getPositionWithContractData finds a Position or one
 * of its legs in the ZalbeVio of a given type from a selected-contract parcel.
 */
package portfolio;

import account.Account;
import account.AllocationDetailsHolder;

import com.lannelor.shared.activity.selectcontract.ContractSelectedParcelable;
import com.lannelor.shared.chart.ChartTraderModel;
import com.connection.util.BaseUtils;

import contract.SecType;

import control.Control;
import control.Record;

import zalbevio.ZalbeVio;
import zalbevio.ZalbeVioType;

import utils.FeaturesHelper;
import utils.S;

public abstract class PositionUtils {
    /**
     * Minimal view of a row that carries quantity strings, a security type and an event-trading
     * flag, so the checks below need no concrete row class.
     */
    public interface IPositionProvider {
        String position();

        String formattedPosition();
        
        String secType();
        
        boolean isEventTrading();
    }

    /**
     * True when either the raw or the formatted quantity is present; a null provider gives false.
     */
    public static boolean hasPositionData(final IPositionProvider provider) {
        return provider == null ? false
                : BaseUtils.isNotNull(provider.position()) || BaseUtils.isNotNull(provider.formattedPosition());
    }

    /**
     * Needs all of these: option exercise enabled, not event trading, security type OPT or FOP,
     * and a positive quantity. Short option positions therefore never qualify.
     */
    public static boolean exercisable(final IPositionProvider provider) {
        if (provider == null) {
            return false;
        }
        
        final SecType secType = SecType.get(provider.secType());
        return Control.instance().allowedFeatures().allowOptionExercise()
                && !provider.isEventTrading()
                && 
                (
                    SecType.OPT == secType
                        || SecType.FOP == secType
                ) && positionBiggerThanZero(provider);
    }
    
    public static boolean positionBiggerThanZero(final IPositionProvider provider) {
        return provider == null ? false
                : positionBiggerThanZero(provider.position()) || positionBiggerThanZero(provider.formattedPosition());
    }
    
    /**
     * Unlike positionBiggerThanZero, these two overloads dereference the provider at once, so
     * callers must pass a non-null provider.
     */
    public static boolean positionNotZero(final IPositionProvider provider) {
        return positionNotZero(provider.position()) || positionNotZero(provider.formattedPosition());
    }
        
    public static boolean positionLessThanZero(final IPositionProvider provider) {
        return positionLessThanZero(provider.position()) || positionLessThanZero(provider.formattedPosition());
    }
    
    /**
     * Zero is any string made of zeros, optionally followed by dots and more zeros. "0", "00" and
     * "0.00" count as zero, while "-0", ".0" and "1.0" count as non-zero; null or empty also
     * counts as not non-zero.
     */
    public static boolean positionNotZero(final String position) {
        return BaseUtils.isNotNull(position) && !position.matches("[0]+[.]*[0]*");
    }
    
    /**
     * Sign is read from a leading minus only. For example "5" gives true and "-3" gives false;
     * "0.0" fails the non-zero test first.
     */
    public static boolean positionBiggerThanZero(final String position) {
        return positionNotZero(position) && !position.startsWith("-");
    }    
    
    public static boolean positionLessThanZero(final String position) {
        return positionNotZero(position) && position.startsWith("-");
    }
    
    /**
     * Requires the exit-strategy feature, a contract that the chart trader supports, a record flag
     * that is explicitly true, and a current account that is not a group allocation. A null record
     * flag or a missing account gives false.
     */
    public static boolean isExitStrategyAvailable(final Record record) {
        final boolean allowExitStrategy = Control.instance().allowedFeatures().allowExitStrategy();

        final boolean contractSupportsChart = ChartTraderModel.isSupportedContract(record);

        final Boolean isExitStrategyAvailable = record.exitStrategyAvailable();

        final Account account = Control.instance().account();
        final boolean supportedAccountType = account != null
                && account.type() != AllocationDetailsHolder.AllocationType.GROUP;
        
        // Logs every input when full logging is on, even though the result is then computed the
        // same way.
        if (Control.logAll()) {
            S.log("isExitStrategyAvailable: allowExitStrategy=" +allowExitStrategy
                                + "; contractSupportsChart=" + contractSupportsChart
                                + "; record.isExitStrategyAvailable=" + isExitStrategyAvailable
                    + "; supportedAccountType=" + supportedAccountType, true);
        }
        
        return allowExitStrategy 
                && contractSupportsChart
                && isExitStrategyAvailable != null && isExitStrategyAvailable
                    && supportedAccountType;
    }
    
    /**
     * Returns null when no ZalbeVio exists for the type (the error is logged), or when the
     * position or its parent is not found. With a parent conidex, the leg is taken from the
     * parent's leg map keyed by the child's conid.
     */
    public static Position getPositionWithContractData(final ContractSelectedParcelable contractIdParceble, ZalbeVioType zalbeVioType) {
        final ZalbeVio zalbeVio = Control.instance().zalbeVio(zalbeVioType);
        if (zalbeVio == null) {
            S.err("PositionUtils: cannot get position, Control.instance().zalbeVio() is null!");
            return null;
        }
        
        Position position = null;
        
        final String parentConidEx = contractIdParceble.parentConidEx();
        if (BaseUtils.isNotNull(parentConidEx)) {
            final Position parent = zalbeVio.getPositionByConidEx(parentConidEx);
            if (parent != null) {
                position = (Position) parent.legs().get(contractIdParceble.conidExchObj().conid());
            }
        } else {
            position = zalbeVio.getPositionByConidEx(contractIdParceble.conidExch());
        }
        return position;
    }
    
    /**
     * A fund swap additionally needs the mutual-fund swap feature and a positive quantity, on top
     * of the general swap checks.
     */
    public static boolean isFundSwapAllowed(final Record rec) {
        return SecType.isFund(rec)
                    && FeaturesHelper.instance().mutualFundSwapAllowed()
                    && isSwapFunctionalityAllowed(rec)
                    && positionBiggerThanZero(rec);
    }

    public static boolean isStockSwapAllowed(final Record rec) {
        return SecType.isStock(rec.secTypeObj())
                && isSwapFunctionalityAllowed(rec);
    }
    
    /**
     * Shared by fund and stock swaps: the record must explicitly allow swaps (null counts as
     * false) and carry some position value.
     */
    public static boolean isSwapFunctionalityAllowed(final Record rec) {
        return S.safeUnbox(rec.swapAllowed(), false)
                && hasPositionData(rec);
    }

}
