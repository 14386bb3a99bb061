/*
 * Maps two fixed conids to section row kinds; both kinds carry type 1. get returns the constant
 * whose conid equals the conid of the given ConidEx, and returns null for a null ConidEx or when
 * no conid matches.
 */
package com.lannelor.activity.exercise;

import contract.ConidEx;

enum OptionExerciseListSectionRowType {
    LONG_POSITIONS_SECTION(1, -123),
    SHORT_POSITIONS_SECTION(1, -234)
    ;

    private final int m_type;
    private final int m_conid;

    OptionExerciseListSectionRowType(int type, int conid) {
        m_type = type;
        m_conid = conid;
    }

    public static OptionExerciseListSectionRowType get(ConidEx value) {
        if (value == null) {
            return null;
        }

        final int conid = value.conid();
        for (OptionExerciseListSectionRowType ent : OptionExerciseListSectionRowType.values()) {
            if (ent.conid() == conid) {
                return ent;
            }
        }

        return null;
    }

    public int conid() {
        return m_conid;
    }

    public int type() {
        return m_type;
    }
}
