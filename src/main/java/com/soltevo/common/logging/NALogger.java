package com.soltevo.common.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Logger named after the class that creates it: internal messages go out as plain text at FINEST,
 * trace messages as the localized text of a message key at FINE.
 */
public class NALogger {

    private final Logger logger;

    private NALogger (String name) {
        this.logger = Logger.getLogger (name);
    }

    public static NALogger getLogger () {
        Class<?> callerClass = StackWalker.getInstance (StackWalker.Option.RETAIN_CLASS_REFERENCE).getCallerClass ();
        return new NALogger (callerClass.getName ());
    }

    public void internal (String message, Object... args) {
        if (logger.isLoggable (Level.FINEST)) {
            logger.finest (args.length == 0 ? message : String.format (message, args));
        }
    }

    public void trace (Enum<?> key, Object... args) {
        if (logger.isLoggable (Level.FINE)) {
            logger.fine (MessageBundle.localizeMessage (key, args));
        }
    }
}
