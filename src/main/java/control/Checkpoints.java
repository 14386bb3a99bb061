/*
 * String constants naming login telemetry checkpoints, one value per constant. Each value is its
 * constant's name in lower case. The class has no state and cannot be instantiated.
 */
package control;

/**
 * Names of the login telemetry checkpoints (the "a" value of each checkpoint).
 */
public final class Checkpoints {
    /**
     * Most steps come as a _START and _END pair. A timed step needs both names, so a new step
     * usually means adding two constants.
     */
    public static final String SOCKET_START = "socket_start";
    public static final String SOCKET_END = "socket_end";
    public static final String LOGIN_START = "login_start";
    /**
     * This is a separate start name rather than a flag on LOGIN_START.
     */
    public static final String LOGIN_START_CONCURRENT = "login_start_concurrent";
    public static final String LOGIN_MESSAGE_RESP = "login_message_resp";
    public static final String AUTH_CONFIG = "auth_config";
    public static final String XYZ_START = "xyz_start";
    public static final String XYZ_END = "xyz_end";
    /**
     * The second factor step has three outcomes: start, end and cancel.
     */
    public static final String SECOND_FACTOR_START = "second_factor_start";
    public static final String SECOND_FACTOR_END = "second_factor_end";
    public static final String SECOND_FACTOR_CANCEL = "second_factor_cancel";
    public static final String XST_START = "xst_start";
    public static final String XST_END = "xst_end";
    /**
     * This step has only a start name.
     */
    public static final String NS_FIX_START = "ns_fix_start";
    public static final String COLUMNS_DESCRIPTOR_START = "columns_descriptor_start";
    public static final String COLUMNS_DESCRIPTOR_END = "columns_descriptor_end";
    public static final String GET_LINKS_START = "get_links_start";
    public static final String GET_LINKS_END = "get_links_end";
    public static final String DOWNLOAD_WLB_ICON_START = "download_wlb_icon_start";
    public static final String DOWNLOAD_WLB_ICON_END = "download_wlb_icon_end";
    public static final String HOME_PAGE_PRELOAD_START = "home_page_preload_start";
    public static final String HOME_PAGE_PRELOAD_END = "home_page_preload_end";
    /**
     * The names from here on mark events and outcomes rather than timed steps.
     */
    public static final String CONMAN_REDIRECT = "conman_redirect";
    public static final String RESPONSE = "response";
    public static final String USER_CANCEL = "user_cancel";
    public static final String FAIL = "fail";
    public static final String FINISH = "finish";

    /**
     * The private constructor stops the class from being instantiated.
     */
    private Checkpoints() {
    }
}
