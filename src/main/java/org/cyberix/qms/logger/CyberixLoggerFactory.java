package org.cyberix.qms.logger;

import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggerFactory;

/**
 * Lets log4j build CyberixLogger instances for names requested through CyberixLogger.getLogger.
 */
public class CyberixLoggerFactory implements LoggerFactory {
    public CyberixLoggerFactory() {}

    public Logger makeNewLoggerInstance(String name){
       return new CyberixLogger(name);
    }
}
