package org.cyberix.qms.service.memory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.cyberix.qms.db.engine.QueueStorage;
import org.cyberix.qms.logger.LogWriter;
import org.cyberix.qms.responce.ResponseObj;
import org.cyberix.qms.tools.CalendarTools;
import org.cyberix.qms.tools.TimeTools;

/**
 * Класс очереди
 * параметризованный
 */
public class UpdateQueue<T> extends Thread {
    /**
     * очередь значений для записи в базу
     */
    protected final ArrayList<T> queue;
    /**
     * максимальная длинна очереди, до которой очередь не пушится
     */
    protected int MAX_SIZE;
    /**
     * время последней проталки в базу
     */
    protected Date lastPushTime;
    /**
     * хранилище
     */
    protected QueueStorage<T> storage;

    /**
     * конструктор
     */
    public UpdateQueue(){
        // This list is also the lock for every access to the queue and to lastPushTime.
        this.queue = new ArrayList<T>();
    }

    /**
     * Добавить значение в очередь
     * @param value значение любого типа
     */
    public void addValue(T value){
        synchronized (queue) {
            queue.add(value);
        }
    }

    /**
     * добавить значение в очередь
     * @param values массив значений
     */
    public void addValues(Collection<T> values){
        synchronized (queue) {
            queue.addAll(values);
        }
    }

    /**
     * выдать значения проталкиваемым в базу
     * @return любой тип данных
     */
    public Collection<T> getValues(){
        synchronized (queue) {
            // Drains once 60 seconds have passed since lastPushTime or at least MAX_SIZE items are
            // waiting; otherwise returns null. With MAX_SIZE 1000, 999 items wait for the minute.
            // lastPushTime is not changed here; only pushValuesInDB resets it.
            if (TimeTools.getDiffInSeconds(lastPushTime, CalendarTools.getCurrentDate()) >= 60 || queue.size() >= MAX_SIZE) {
                // Copy then clear under the lock, so the caller writes to the database outside the
                // lock and producers are not blocked.
                List<T> values = (List<T>) queue.clone();
                queue.clear();
                return values;
            } else
                return null;
        }
    }

    /**
     * при уничтожении очереди оставшиеся значения пушатся в базу
     */
    public void destroyQueue() {

        LogWriter.l.debug("=========================Destroy ", getClass().getSimpleName()," queue (run)=================================");

        synchronized (queue) {
            // The remaining items are written while the lock is held, so adds during shutdown wait
            // until the write ends.
            List<T> values = (List<T>) queue.clone();
            queue.clear();
            if (!values.isEmpty())
                storage.putMultipleValues(values);
        }

        LogWriter.l.debug("=========================Destroy ", getClass().getSimpleName()," queue (finish)=================================");

        try {
            // Wakes the worker from its sleep; join then waits at most 200 ms for it to finish.
            interrupt();
            LogWriter.l.info("Interrupt ", getClass().getSimpleName());
            join(200);
            LogWriter.l.info("Thread ", getClass().getSimpleName(), " closed successfully");
        } catch (InterruptedException e) {
            LogWriter.l.error(e, e.getMessage());
        }
    }

    /**
     * получить хранилище
     *
     * @return хранилище очереди
     */
    public QueueStorage<T> getStorage() {
        return storage;
    }

    /**
     * проталкиваем переданную коллекцию данных в базу
     * @param values переданная коллекция значений
     */
    protected void pushValuesInDB(Collection<T> values){


        ResponseObj response = storage.putMultipleValues(values);
        LogWriter.l.debug("Push values in BD: ", response.getFullMessage());
        synchronized (queue) {
            // Reset under the queue lock because getValues reads it there.
            lastPushTime = CalendarTools.getCurrentDate();            
        }
    }



    @Override
    public void run() {
        Collection<T> values=null;
        setName(getClass().getSimpleName());
        LogWriter.l.debug(" Start thread ", getName());
        while (true) {
            try {
                // Polls every 100 ms; an interrupt during the sleep ends the loop.
                Thread.sleep(100);
            } catch (InterruptedException ex) {
                break;
            }

            synchronized (queue) {
                // An empty queue skips the push and leaves lastPushTime alone, so after an idle
                // minute the next added item is written on the following poll.
                if (queue.isEmpty()) {
                    Thread.yield();
                    continue;
                }
            }

            values = getValues();
            if (values != null)
                pushValuesInDB(values);

            // Catches an interrupt that arrived outside the sleep; interrupted() also clears the
            // flag.
            if (Thread.interrupted()) break;
        }
    }
}
