/*
 * Subscribes through CashPositionsDataManager and fails the command it created, as a server
 * refusal would. The test then checks that the reason reaches the callback and that the manager
 * has dropped that command, so the next subscribe builds a new one.
 */
package beltevia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A cash positions subscription that the server refuses is dropped, so the next subscriber asks again. */
@RunWith(RobolectricTestRunner.class)
public class CashPositionsCommandTest {

    @Test
    public void aRefusedSubscriptionIsRequestedAgain() {
        CashPositionsDataManager manager = new CashPositionsDataManager();
        List<String> failures = new ArrayList<>();
        manager.subscribeToCashPositions(new CashPositionsDataManager.CashPositionsCallback() {
            @Override public void done(Object result) { }
            @Override public void fail(String reason) { failures.add(reason); }
        });
        // Reads the package-visible field to reach the command the subscription created.
        CashPositionsCommand refused = manager.m_cashPositionsCommand;
        refused.fail("No cash positions");
        assertEquals(Arrays.asList("No cash positions"), failures);

        // A null callback is enough here; only the replacement of the command is checked.
        manager.subscribeToCashPositions(null);
        assertNotNull(manager.m_cashPositionsCommand);
        assertNotSame(refused, manager.m_cashPositionsCommand);
    }
}
