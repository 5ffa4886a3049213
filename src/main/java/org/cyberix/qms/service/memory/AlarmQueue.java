/*
 * Lazily created single queue of AlarmDevice updates that UpdateQueue pushes to AlarmDeviceStorage
 * in batches.
 */
package org.cyberix.qms.service.memory;

import org.cyberix.qms.db.engine.AlarmDeviceStorage;
import org.cyberix.qms.db.logic.AlarmDevice;
import org.cyberix.qms.tools.CalendarTools;

/**
 * Singleton-класс очереди для Alarm
 */
public class AlarmQueue extends UpdateQueue<AlarmDevice> {
    /**
     * единственный экземпляр очереди
     */
    private static volatile AlarmQueue ourInstance;

    /**
     * получаем экземпляр очереди
     * @return  AlarmQueue
     */
    public static AlarmQueue getInstance() {
        // Double-checked locking: the volatile field is read once into a local, and the lock is
        // taken only while no instance exists yet.
        AlarmQueue localInstance = ourInstance;
        if (localInstance == null) {
            synchronized (AlarmQueue.class) {
                localInstance = ourInstance;
                if (localInstance == null) {
                    ourInstance = localInstance = new AlarmQueue();
                }
            }
        }
        return localInstance;
    }

    /**
     * конструктор, запилиающий хранилище
     */
    private AlarmQueue() {
        // A push happens once 1000 values wait or 60 seconds pass since lastPushTime; starting
        // that clock here delays the first timed push by a minute.
        MAX_SIZE = 1000;
        lastPushTime = CalendarTools.getCurrentDate();
        storage = AlarmDeviceStorage.getInstance();
    }
}
