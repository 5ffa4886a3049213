/*
 * Configures log4j from a file path or a Properties object, then fills the public static loggers
 * that the rest of the program reads directly. Either init overload must run before those fields
 * are used, since they start out null. initLoggers picks the names for the kernel and database
 * loggers by the execute mode in Par, while the other three names are fixed. The static debug
 * method does not use these fields and logs through the "Kernel" logger.
 */
package org.cyberix.qms.logger;

import java.util.Properties;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;
import org.apache.log4j.xml.DOMConfigurator;
import org.cyberix.qms.common.ExecuteMode;
import org.cyberix.qms.service.CyberixException;
import org.cyberix.qms.service.Par;
import org.cyberix.qms.tools.Convert;

public class LogWriter {
    /**
     * Holds the "Kernel" logger, or "CleanKernel" in cleaner mode; db likewise switches between
     * "DB" and "CleanDB".
     */
    public static CyberixLogger l;
    public static CyberixLogger db;
    public static CyberixLogger file;
    public static CyberixLogger json;
    public static CyberixLogger qms;

    /**
     * A null name throws CyberixException. A name ending in "xml" is read as a DOM configuration,
     * and any other name as a properties file.
     */
    public static void init(String fileLogName) throws CyberixException {
        if (fileLogName == null)
            throw new CyberixException("Log file name from config file is apsent !");
        System.out.append("Init logger, file = '" + fileLogName + "'\n");
        // The test is case sensitive and does not look for a dot, so "log.XML" is read as a
        // properties file.
        if (fileLogName.endsWith("xml")) {
            System.out.append("DOMConfigurator.configure(" + fileLogName + ")\n");
            DOMConfigurator.configure(fileLogName);
        }
        else {
            System.out.append("PropertyConfigurator.configure(" + fileLogName + ")\n");
            PropertyConfigurator.configure(fileLogName);
        }
        // Runs after configuration, and each cast in initLoggers throws ClassCastException if a
        // logger of that name already exists and is not a CyberixLogger.
        initLoggers();
    }

    public static void init(Properties props) {
        PropertyConfigurator.configure(props);
        initLoggers();
    }

    private static void initLoggers() {
        // Cleaner mode gets its own logger names, so the configuration can route its output apart
        // from the normal kernel and database output.
        if (Par.mode == ExecuteMode.CLEANER) {
            l = (CyberixLogger)CyberixLogger.getLogger("CleanKernel");
            db = (CyberixLogger)CyberixLogger.getLogger("CleanDB");
        }
        else {
            l = (CyberixLogger)CyberixLogger.getLogger("Kernel");
            db = (CyberixLogger)CyberixLogger.getLogger("DB");
        }
        file = (CyberixLogger)CyberixLogger.getLogger("File");
        json = (CyberixLogger)CyberixLogger.getLogger("Json");
        qms = (CyberixLogger)CyberixLogger.getLogger("QMS");
    }

    @SuppressWarnings("unchecked")
    public static void debug(Object... objs) {
        // concatObj runs before log4j checks the level, so the message is built even when debug
        // output is off.
        Logger.getLogger("Kernel").debug(Convert.concatObj(objs));
    }
}
