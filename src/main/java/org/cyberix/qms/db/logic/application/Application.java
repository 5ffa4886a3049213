package org.cyberix.qms.db.logic.application;

import java.io.Serializable;

import org.cyberix.qms.db.common.IDObject;
import org.cyberix.qms.tools.Convert;

/**
 * Описание сущности приложение системы.
 * 
 */
public class Application implements IDObject, Serializable {
    
    /** Идентификатор приложения */
    private long id;
    
    /** Наименование приложения */
    private String name;
    
    /** Короткое наименование приложения */
    private String shortName;
    
    /** Путь к иконке */
    private String iconPath;
    
    /** Тип приложения */
    private int appType;
    
    /** Счетчик количества секунд для приложения */
    private volatile long secCount;
    
    /** Количество устройств */
    private int devCount;
    
    public void setDevCount(int devCount) {
        this.devCount = devCount;
    }

    public int getDevCount() {
        return devCount;
    }
    
    /**
     * Конструктор класса.
     */
    public Application(String name) {
        // The id stays 0 until setId is called, and the seconds counter starts at 0.
        setName(name);
    }
    
    public Application(String name, int code) {
        this(name);
        setAppType(code);
    }

    @Override
    public void setId(long id) {
        this.id = id;
    }
    
    /**
     * Метод задает путь к иконке.
     * @param iconPath путь к иконке
     */
    public void setIconPath(String iconPath) {
        this.iconPath = iconPath;
    }
    
    /**
     * Метод задает наименование приложения.
     * @param name наименование приложения
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * Метод задает короткое наименование приложения.
     * @param shortName короткое наименование приложения
     */
    public void setShortName(String shortName) {
        this.shortName = shortName;
    }
    
    public long getId() {
        return id;
    }
    
    /**
     * Метод возвращает наименование приложения.
     * @return наименование приложения
     */
    public String getName() {
        return name;
    }

    /**
     * Метод возвращает путь к иконке.
     * @return путь к иконке
     */
    public String getIconPath() {
        return iconPath;
    }

    /**
     * Метод возвращает короткое наименование приложения.
     * @return короткое наименование приложения
     */
    public String getShortName() {
        return shortName;
    }

    
    public void setAppType(int appType) {
        this.appType = appType;
    }

    public int getAppType() {
        return appType;
    }
    
    /**
     * Метод прибавляет secDelta к значению счетчика для приложения
     * @param secDelta Дельта, которую требуется прибавить к счетчику
     */
    public synchronized void incrementSecCount(long secDelta) {
        // volatile alone does not make the read-add-write atomic. The lock, shared with
        // resetCounter, keeps concurrent deltas from being lost.
        this.secCount = secCount + secDelta;
    }

    /**
     * Метод сбрасывает значение счетчика
     * @return значение счетчика перед сбросом
     */
    public synchronized long resetCounter() {
        // Reading and zeroing happen under one lock, so no increment can land between them. The
        // result is the total accumulated since the previous reset.
        long retValue = this.secCount;
        this.secCount = 0;
        return retValue;
    }
    
    @Override
    public String toString() {
        // secCount is read without the lock; volatile still makes the latest written value
        // visible.
        return Convert.concatObj("[ id = ", id,", name = ", name,
                                 ", short_name = ", shortName, ", icon_path = ", iconPath,
                                 ", app_type = ", appType, ", secCount = ", secCount,
                                 "]");
    }
    
   
}
