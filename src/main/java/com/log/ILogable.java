package com.log;

import com.connection.util.ILog;

/**
 * Interface for classes that provide a logger name.
 */
public interface ILogable {

    ILog logger();

    /**
     * Default method to identify the logger name.
     * Implementations should override this method to supply their own logger name.
     *
     * @return The string representation of the logger name.
     */
    default String loggerName(){
        // Any implementer that does not override this gets the same fixed text, so all such
        // loggers share one name.
        return "Default logger name. Should be overridden";
    };
}
