package org.cyberix.qms.logger;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.cyberix.qms.tools.Convert;

/**
 *
 * Предназначен для логгирования сообщений.
 *
 */
public class CyberixLogger extends Logger {
    /**
     * Passed to log4j as the wrapper class name, so location info points at the caller of these
     * methods rather than at CyberixLogger.
     */
    private static String FQCN = CyberixLogger.class.getName() + ".";
    private static CyberixLoggerFactory loggerFactory = new CyberixLoggerFactory();

    protected CyberixLogger(String name) {
        super(name);
    }

    /**
     * Возвращает объект логгера настроенный для определенного элемента
     * @param name
     * @return правильно настроенный логгер
     */
    public static Logger getLogger(String name) {
        // log4j reuses an existing logger of this name and only calls the factory for new names.
        // The result is an CyberixLogger only if the name was not created elsewhere first.
        return Logger.getLogger(name, loggerFactory);
    }

    /**
     * The level is checked first, so a disabled level skips building the message string.
     */
    public void debug(Object... objs) {
        if (isDebugEnabled()) {
            forcedLog(FQCN, Level.DEBUG, Convert.concatObj(objs), null);
        }
    }
    public void info(Object... objs) {
        if (isInfoEnabled()) {
            forcedLog(FQCN, Level.INFO, Convert.concatObj(objs), null);
        }
    }

    public void warn(Object... objs) {
        if (isEnabledFor(Level.WARN)) {
            forcedLog(FQCN, Level.WARN, Convert.concatObj(objs), null);
        }
    }

    /**
     * A null t logs the message alone, without a stack trace.
     */
    public void fatal(Throwable t, Object... objs) {
        if (isEnabledFor(Level.FATAL)) {
            if (t == null) {
                forcedLog(FQCN, Level.FATAL, Convert.concatObj(objs), null);
            }
            else {
                forcedLog(FQCN, Level.FATAL, Convert.concatObj(objs), t);
            }
        }
    }

    public void error(Throwable t, Object... objs) {
        if (isEnabledFor(Level.ERROR)) {
            if (t == null) {
                forcedLog(FQCN, Level.ERROR, Convert.concatObj(objs), null);
            }
            else {
                forcedLog(FQCN, Level.ERROR, Convert.concatObj(objs), t);
            }
        }
    }

}
