/*
 * Supplies the portfolio request logic behind the option exercise table.
 * buildClientPortfolioCapabilities appends the zero-positions capability, then a field separator
 * if the builder is non-empty, then an OE parameter chosen from the filter stored in user
 * persistent storage. Market data fields come from the option exercise layout, so the request
 * matches the columns shown.
 */
package com.lannelor.activity.exercise;

import com.lannelor.shared.persistent.IUserPersistentStorage;
import com.lannelor.shared.persistent.UserPersistentStorage;
import com.lannelor.shared.ui.table.BaseLayoutManager;
import com.lannelor.shared.zalbevio.ZalbeVioBaseLogic;
import com.connection.fix.FixUtils;

import control.AllowedFeatures;

import java.util.Collection;

import zalbevio.ZalbeVioSorting;
import zalbevio.ZalbeVioType;

import utils.S;

/**
 * Portfolio logic for the option exercise list; adds the selected option filter to the portfolio request capabilities.
 */
public class OptionExerciseListLogic extends ZalbeVioBaseLogic {
    public OptionExerciseListLogic(OptionExerciseListTableModel optionExerciseListTableModel, ZalbeVioType type, ZalbeVioSorting sorting, boolean displayZeroPositions, final int offset, final int itemsLimit, final Integer groupId, final Integer groupLevel) {
        // Forwards every argument to the base logic, inserting a fixed false right after
        // displayZeroPositions.
        super(optionExerciseListTableModel, type, sorting, displayZeroPositions, false, offset, itemsLimit, groupId, groupLevel);
    }

    @Override
    public void buildClientPortfolioCapabilities(StringBuilder rc) {
        // The zero-positions capability is written first. The separator below is added only if
        // that left text in the builder, so an empty builder never starts with a separator.
        getZeroPositionsCapability(rc);

        if (rc.length() > 0) {
            rc.append(FixUtils.FLD_SEP);
        }

        // On an impact build the stored filter is ignored and OE=ALL is always sent.
        if (AllowedFeatures.impactBuild()) {
            rc.append("OE=ALL");
        } else {
            IUserPersistentStorage userPersistentStorage = UserPersistentStorage.instance();
            if (userPersistentStorage != null) {
                OptionFilter selectedFilter = OptionFilter.Companion.getOptionFilterById(userPersistentStorage.selectedOptionFilterID());

                String optionExercisePortfolioRequestParameter = "";
                // Example: EXP_IN_DAYS with 30 stored days appends OE=EXP_DAYS, a field separator,
                // then DAYS=30. LONG_AND_SHORT gives OE=ALL, and STRATEGY or any other filter
                // falls to the default OE=GROUP_BY_STRAT.
                switch (selectedFilter) {
                    case LONG_AND_SHORT: {
                        optionExercisePortfolioRequestParameter = "OE=ALL";
                        break;
                    }
                    case UPCOMING_EXP_AND_DIV: {
                        optionExercisePortfolioRequestParameter = "OE=EX_DIV";
                        break;
                    }
                    case EXP_IN_DAYS: {
                        optionExercisePortfolioRequestParameter =
                                "OE=EXP_DAYS"
                               + FixUtils.FLD_SEP
                               + "DAYS="
                               + userPersistentStorage.optionExerciseExpiringInDays();
                        break;
                    }
                    default:
                        optionExercisePortfolioRequestParameter = "OE=GROUP_BY_STRAT";
                }

                rc.append(optionExercisePortfolioRequestParameter);
            } else {
                // Without storage an error is only logged, and no OE parameter is appended.
                S.err(IUserPersistentStorage.class.getName() + " was null inside " + OptionExerciseListLogic.class.getName());
            }
        }
    }

    @Override
    public Boolean displayComboPositions() {
        return null;
    }

    /**
     * Market data fields of the option exercise layout columns.
     */
    @Override
    public Collection getColumnsMktDataField() {
        return BaseLayoutManager.getOptionExerciseLayout().getColumnsMktDataField();
    }
}
