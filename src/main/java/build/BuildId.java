package build;

/**
 * This class defines identification strings for URLs and build type.
 */
public abstract class BuildId
{
	
	/**
	 * Name of the web application that is used for signing up
	 */
	public static final String SIGNUP_URL = null;
	
	/**
	 * Name of the web application that is loaded to provide
	 *  "Network Problem" text and "try again" button
	 */	
	public static final String WHY_URL = null;

	/**
	 * Build type
	 */
	public static final String WB_TYPE = null;

	
}
