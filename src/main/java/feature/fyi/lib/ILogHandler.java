/*
 * Logging sink the library sends debug, info, warning, error and exception output to.
 */
package feature.fyi.lib;

public interface ILogHandler {

	void debug(String info);

	void log(String info);

	void err(String string);

	void log(Exception ex);

	void warning(String info);
}
