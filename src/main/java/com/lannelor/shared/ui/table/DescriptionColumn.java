/*
 * Abstract base for a start-aligned column titled with the localized DESCRIPTION string in the
 * COLUMN_0 cell. The no-argument form uses property name "no" and weight 95.
 */
package com.lannelor.shared.ui.table;

import android.view.Gravity;

import com.lannelor.shared.R;
import com.lannelor.shared.i18n.L;

public abstract class DescriptionColumn extends Column
{
	
    public DescriptionColumn() {
        this("no", 95);
    }

    public DescriptionColumn(String propName, int weight) {
        super(propName, weight, Gravity.START, R.id.COLUMN_0, new String[] {L.getString(R.string.DESCRIPTION)});

    }
}
