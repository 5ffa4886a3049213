package org.cyberix.qms.service.memory;

import java.util.ArrayList;

import org.cyberix.qms.SizeOfAgent;
import org.cyberix.qms.db.engine.QmsStorage;
import org.cyberix.qms.logger.LogWriter;
import org.cyberix.qms.service.ServerCyberixException;

/**
 * Абстракция для кеша
 *
 * @param <T> хранилище
 * @param <M> то что там хранится
 */
public abstract class ICache<T extends QmsStorage<M>, M> {
    /**
     * хранилище
     */
    protected final T storage;

    /**
     * размер кеша в памяти
     */
    protected volatile long sizeInMemory;

    /**
     * конструктор абстрактного кеша
     * @param storage хранилище, кэш которого создается
     */
    protected ICache(T storage){
        // The storage object also serves as the lock for all writes through this cache.
        this.storage = storage;
    }

    /**
     * загрузка данных о сущностях из базы
     * @return коллекция сущностей
     * @throws ServerCyberixException если нет соединения с базой
     */
    protected ArrayList<M> loadElements() throws ServerCyberixException {
        // Reads every item this storage holds.
        return storage.getItems();
    }

    /**
     * особая неизменяемая часть реализации получения данных, дополнительная деятельность для данного кеша
     * @throws ServerCyberixException если нет соединения с базой
     */
    protected abstract void getElements() throws ServerCyberixException;

    /**
     * добавление данных в базу
     * @param element добаавляемое значение
     * @throws ServerCyberixException если нет соединения с базой
     */
    public void addItem(M element) throws ServerCyberixException {
        // The database is written first, so if insertItem throws, the cache and its size stay
        // unchanged. Writes through any cache sharing this storage are serialised.
        synchronized (storage) {
            storage.insertItem(element);
            addInCache(element);
            recountCacheMemory();
        }
    }

    /**
     * перерасчет размера памяти
     */
    protected void recountCacheMemory(){
        try {
            // Measures the whole object graph reachable from this cache with the size agent. On
            // failure sizeInMemory keeps its previous value, which is 0 before the first success.
            sizeInMemory = SizeOfAgent.fullSizeOf(this);
        } catch (Exception ex) {
            LogWriter.l.fatal(ex, "You must add in $CATALINA_HOME/bin/setenv.sh row"+
                    "\n 'CATALINA_OPTS=$CATALINA_OPTS -javaagent:/var/lib/tomcat6/webapps/qms/WEB-INF/lib/agent.jar'");
        }
    }

    /**
     * добавление данных в кэш
     * @param element добаавляемое значение
     * @throws ServerCyberixException если нет соединения с базой
     */
    protected abstract void addInCache(M element) throws ServerCyberixException;

    /**
     * изменение значения
     * @param element изменяемое значение
     * @throws ServerCyberixException если нет соединения с базой
     */
    public void updateItem(M element) throws ServerCyberixException {
        synchronized (storage) {
            // An update is a delete followed by an add, so deleteInCache must find the old entry
            // from the keys in the new element.
            storage.updateItem(element);
            deleteInCache(element);
            addInCache(element);
            recountCacheMemory();
        }
    }

    /**
     * удаление значения сущности из базы
     * @param element удаляемое значение
     * @throws ServerCyberixException если нет соединения с базой
     */
    public void deleteItem(M element) throws ServerCyberixException {
        synchronized (storage) {
            storage.deleteItem(element);
            deleteInCache(element);
            recountCacheMemory();
        }
    }

    /**
     * удаление значения сущности из кэша
     * @param element удаляемое значение
     * @throws ServerCyberixException если нет соединения с базой
     */
    protected abstract void deleteInCache(M element) throws ServerCyberixException;

    /**
     * Получаем занимаемую кэшем память
     *
     * @return размер кэша
     */
    public long getSizeInMemory() {
        // Value from the last successful recount.
        return sizeInMemory;
    }
}
