package utils;

import static org.junit.Assert.assertEquals;

import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** StringUtils.replace replaces every match of the pattern once, even where the replacement holds the pattern. */
@RunWith(RobolectricTestRunner.class) // the class's side names come from the app's strings
public class StringUtilsTest {

    @Test
    public void replacementHoldingThePatternIsNotReplacedAgain() throws Exception {
        StringUtils.indexOf(new StringBuffer(), "", 0); // the class is set up on the test's thread
        FutureTask<String> replaced = new FutureTask<>(() -> StringUtils.replace("50% of 20%", "%", "%%"));
        Thread worker = new Thread(replaced);
        worker.setDaemon(true); // a replace that never ends doesn't keep the test run open
        worker.start();
        assertEquals("50%% of 20%%", replaced.get(5, TimeUnit.SECONDS));
    }

    /** An escape (0x1B) with fewer than four hex digits left at the end is malformed: the input comes back as it is. */
    @Test
    public void escapeCutShortAtTheEndGivesTheInputBack() {
        assertEquals("code \u001b12", StringUtils.unescapeUnicode("code \u001b12"));
    }
}
