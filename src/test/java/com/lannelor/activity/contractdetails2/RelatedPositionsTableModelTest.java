/*
 * Builds the model through its adapter on a plain Activity context with an empty Layout, then
 * expands it. Two record strings are fed to it, and then the second one is fed again. The repeat
 * must keep both the row count and the row objects.
 */
package com.lannelor.activity.contractdetails2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.Activity;

import com.connection.fix.FixUtils;
import com.lannelor.handydsa.R;
import com.lannelor.shared.ui.table.IBaseTableAdapterContext;
import com.lannelor.shared.ui.table.Layout;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The related-positions table, subscribed and expanded, ignores an update that repeats the string it was rebuilt from. */
@RunWith(RobolectricTestRunner.class)
public class RelatedPositionsTableModelTest {

    @Test
    public void aRepeatedStringAfterAChangeIsIgnored() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RelatedPositionsTableModel model = new RelatedPositionsTableModelAdapter(new IBaseTableAdapterContext.ActivityBaseTableAdapterContext(activity),
                null, null, R.layout.related_positions_row, 0, new Layout(new ArrayList())).getRelatedPositionsTableModel();
        model.expanded(true);
        model.onRecordChanged("710001", true);
        // Two ids joined by FixUtils.FLD_SEP become two rows, as the later count of 2 shows.
        String changed = "710001" + FixUtils.FLD_SEP + "710002";
        model.onRecordChanged(changed, true);
        // Kept so that identity can be compared after the repeat.
        Object row = model.rows().get(0);

        model.onRecordChanged(changed, true);
        assertEquals(2, model.rows().size());
        // assertSame checks for the same object, which shows the repeat did not rebuild the rows.
        assertSame(row, model.rows().get(0));
    }
}
