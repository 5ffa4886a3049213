/*
 * Fixed key strings for grid paging (page, total, records, rows) and for search, sort and filter
 * parameters (_search, sidx, filters). They also name the data fields for counters, alarms,
 * devices, casts, periods and server time. Each value is its constant name in lower case, except
 * AVAILABLE_AGR, which maps to "availableAgrType".
 */
package org.cyberix.qms.servlet.common;

public class JqueryCons {

    public static final String PAGE = "page";
    public static final String TOTAL = "total";
    public static final String RECORDS = "records";
    public static final String ROWS = "rows";
    public static final String PARAM = "param";
    public static final String VALUE = "value";
    public static final String ID = "id";
    public static final String CELL = "cell";
    public static final String COUNTER = "counter";
    public static final String COUNTERS = "counters";
    public static final String ALARM = "alarm";
    public static final String STATISTIC = "statistic";
    public static final String SERVER_TIME = "server_time";
    public static final String PERIOD = "period";
    public static final String CAST = "cast";
    public static final String GRAPH = "graph";
    public static final String TABLE = "table";
    public static final String ALARM_COUNT = "alarm_count";
    public static final String ERROR = "error";
    public static final String DEVICE = "device";
    public static final String SELECTED = "selected";
    public static final String AVAILABLE_AGR = "availableAgrType";
    public static final String _SEARCH = "_search";
    public static final String SIDX = "sidx";
    public static final String FILTERS = "filters";
}
