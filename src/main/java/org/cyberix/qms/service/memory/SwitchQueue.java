/*
 * Lazily created single queue of CastSwitch updates that UpdateQueue hands to CastSwitchStorage in
 * batches.
 */
package org.cyberix.qms.service.memory;

import org.cyberix.qms.db.engine.CastSwitchStorage;
import org.cyberix.qms.db.logic.CastSwitch;
import org.cyberix.qms.tools.CalendarTools;

/**
 * Singleton-класс очереди для CastSwitch
 */
public class SwitchQueue extends UpdateQueue<CastSwitch> {
    /**
     * единственный экземпляр очереди
     */
    private static volatile SwitchQueue ourInstance;

    /**
     * получаем экземпляр очереди
     *
     * @return SwitchQueue
     */
    public static SwitchQueue getInstance() {
        // Reading the volatile field into a local keeps the fast path to one volatile read, and
        // the second check under the class lock stops two threads from both constructing.
        SwitchQueue localInstance = ourInstance;
        if (localInstance == null) {
            synchronized (SwitchQueue.class) {
                localInstance = ourInstance;
                if (localInstance == null) {
                    ourInstance = localInstance = new SwitchQueue();
                }
            }
        }
        return localInstance;
    }

    /**
     * конструктор, запилиающий хранилище
     */
    private SwitchQueue() {
        // Values wait until 1000 are queued or a minute has passed since this start time.
        MAX_SIZE = 1000;
        lastPushTime = CalendarTools.getCurrentDate();
        storage = CastSwitchStorage.getInstance();
    }
}
