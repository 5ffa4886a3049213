/*
 * Maps each servlet endpoint to a fixed request path, so servlets can dispatch on an enum constant
 * instead of raw strings. Page constants hold top-level paths. Most ajax constants build theirs
 * during class initialization by passing an earlier constant's path plus one or more suffixes to
 * Convert.concatObj, so changing a page path moves every endpoint derived from it. getQmsURI goes
 * the other way: it joins the servlet context path with each constant's path and returns the first
 * constant whose result equals the incoming request URI.
 */
package org.cyberix.qms.servlet.common;

import org.cyberix.qms.logger.LogWriter;
import org.cyberix.qms.tools.Convert;

/**
 * URI для запросов с сервлетов
 */
public enum QmsURI {

    /**
     * Pages that other constants build on must stay above them. A constant's argument may name
     * only constants declared earlier, because a simple-name reference to a later constant is an
     * illegal forward reference and will not compile.
     */
    page_login("/login"),
    page_admin("/adminPage"),
    page_groups("/groups"),
    /**
     * Built from page_groups' path and "/group". ajax_getGroupGraph, ajax_getFilters,
     * ajax_getGroupData and ajax_updateFilter repeat the "/group" suffix literally instead of
     * using this constant, so changing it here does not move them.
     */
    page_group(Convert.concatObj(page_groups.getRequestUri(), "/group")),
    page_serverCounters("/serverCounters"),
    page_devices("/devices"),
    page_castMC("/castMC"),
    page_castHLS("/castHLS"),
    page_castHttp("/castHTTP"),
    page_castRtp("/castRTP"),
    page_applications("/applications"),
    /**
     * The four blacklist pages append "/black_url" to their cast page. The ajax_searchBlack* and
     * ajax_updateBlack* entries further down rebuild that prefix from the cast page and the same
     * literal, not from these constants.
     */
    page_blackMC(Convert.concatObj(page_castMC.getRequestUri(), "/black_url")),
    page_blackHLS(Convert.concatObj(page_castHLS.getRequestUri(), "/black_url")),
    page_blackHttp(Convert.concatObj(page_castHttp.getRequestUri(), "/black_url")),
    page_blackRtp(Convert.concatObj(page_castRtp.getRequestUri(), "/black_url")),
    /**
     * page_device is declared below, so its path cannot be referenced here. The literal "/device"
     * must be kept equal to page_device's path by hand, as must the "/graph" segment that
     * ajax_getDeviceGraph repeats.
     */
    page_deviceGraph(Convert.concatObj("/device", "/graph")),
    page_device("/device"),
    page_memoryDevice("/memoryDeviceData"),
    page_memoryCounter("/memoryCounterData"),
    page_alarmDevices("/alarm"),
    page_deviceTable(Convert.concatObj(page_device.getRequestUri(), "/table")),
    /**
     * getQmsURI returns this constant only when the request URI equals exactly what concatObj
     * yields for the context path and "/". An unknown path still yields null and never falls back
     * to this page.
     */
    page_main("/"),
    logout("/logout"),
    auth("/auth"),

    /**
     * Graph endpoints come in sets of four, one per cast page (MC, HLS, HTTP, RTP), and differ
     * only in the page prefix. Adding a cast type means adding one constant to each set.
     */
    ajax_shareBarHLS(Convert.concatObj(page_castHLS.getRequestUri(), "/shareBarGraph")),
    ajax_shareBarHttp(Convert.concatObj(page_castHttp.getRequestUri(), "/shareBarGraph")),
    ajax_shareBarRtp(Convert.concatObj(page_castRtp.getRequestUri(), "/shareBarGraph")),
    ajax_shareBarMC(Convert.concatObj(page_castMC.getRequestUri(), "/shareBarGraph")),

    ajax_sharePieMC(Convert.concatObj(page_castMC.getRequestUri(), "/sharePieGraph")),
    ajax_sharePieHttp(Convert.concatObj(page_castHttp.getRequestUri(), "/sharePieGraph")),
    ajax_sharePieRtp(Convert.concatObj(page_castRtp.getRequestUri(), "/sharePieGraph")),
    ajax_sharePieHLS(Convert.concatObj(page_castHLS.getRequestUri(), "/sharePieGraph")),

    ajax_graphMC(Convert.concatObj(page_castMC.getRequestUri(), "/graphic")),
    ajax_graphHttp(Convert.concatObj(page_castHttp.getRequestUri(), "/graphic")),
    ajax_graphRtp(Convert.concatObj(page_castRtp.getRequestUri(), "/graphic")),
    ajax_graphHLS(Convert.concatObj(page_castHLS.getRequestUri(), "/graphic")),

    ajax_getUsers(Convert.concatObj(page_admin.getRequestUri(), "/search")),
    ajax_searchApps(Convert.concatObj(page_applications.getRequestUri(), "/search")),
    ajax_loadAppIcon(Convert.concatObj(page_applications.getRequestUri(), "/loadFile")),
    ajax_updateApp(Convert.concatObj(page_applications.getRequestUri(), "/update")),
    ajax_graphApp(Convert.concatObj(page_applications.getRequestUri(), "/graphic")),
    ajax_getDumps(Convert.concatObj(page_admin.getRequestUri(), "/dumps")),
    ajax_loadRegularDump(Convert.concatObj(page_admin.getRequestUri(), "/download_regular_dump")),
    ajax_searchGroup(Convert.concatObj(page_groups.getRequestUri(), "/search")),
    ajax_renameGroup(Convert.concatObj(page_groups.getRequestUri(), "/rename")),
    /**
     * Unlike its neighbours, this path and ajax_saveDump's carry no page prefix, so they sit
     * directly under the context path.
     */
    ajax_restoreLocalDump("/restore_local_db"),
    ajax_getGroups(Convert.concatObj(page_groups.getRequestUri(), "/availableGroups")),
    ajax_groupDevices(Convert.concatObj(page_groups.getRequestUri(), "/availableDevices")),
    ajax_setMemoryTime(Convert.concatObj(page_admin.getRequestUri(), "/setMaxTime")),
    ajax_setAggregateTime(Convert.concatObj(page_serverCounters.getRequestUri(), "/maxAggregationTime")),
    ajax_getServerCounters(Convert.concatObj(page_serverCounters.getRequestUri(), "/availableServerCounters")),
    ajax_updateServerCounter(Convert.concatObj(page_serverCounters.getRequestUri(), "/update")),
    ajax_groupDeleteDevice(Convert.concatObj(page_groups.getRequestUri(), "/delete_from_group")),
    ajax_deleteGroup(Convert.concatObj(page_groups.getRequestUri(), "/delete")),
    ajax_swapGroups(Convert.concatObj(page_groups.getRequestUri(), "/swap")),
    ajax_addFilter(Convert.concatObj(page_groups.getRequestUri(), "/insert_pool")),
    ajax_changeGroup(Convert.concatObj(page_groups.getRequestUri(), "/change_group")),
    ajax_insertGroup(Convert.concatObj(page_groups.getRequestUri(), "/insert")),
    ajax_getDeviceGraph(Convert.concatObj(page_device.getRequestUri(), "/graph", "/graphic")),
    ajax_getDeviceActivityGraph(Convert.concatObj(page_device.getRequestUri(), "/graphic")),
    ajax_getDeviceData(Convert.concatObj(page_device.getRequestUri(), "/search")),
    ajax_getGroupGraph(Convert.concatObj(page_groups.getRequestUri(), "/group", "/graphic")),
    ajax_searchDevice(Convert.concatObj(page_devices.getRequestUri(), "/search")),
    ajax_searchAlarmDevice(Convert.concatObj(page_alarmDevices.getRequestUri(), "/search")),
    ajax_deviceTableToCsv(Convert.concatObj(page_device.getRequestUri(), "/table", "/toCSV")),
    ajax_searchBlackMC(Convert.concatObj(page_castMC.getRequestUri(), "/black_url", "/search")),
    ajax_searchBlackHLS(Convert.concatObj(page_castHLS.getRequestUri(), "/black_url", "/search")),
    ajax_searchBlackHTTP(Convert.concatObj(page_castHttp.getRequestUri(), "/black_url", "/search")),
    ajax_searchBlackRTP(Convert.concatObj(page_castRtp.getRequestUri(), "/black_url", "/search")),
    ajax_searchCastMS(Convert.concatObj(page_castMC.getRequestUri(), "/search")),
    ajax_searchCastHLS(Convert.concatObj(page_castHLS.getRequestUri(), "/search")),
    ajax_searchCastHttp(Convert.concatObj(page_castHttp.getRequestUri(), "/search")),
    ajax_searchCastRtp(Convert.concatObj(page_castRtp.getRequestUri(), "/search")),
    ajax_getDeviceCounters(Convert.concatObj(page_device.getRequestUri(), "/counters")),
    ajax_getMemoryTable(Convert.concatObj(page_memoryCounter.getRequestUri(), "/search")),
    ajax_getMemoryGraph(Convert.concatObj(page_memoryCounter.getRequestUri(), "/graphic")),
    ajax_getMemoryDeviceCounters(Convert.concatObj(page_memoryDevice.getRequestUri(), "/counters")),
    ajax_getMemoryDeviceData(Convert.concatObj(page_memoryDevice.getRequestUri(), "/search")),
    ajax_getMemoryDeviceActivityGraph(Convert.concatObj(page_memoryDevice.getRequestUri(), "/graphic")),
    ajax_getDeviceTable(Convert.concatObj(page_device.getRequestUri(), "/table", "/search")),
    ajax_getFilters(Convert.concatObj(page_groups.getRequestUri(), "/group", "/filters")),
    ajax_getGroupData(Convert.concatObj(page_groups.getRequestUri(), "/group", "/search")),
    ajax_saveDump("/download_dump"),

    ajax_loadCastMCNames(Convert.concatObj(page_castMC.getRequestUri(), "/loadFile")),
    ajax_loadCastHLSNames(Convert.concatObj(page_castHLS.getRequestUri(), "/loadFile")),
    ajax_loadCastHTTPNames(Convert.concatObj(page_castHttp.getRequestUri(), "/loadFile")),
    ajax_loadCastRTPNames(Convert.concatObj(page_castRtp.getRequestUri(), "/loadFile")),
    ajax_updateCastMC(Convert.concatObj(page_castMC.getRequestUri(), "/update")),
    ajax_updateCastHLS(Convert.concatObj(page_castHLS.getRequestUri(), "/update")),
    ajax_updateCastHttp(Convert.concatObj(page_castHttp.getRequestUri(), "/update")),
    ajax_updateCastRtp(Convert.concatObj(page_castRtp.getRequestUri(), "/update")),
    ajax_updateBlackMC(Convert.concatObj(page_castMC.getRequestUri(), "/black_url", "/update")),
    ajax_updateBlackHLS(Convert.concatObj(page_castHLS.getRequestUri(), "/black_url", "/update")),
    ajax_updateBlackHttp(Convert.concatObj(page_castHttp.getRequestUri(), "/black_url", "/update")),
    ajax_updateBlackRtp(Convert.concatObj(page_castRtp.getRequestUri(), "/black_url", "/update")),
    ajax_updateFilter(Convert.concatObj(page_groups.getRequestUri(), "/group", "/filters", "/update")),
    ajax_updateUser(Convert.concatObj(page_admin.getRequestUri(), "/update")),
    ajax_restoreDump(Convert.concatObj(page_admin.getRequestUri(), "/dumps", "/update"));

    /**
     * The path relative to the servlet context, set once per constant in the constructor.
     * getQmsURI compares against it on every lookup.
     */
    String requestUri;

    QmsURI(String requestUri) {
        this.requestUri = requestUri;
    }

    /**
     * Get request uri
     * @return request uri
     */
    public String getRequestUri() {
        return requestUri;
    }

    /**
     * Get QmsURI by request uri and context path
     * @param requestUri request uri
     * @param contextPath servlet context path
     * @return QmsURI
     */
    public static QmsURI getQmsURI(String requestUri, String contextPath) {
        LogWriter.qms.debug("Request URI: ",requestUri, ", context path: ", contextPath);
        // values() iterates in declaration order and the first match wins, so if two constants
        // ever produce the same path, the one declared higher is returned. The scan walks every
        // constant on each unmatched request.
        for (QmsURI qmsURI : values()) {
            // Equality is exact and case-sensitive, so extra characters such as a trailing slash
            // make the comparison fail. A null requestUri throws NullPointerException here.
            if (requestUri.equals(Convert.concatObj(contextPath, qmsURI.getRequestUri()))) {
                LogWriter.qms.debug("QmsURI: ", qmsURI);
                return qmsURI;
            }
        }
        LogWriter.qms.debug("Unknown QmsURI");
        // Callers get null for any path without a constant and must check for it before
        // dispatching.
        return null;
    }
}
