/*
 * Keeps a memory budget per device for in-memory data: a fixed share of the JVM maximum heap,
 * minus what Par.DEVICES takes, divided by the device count and scaled by a divider. It is a
 * lazily created singleton. Callers raise the count with incrementDeviceCount, refresh the budget
 * with recountMemory and read it with getAverageMemory, while decrementDivider makes later budgets
 * smaller.
 */
package org.cyberix.qms.service;

import org.cyberix.qms.SizeOfAgent;
import org.cyberix.qms.logger.LogWriter;

public class RAMCounter {

    private static volatile RAMCounter instance;

    /**
     * Fixed at construction: 25% of the maximum heap when that is above 256,000,000 bytes, else
     * 10%, so 1,024,000,000 gives 256,000,000.
     */
    private final long AVAILABLE_RAM_MEMORY = init(); // in bytes

    private volatile int deviceCounter = 0;
    /**
     * This value is returned until recountMemory runs with at least one device counted.
     */
    private volatile long deviceDataMemory = 60000; // in bytes

    private volatile double divider = 1;

    public static RAMCounter getInstance() {
        RAMCounter localInstance = instance;

        if (localInstance == null) {
            synchronized (RAMCounter.class) {
                localInstance = instance;

                if (localInstance == null) {
                    instance = localInstance = new RAMCounter();
                }
            }
        }

        return localInstance;
    }

    private RAMCounter() {
    }

    private long init() {
        Runtime r = Runtime.getRuntime();
        r.gc();
        long maxMemory = r.maxMemory();

        LogWriter.l.debug("Total tomcat memory: ", maxMemory, " b");

        double divider;
        if (maxMemory > 256000000) {
            divider = 0.25;
        } else {
            divider = 0.1;
        }

        long result = (long) (maxMemory * divider);

        LogWriter.l.debug("Available RAM for memoryData is ", result, " b");

        return result;
    }

    public void recountMemory() {
        long deviceMemory;

        try {
            deviceMemory = SizeOfAgent.fullSizeOf(Par.DEVICES);
        }
        catch (Exception ex) {
            LogWriter.l.fatal(ex, "You must add in $CATALINA_HOME/bin/setenv.sh row\n" + " 'CATALINA_OPTS=$CATALINA_OPTS -javaagent:/var/lib/tomcat6/webapps/qms/WEB-INF/lib/agent.jar'");
            deviceMemory = (1000 * deviceCounter); // 1000 bytes per device
        }

        // Recount memory for data only if deviceCounter > 0
        if (deviceCounter > 0) {
            synchronized (RAMCounter.class) {
                // For example, 256,000,000 available, 56,000,000 measured, 100 devices and divider
                // 1 give 2,000,000 bytes. The division is done in whole numbers before the divider
                // scales the result.
                deviceDataMemory = (long) ((AVAILABLE_RAM_MEMORY - deviceMemory) / deviceCounter * divider);
            }
        }
    }

    public void decrementDivider() {
        synchronized (RAMCounter.class) {
            // Each call lowers the divider by 0.1, but only while it is above 0.5; the budget
            // changes at the next recountMemory.
            if (divider > 0.5) {
                divider -= 0.1;
                LogWriter.l.info("Decrement divider: ", divider);
            }
        }
    }

    public long getAverageMemory() {
        synchronized (RAMCounter.class) {
            return deviceDataMemory;
        }
    }

    public void incrementDeviceCount() {
        synchronized (RAMCounter.class) {
            deviceCounter++;
        }
        LogWriter.l.debug("Device count in memoryData is ", deviceCounter);
    }
}
