/*
 * Single queue of ApplicationLink updates, created eagerly when the class initialises, that
 * UpdateQueue pushes to ApplicationLinkStorage in batches.
 */
package org.cyberix.qms.service.memory;

import org.cyberix.qms.db.engine.application.ApplicationLinkStorage;
import org.cyberix.qms.db.logic.application.ApplicationLink;
import org.cyberix.qms.tools.CalendarTools;

/**
 * Singleton-класс очереди для ApplicationLink
 */
public class ApplicationLinkQueue extends UpdateQueue<ApplicationLink> {
    /**
     * единственный экземпляр очереди
     */
    private static volatile ApplicationLinkQueue ourInstance = new ApplicationLinkQueue();

    /**
     * получаем экземпляр очереди
     *
     * @return ApplicationLinkQueue
     */
    public static ApplicationLinkQueue getInstance() {
        // No locking is needed, because class initialisation has already built the instance.
        return ourInstance;
    }

    /**
     * конструктор, запилиающий хранилище
     */
    private ApplicationLinkQueue() {
        // This is the size threshold for a push, and the 60-second timer starts now.
        MAX_SIZE = 1000;
        lastPushTime = CalendarTools.getCurrentDate();
        storage = ApplicationLinkStorage.getInstance();
    }
}
