/*
 * Lazily created single queue of ValueDBL values that UpdateQueue writes to ValueStorage in
 * batches.
 */
package org.cyberix.qms.service.memory;

import org.cyberix.qms.db.engine.ValueStorage;
import org.cyberix.qms.db.logic.ValueDBL;
import org.cyberix.qms.tools.CalendarTools;

/**
 * Singleton-класс очереди для ValueDBL
 */
public class ValueDBLQueue extends UpdateQueue<ValueDBL>{
    /**
     * единственный экземпляр очереди
     */
    private static volatile ValueDBLQueue ourInstance;

    /**
     * получаем экземпляр очереди
     * @return ValueDBLQueue
     */
    public static ValueDBLQueue getInstance() {
        // Only the first callers take the class lock; once the volatile field is set, callers
        // return it without locking.
        ValueDBLQueue localInstance = ourInstance;
        if (localInstance == null) {
            synchronized (ValueDBLQueue.class) {
                localInstance = ourInstance;
                if (localInstance == null) {
                    ourInstance = localInstance = new ValueDBLQueue();
                }
            }
        }
        return localInstance;
    }

    /**
     * конструктор, запилиающий хранилище
     */
    private ValueDBLQueue() {
        // 1000 pending values or 60 seconds since lastPushTime release a batch, and the clock
        // starts at construction, not when the thread starts.
        MAX_SIZE = 1000;
        lastPushTime = CalendarTools.getCurrentDate();
        storage = ValueStorage.getInstance();
    }
}
