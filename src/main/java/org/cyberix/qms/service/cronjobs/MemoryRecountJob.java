/*
 * Quartz job that may request garbage collection and lower the RAMCounter divider, then always has
 * RAMCounter recount memory.
 */
package org.cyberix.qms.service.cronjobs;

import org.cyberix.qms.logger.LogWriter;
import org.cyberix.qms.service.RAMCounter;
import org.cyberix.qms.tools.Convert;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

/**
 * Пересчитываем потребление памяти
 */
public class MemoryRecountJob implements Job {
    /**
     * перечет памяти
     */
    public void execute(JobExecutionContext jobExecutionContext) throws JobExecutionException {
        Runtime runtime = Runtime.getRuntime();
        final long maxMemory = runtime.maxMemory();
        final long freeMemory = runtime.freeMemory();
        final long totalMemory = runtime.totalMemory();

        // Fires only when the heap has grown to its maximum and under 5% of it is free. For
        // example, max = total = 1000 MB with 40 MB free gives 0.04, so GC runs.
        if (totalMemory == maxMemory && ((double) freeMemory / maxMemory) < 0.05) {
            LogWriter.l.info(Convert.concatObj("Low count of free memory: ", freeMemory, ", Perform GC."));
            runtime.gc();

            //после сборки мусора уменьшаем делитель получаемого размера кеша
            RAMCounter.getInstance().decrementDivider();
        }

        // Runs on every call, after any GC.
        RAMCounter.getInstance().recountMemory();
    }
}
