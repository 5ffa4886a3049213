package org.cyberix.qms.common;

import java.util.Date;

import org.cyberix.qms.tools.CalendarTools;

/**
 * JSON key names and validation limits. Calling intern() on a string literal changes nothing,
 * because literals are already interned.
 */
public final class JsonCons {
//    Device constants
    public final static String SUBSYSTEM = "Subsystem".intern();
    public final static String PLAY_LIST = "Playlist".intern();
    public final static String MULTICAST_GROUP = "MulticastGroup".intern();
    public final static String COUNTERS = "Counters".intern();
    public static final String TIME_START = "TimeStart".intern();
    public static final String TIME_END = "TimeEnd".intern();
    public static final String CHANNEL = "Channel".intern();
    public static final String NAME = "Name".intern();
    public static final String TYPE = "Type".intern();
    public static final String VALUE = "Value".intern();
    public static final String STATS = "Stats".intern();
    public static final String URL = "URL".intern();
    public static final String APPLICATION = "Applications".intern();
    public static final String SHOWED = "Showed".intern();
    public static final String HIDED = "Hided".intern();

//    Common constants
    public static final String STATUS = "Status".intern();
    public static final String TIME = "Time".intern();
    public static final String SERIAL = "Serial".intern();
    public static final String SOFTWARE_VERSION = "SoftwareVersion".intern();
    public static final String FACTORY_NUMBER = "FactoryNumber".intern();
    public static final String PRODUCT_CLASS = "ProductClass".intern();
    public static final String OUI = "OUI".intern();
    public static final String HARDWARE_VERSION = "HardwareVersion".intern();

//    Common validation constants
    public final static Date LOWEST_VALID_DATE = CalendarTools.getYear(2013);
    public final static long MAX_SECONDS = 3600000L;
    public final static int MAX_MINUTES = 600;
}
