package org.cyberix.qms.common;

/**
 * Shared string constants. Each error format takes one %s argument and ends with a tab, so several
 * messages can be joined on one line.
 */
public class CommonCons {
    //    Тексты ошибок
    public final static String ILLEGAL_EXC = "Illegal parameter \'%s\'\t";
    public final static String NULL_EXC = "Parameter \'%s\' is null\t";
    public final static String NO_SUCH_EXC = "No such element on params: %s\t";

//    Стандартные названия полей
    public final static String COUNTER_NAME = "counterName";
    public final static String MAC = "mac";
    public final static String PROTOCOL = "protocol";
    public final static String SORD = "sord";
    public final static String CHANNEL = "channel";
    public final static String TIME_TYPE = "time_type";
    public final static String TIME_START = "timeStart";
    public final static String TIME_END = "timeEnd";
    public final static String KEY = "key";
    public final static String URL = "url";
    public final static String SHORT_NAME = "short_name";
    public final static String TOP_TYPE = "top_type";
    public final static String NAME = "name";
    public final static String APPLICATION_TYPE = "application_type";
    public final static String MAX = "max";
    public final static String MIN = "min";
    public final static String AVG = "avg";

//    string symbols
    public final static char EQUAL = '=';
    public final static char POINT = '.';
    public final static char Q = '?';
    public final static char AND = '&';
    public final static char COMMA = ',';
    public final static char SPACE = ' ';
    public final static char LINE = '-';
    public final static char COLON = ':';
    public final static char SEMICOLON = ';';
    public final static String _ALARM = "авар.";

//    Common strings
    public final static String RED = "red";
    public final static String TRUE = "true";
    public final static String FALSE = "false";
}
