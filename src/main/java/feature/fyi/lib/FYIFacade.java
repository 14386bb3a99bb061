/*
 * Process-wide holder for the library's log handler; instance() returns null until
 * instance(FYIFacade) has stored one.
 */
package feature.fyi.lib;

public class FYIFacade {

	public static FYIFacade s_instance;
	public final ILogHandler m_logger;

	public FYIFacade(ILogHandler logger) {
		m_logger = logger;
	}

	public static FYIFacade instance() {
		return s_instance;
	}

	public static void instance(FYIFacade fyiLib) {
		s_instance = fyiLib;
	}
	
	public ILogHandler logger() {
		return m_logger;
	}
}
