/*
 * URL path constants for the servlet endpoints, each a public static string that begins with a
 * slash. Several, including qms, root, login, logout, auth, download_dump and restore_local_db,
 * are marked @Deprecated, so the compiler warns wherever they are still referenced. Most values
 * repeat the field name after the slash. The exceptions noted below are worth checking before
 * renaming either side.
 */
package org.cyberix.qms.servlet.common;

public class Paths {

    @Deprecated
    public static final String qms = "/qms";
    @Deprecated
    public static final String login = "/login";
    @Deprecated
    public static final String logout = "/logout";
    public static final String dumps = "/dumps";
    public static final String sharePieGraph = "/sharePieGraph";
    public static final String shareBarGraph = "/shareBarGraph";
    public static final String adminPage = "/adminPage";
    public static final String insert = "/insert";
    public static final String search = "/search";
    public static final String rename = "/rename";
    public static final String filters = "/filters";
    @Deprecated
    public static final String restore_local_db = "/restore_local_db";
    public static final String delete = "/delete";
    public static final String update = "/update";
    public static final String groups = "/groups";
    public static final String availableGroups = "/availableGroups";
    public static final String availableDevices = "/availableDevices";
    /**
     * The path is shortened to /stat, unlike the field name.
     */
    public static final String statistic = "/stat";
    public static final String group = "/group";
    public static final String delete_from_group = "/delete_from_group";
    public static final String swap = "/swap";
    public static final String insert_pool = "/insert_pool";
    public static final String change_group = "/change_group";
    public static final String graphic = "/graphic";
    public static final String devices = "/devices";
    /**
     * The value uses camel case, /toCSV, while the field name uses an underscore.
     */
    public static final String to_csv = "/toCSV";
    /**
     * The value, /download_regular_dump, differs from the field name.
     */
    public static final String regularDump = "/download_regular_dump";
    public static final String castMC = "/castMC";
    public static final String castHLS = "/castHLS";
    public static final String graph = "/graph";
    /**
     * Maps to /alarm, not /alarmDevices.
     */
    public static final String alarmDevices = "/alarm";
    @Deprecated
    public static final String root = "/";
    @Deprecated
    public static final String download_dump = "/download_dump";
    public static final String counters = "/counters";
    public static final String table = "/table";
    @Deprecated
    public static final String auth = "/auth";
    public static final String loadFile = "/loadFile";
    public static final String black_url = "/black_url";
    public static final String device = "/device";
    /**
     * The value is /memoryDeviceData, longer than the field name.
     */
    public static final String memoryDevice = "/memoryDeviceData";
    public static final String memoryCounterData = "/memoryCounterData";
    public static final String serverCounters = "/serverCounters";
    public static final String maxAggregationTime = "/maxAggregationTime";
    public static final String availableServerCounters = "/availableServerCounters";
    public static final String aggregationType = "/aggregationType";
    public static final String setMaxTime = "/setMaxTime";
}
