/*
 * Base for intro notifications; all share one static FYI type and a fixed negative version.
 */
package feature.fyi.lib.model;

public abstract class FYIBaseIntro extends FYINotification
{
    public static FYITypeDelegate  TYPE = new FYITypeDelegate(FYIType.getOrCreateFYITypeInstance("Android_intro_fyi_type_code", "Android_intro_fyi", ""));
    public static int             FYI_INTRO_VERSION = -10;

    protected FYIBaseIntro()
    {
        super(0, null, null, null, null, null, false, null, false);
    }
}
