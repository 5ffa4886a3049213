package org.cyberix.qms.service.memory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

import org.cyberix.qms.db.engine.application.ApplicationStorage;
import org.cyberix.qms.db.logic.application.Application;
import org.cyberix.qms.service.ServerCyberixException;

/**
 * Кеш приложений
 */
public class ApplicationCache extends ICache<ApplicationStorage, Application> {
    /**
     * кеш приложений по типу и имени
     */
    private final HashMap<Integer, HashMap<String, Application>> applicationMap;
    /**
     * кеш приложений по id для быстрого доступа
     */
    private final HashMap<Long, Application> applicationIdMap;
    /**
     * синхронизация объекта записи в карту
     */
    private final Object syncObj = new Object();

    /**
     * само по себе инстанс
     */
    private static volatile ApplicationCache instance;

    /**
     * получаем экземпляр кеша
     *
     * @return экземпляр класса
     * @throws ServerCyberixException в случае невозможности исполнения
     */
    public static ApplicationCache getInstance() throws ServerCyberixException {
        // Double-checked lazy creation; the first call loads every application from storage and
        // can throw ServerCyberixException.
        ApplicationCache localInstance = instance;
        if (localInstance == null) {
            synchronized (ApplicationCache.class) {
                localInstance = instance;
                if (localInstance == null) {
                    //Double check
                    instance = localInstance = new ApplicationCache();
                }
            }
        }
        return localInstance;
    }

    /**
     * приватный конструктор, запилиающий хранилище
     *
     * @throws ServerCyberixException в случае невозможности исполнения
     */
    private ApplicationCache() throws ServerCyberixException {
        super(ApplicationStorage.getInstance());
        applicationMap = new HashMap<Integer, HashMap<String, Application>>();
        applicationIdMap = new HashMap<Long, Application>();
        // Both maps must exist before getElements fills them, and memory is measured only after
        // loading.
        getElements();
        recountCacheMemory();
    }

    @Override
    protected void getElements() throws ServerCyberixException {
        // Runs only from the constructor, before the instance is published, so the maps are filled
        // without syncObj.
        ArrayList<Application> applications = loadElements();

        // Two indexes are kept, by type then name and by id. A later entry with the same type and
        // name replaces the earlier one in the first index, while both stay in the id index.
        for (Application application : applications) {
            HashMap<String, Application> apps = applicationMap.get(application.getAppType());
            if (apps == null) {
                apps = new HashMap<String, Application>();
                applicationMap.put(application.getAppType(), apps);
            }
            apps.put(application.getName(), application);
            applicationIdMap.put(application.getId(), application);
        }
    }

    @Override
    protected void addInCache(Application element) throws ServerCyberixException {
        // Both indexes change under one lock, so readers never see one updated without the other.
        synchronized (syncObj) {
            HashMap<String, Application> apps = applicationMap.get(element.getAppType());
            if (apps == null) {
                apps = new HashMap<String, Application>();
                applicationMap.put(element.getAppType(), apps);
            }
            apps.put(element.getName(), element);
            applicationIdMap.put(element.getId(), element);
        }
    }

    @Override
    protected void deleteInCache(Application element) throws ServerCyberixException {
        // Entries are found by the type, name and id carried by the passed element, not by those
        // of the cached entry with the same id.
        synchronized (syncObj) {
            HashMap<String, Application> apps = applicationMap.get(element.getAppType());
            if (apps != null)
                apps.remove(element.getName());
            applicationIdMap.remove(element.getId());
        }
    }

    /**
     * Существует ли приложение с заданными данными
     *
     * @param name    имя приложения
     * @param appType тип приложения
     * @return true в случае успеха
     */
    public boolean exists(String name, int appType) {
        synchronized (syncObj) {
            HashMap<String, Application> apps = applicationMap.get(appType);
            // An unknown type and an unknown name both give false.
            return apps != null && apps.containsKey(name);
        }
    }

    /**
     * Получаем список всех приложений любого типа
     *
     * @return коллекция приложений
     */
    public Collection<Application> getApplications() {
        synchronized (syncObj) {
            // Returns a copy so callers can iterate without holding syncObj.
            return new ArrayList<Application>(applicationIdMap.values());
        }
    }

    /**
     * Получаем приложение по имени и типу
     * @param name имя приложения
     * @param appType тип приложения
     * @return приложение, если найдено
     */
    public Application getApplication(String name, int appType) {
        synchronized (syncObj) {
            HashMap<String, Application> apps = applicationMap.get(appType);
            if (apps != null)
                return apps.get(name);
            else
                return null;
        }
    }

    /**
     * Увеличивает рейтинг приложения
     * @param application приложение
     * @param rating рейтинг для прибваления
     * @return true в случае успеха
     */
    public boolean incrementRating(Application application, long rating) {
        synchronized (syncObj) {
            HashMap<String, Application> apps = applicationMap.get(application.getAppType());
            // An application missing from the cache, by type or by name, gives false.
            if (apps != null && apps.containsKey(application.getName())) {
                Application app = apps.get(application.getName());
                // The rating is added to the cached instance found by type and name, which can be
                // a different object from the argument.
                app.incrementSecCount(rating);
                return true;
            } else
                return false;
        }
    }

    /**
     * Получаем приложение по id
     *
     * @param id идентификатор приложения
     * @return приложение, если найдено
     */
    public Application getApplication(long id) {
        synchronized (syncObj) {
            return applicationIdMap.get(id);
        }
    }

    /**
     * возвращает общее количество приложений
     * @return количество
     */
    public long getApplicationsCount() {
        synchronized (syncObj) {
            return applicationIdMap.size();
        }
    }

    /**
     * Проверяем иконку приложния
     * @param iconPath относительный путь к иконке
     * @return true если нет приложений с такой же иконкой
     */
    public boolean checkIcon(String iconPath) {
        synchronized (syncObj) {
            // Linear scan over all applications; entries without an icon never match, so a null
            // iconPath gives true.
            for (Application application : applicationIdMap.values()) {
                if (application.getIconPath() != null && application.getIconPath().equals(iconPath))
                    return false;
            }
            return true;
        }
    }
}
