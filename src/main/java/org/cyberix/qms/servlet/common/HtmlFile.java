/*
 * Names of the HTML page files, one public string constant per page. They cover the login, header,
 * main, admin, device, group, graph, statistics, counters and applications pages, plus an
 * unknown.html page. No instance is needed, since every member is a static constant.
 */
package org.cyberix.qms.servlet.common;

public class HtmlFile {

    public static final String group = "groups.html";
    public static final String admin = "admin.html";
    public static final String device = "device_select.html";
    public static final String group_stat = "group_stat.html";
    public static final String sessions = "sessions_select.html";
    public static final String casts = "cast_select.html";
    public static final String counters_stats = "counters_stats.html";
    public static final String login = "login.html";
    public static final String header = "newHeader.html";
    public static final String unknown = "unknown.html";
    public static final String main = "main.html";
    public static final String graph = "graph.html";
    public static final String stats = "stats.html";
    public static final String black_list = "black_list.html";
    public static final String currentDevice = "device.html";
    public static final String memoryDevice = "memoryDevice.html";
    public static final String memoryCounterData = "memoryCounterData.html";
    public static final String counters = "counters.html";
    public static final String applications = "applications.html";
}
