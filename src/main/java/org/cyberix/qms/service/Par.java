package org.cyberix.qms.service;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.cyberix.qms.common.ExecuteMode;
import org.cyberix.qms.db.logic.Cast;
import org.cyberix.qms.db.logic.Counter;
import org.cyberix.qms.db.logic.Filter;
import org.cyberix.qms.db.logic.Group;

/**
 * Данный класс предоставляет набор параметров, которые используются в качестве глобальных
 * параметров на протяжении всего приложения.
 */
public class Par {

    /**
     * Shared mutable state for the whole application. Plain static fields carry no visibility
     * guarantee between threads.
     */
    public static String htmlPath = null;
    public static boolean start = false;
    public static ExecuteMode mode = ExecuteMode.UNKNOWN;
    public static boolean log_working = false;
    public static boolean db_working = false;

    //Конфигурация qms.
    public static String MODULE_HOME = "./";
    public static String ICON_DIRECTORY = "/qms/icon/";
    public static String CONFIG_FILE_NAME = "WEB-INF/conf/qms.cfg";
    public static String DUMP_DIRECTORY = "/var/dump/cyberix-qms";
    public static String LOG_CONFIG_FILENAME = "WEB-INF/conf/log4j-qms.xml";
    public static String QUARTZ_CONFIG_FILENAME = "WEB-INF/conf/quartz.properties";
    public static String VERSION_PROPERTIES = "WEB-INF/conf/version.properties";
    public static String COUNTER_FILENAME = "WEB-INF/conf/counters.xml";
    public static String QMS_JAR_NAME = "WEB-INF/lib/qms.jar";

    /**
     * Set when this class is first loaded.
     */
    public static long startTime = System.currentTimeMillis(); //Время старта Qms-сервера
    /**
     * 3600000 ms is one hour. The field is volatile, so a value written by one thread is seen by
     * the others.
     */
    public static volatile long MEMORY_SAVE_TIME = 3600000l;

    //Кэширование информации для qms-сервера
    //Кэш таблицы product. Здесь сохраняется id продукта.
    public static final ConcurrentHashMap<String, Long> PRODUCTS = new ConcurrentHashMap<>();
    //Фильтры которые используются для идентификации устройств по IP.
    public static final CopyOnWriteArrayList<Filter> FILTERS = new CopyOnWriteArrayList<>();
    /**
     * Keyed by group id.
     */
    public static final ConcurrentHashMap<Long, Group> GROUPS = new ConcurrentHashMap<>();
    //Список cast-ов которые в данный момент принимаются сервером.
    public static final ConcurrentHashMap<String, Cast> CASTS = new ConcurrentHashMap<>();
    /**
     * May hold the same counter more than once, because addCounter does not check ids.
     */
    public static final CopyOnWriteArrayList<Counter> COUNTERS = new CopyOnWriteArrayList<>();
    /**
     * Keyed by device MAC address, which is how updateCPEItem(Device) looks a device up.
     */
    public static final ConcurrentHashMap<String, CPEItem> DEVICES = new ConcurrentHashMap<>();
    public static final ConcurrentHashMap<String, byte[]> CPEData = new ConcurrentHashMap<>();

}
