/*
 * Turns one incoming HTTP request into a routing decision: a handler object, the action it should
 * perform, a page title, an HTML template and a status code. The constructor first reads the login
 * state from the session and then maps the request path through QmsURI onto a large switch, where
 * each case is checked against one permission flag of the user info. The decision passes from step
 * to step through requestCode. Once exploreSession has set NO_AUTH, page requests become
 * AUTHORIZATION and data requests keep NO_AUTH, while a logged-in user who lacks the needed flag
 * gets NO_ACCESS. Callers read the outcome only through the getters after construction.
 */
package org.cyberix.qms.servlet.common;

import java.util.Date;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.cyberix.qms.common.ProtocolType;
import org.cyberix.qms.db.logic.User;
import org.cyberix.qms.logger.LogWriter;
import org.cyberix.qms.servlet.FileShower;
import org.cyberix.qms.servlet.QmsAdmin;
import org.cyberix.qms.servlet.QmsApplications;
import org.cyberix.qms.servlet.QmsDependsFile;
import org.cyberix.qms.servlet.QmsFile;
import org.cyberix.qms.servlet.QmsGraph;
import org.cyberix.qms.servlet.QmsMemoryCounter;
import org.cyberix.qms.servlet.QmsServerCounters;
import org.cyberix.qms.servlet.QmsTable;
import org.cyberix.qms.servlet.cast.QmsBlackList;
import org.cyberix.qms.servlet.cast.QmsCast;
import org.cyberix.qms.servlet.device.QmsAlarmDevices;
import org.cyberix.qms.servlet.device.QmsDevice;
import org.cyberix.qms.servlet.device.QmsDevices;
import org.cyberix.qms.servlet.device.QmsMemoryDevice;
import org.cyberix.qms.servlet.group.QmsGroup;
import org.cyberix.qms.servlet.group.QmsGroupStat;

/**
 * Класс, который предназначен для хранения обрабатываемого запроса
 */
public class QmsRequest {
    /**
     * ServletRequest, полученный от клиента
     */
    private HttpServletRequest servletRequest;
    /**
     * Переменная, содержащая в себе инструкцию обработки для полученного запроса
     */
    private RequestVariable requestVariable;
    
    /**
     * Объект, на основе которого будет формироваться ответ клиенту
     */
    private FileShower requestObj;
    /**
     * Заголовок Html страницы
     */
    private String headerTitle;
    /**
     * Название файла с html кодом страницы
     */
    private String htmlFile;
    /**
     * Информация о пользователе
     */
    private UserInfo userInfo;
    /**
     * Значение кода запроса
     */
    private int requestCode = 0;
    /**
     * Код запроса указывает на то, что запрос был успешно обработан 
     */
    public static final int REQUEST_SUCCESS = 0;
    /**
     * Указывает состояние, когда пользователь не авторизирован в QServer
     */
    public static final int NO_AUTH = 1;
    /**
     * Указывает состояние, когда пришедший запрос является неизвестным
     */
    public static final int UNKNOWN_REQUEST = 2;
    /**
     * Указывает состояние, когда пользователь пытается получить доступ к недоступным ему
     * данным(не имеет соответствующих флагов)
     */
    public static final int NO_ACCESS = 3;
    /**
     * Указывает состояние, когда требуется авторизация пользователя в QServer
     */
    public static final int AUTHORIZATION = 4;
    /**
     * Указывает состояние, когда пользователь выходит из QServer
     */
    public static final int LOGOUT = 5;

    /**
     * Конструктор
     *
     * @param servletRequest Запрос от клиента
     */
    public QmsRequest(HttpServletRequest servletRequest) {
        // The raw request is kept in the field because several handlers built in exploreUri take
        // it as an argument, such as the dump, upload, user-update and CSV cases.
        this.servletRequest = servletRequest;
        // This must run before exploreUri. It sets requestCode to NO_AUTH for a guest and makes
        // sure userInfo is non-null, and nearly every case in the switch calls a permission getter
        // on userInfo. getSession() without arguments creates a session when the client has none,
        // so a first visit reaches the guest branch with a new, empty session.
        exploreSession(servletRequest.getSession());
        // Both the full URI and the context path go to QmsURI, so the path can be matched relative
        // to where the application is deployed.
        exploreUri(servletRequest.getRequestURI(), servletRequest.getContextPath());
    }
    /**
     * Извлечение данных о пользователе из сессии, а также проверка 
     * авторизирован ли он
     * @param session Сессия пользователя
     */
    private void exploreSession(HttpSession session) {
        // A missing attribute yields null and takes the guest branch. An attribute of another type
        // would throw ClassCastException here, before any routing happens.
        userInfo = (UserInfo)session.getAttribute("userInfo");
        // Either condition counts as not logged in: no object in the session, or an object whose
        // isLogIn() reports false.
        if (userInfo == null || !userInfo.isLogIn()) {
            // Session creation and last-access times arrive as epoch milliseconds and are wrapped
            // in Date only so that the debug output is readable.
            LogWriter.qms.debug("User is not log in QServer. Session: id:",
                    session.getId(),
                    ",\n\tcreation time: ",
                    new Date(session.getCreationTime()),
                    ",\n\tlast access time: ",
                    new Date(session.getLastAccessedTime()));
            // NO_AUTH is the only code other than REQUEST_SUCCESS that can be set before
            // exploreUri runs. A later check that requestCode is not REQUEST_SUCCESS therefore
            // means exactly this guest case.
            requestCode = NO_AUTH;
            // A missing UserInfo, or one logged out, is replaced for this request; requestCode
            // stays NO_AUTH. The placeholder is logged in with a fresh User, so the permission
            // calls in exploreUri have something to read. It exists only for this request,
            // because nothing here writes it back to the session.
            userInfo = new UserInfo();
            userInfo.LogIn(new User());
        } 
        else 
        {
            // A logged-in user keeps the initial REQUEST_SUCCESS, so exploreUri goes on to apply
            // that user's real permission flags.
            LogWriter.qms.debug("User: ", userInfo.toString(), 
                    "Session: id:", session.getId(),
                    ",\n\tcreation time: ", new Date(session.getCreationTime()),
                    ",\n\tlast access time: ", new Date(session.getLastAccessedTime()));
        }
    }
    
    
    /**
     * Функция извлечения параметров запроса из Uri
     *
     * @param requestUrl  Полученный Uri
     * @param contextPath Значение контекста сервлета
     */
    private void exploreUri(String requestUrl, String contextPath) {
        // A null result means the path matched none of the known QmsURI values.
        QmsURI qmsURI = QmsURI.getQmsURI(requestUrl, contextPath);
        if (qmsURI == null) {
            // Only a logged-in user is given the unknown page. A guest with an unmatched path
            // leaves with NO_AUTH, and handler, action, title and file all stay null.
            if (requestCode == REQUEST_SUCCESS) {
                setRequestParams(new QmsFile(), RequestVariable.SHOW_FILE,
                        "Неизвестная страница",
                        "unknown.html");
                        // setRequestParams never touches requestCode, so the code has to be set
                        // separately, and this is the value callers see together with
                        // unknown.html.
                        requestCode = UNKNOWN_REQUEST;
            }
            // The early return is required: a switch on a null enum reference throws
            // NullPointerException.
            return;
        }
        switch (qmsURI) {
            case page_login:
                // The login page skips validation, so guests can reach it. For them requestCode
                // stays NO_AUTH while handler, title and file are still filled in, and a caller
                // must look at both the code and the fields.
                setRequestParams(new QmsFile(), RequestVariable.SHOW_FILE, "Авторизация",
                        "login.html"
                );
                break;
            case page_admin:
                // Either of two flags opens the admin page, but each of its data requests below
                // needs just one. For example, a user with only isWorkDumps opens the page, yet
                // ajax_getUsers ends as NO_ACCESS for that user.
                setRequestParamsWithValidation(new QmsAdmin(userInfo),
                        RequestVariable.SHOW_FILE,
                        "Страница администратора",
                        "admin.html",
                        (userInfo.isViewUsers() || userInfo.isWorkDumps()));
                break;
            case page_groups:
                // The group list and the group statistics page below share the isViewGroups flag
                // and differ only in handler, title and template.
                setRequestParamsWithValidation(new QmsGroup(userInfo),
                        RequestVariable.SHOW_FILE,
                        "Группы устройств",
                        "groups.html",
                        userInfo.isViewGroups());
                break;
            case page_group:
                setRequestParamsWithValidation(new QmsGroupStat(userInfo),
                        RequestVariable.SHOW_FILE,
                        "Статистика групп",
                        "group_stat.html",
                        userInfo.isViewGroups());
                break;
            case page_serverCounters:
                // The counters page is gated by isEditCounters, the same flag used by every
                // counter action further down; no separate view flag exists for it.
                setRequestParamsWithValidation(new QmsServerCounters(),
                        RequestVariable.SHOW_FILE,
                        "Настройка счетчиков",
                        "counters.html",
                        userInfo.isEditCounters());
                break;
            case page_devices:
                setRequestParamsWithValidation(new QmsDevices(),
                        RequestVariable.SHOW_FILE,
                        "Статистика устройств",
                        "device_select.html",
                        userInfo.isViewDevices());
                break;
            case page_castMC:
                // The four cast pages differ only in ProtocolType, title and flag, and they share
                // cast_select.html. "MC" maps to ProtocolType.UDP here and in every other MC case.
                setRequestParamsWithValidation(new QmsCast(userInfo, ProtocolType.UDP),
                        RequestVariable.SHOW_FILE,
                        "Статистика каналов MC",
                        "cast_select.html",
                        userInfo.isViewCastsMC());
                break;
            case page_castHLS:
                setRequestParamsWithValidation(new QmsCast(userInfo, ProtocolType.HLS),
                        RequestVariable.SHOW_FILE,
                        "Статистика каналов HLS",
                        "cast_select.html",
                        userInfo.isViewCastsHLS());
                break;
            case page_castHttp:
                setRequestParamsWithValidation(new QmsCast(userInfo, ProtocolType.HTTP),
                        RequestVariable.SHOW_FILE,
                        "Статистика каналов HTTP",
                        "cast_select.html",
                        userInfo.isViewCastsHttp());
                break;
            case page_castRtp:
                setRequestParamsWithValidation(new QmsCast(userInfo, ProtocolType.RTP),
                        RequestVariable.SHOW_FILE,
                        "Статистика каналов RTP",
                        "cast_select.html",
                        userInfo.isViewCastsRtp());
                break;
            case page_blackMC:
                // The exception-list pages use the same per-protocol view flag as the matching
                // cast pages and share black_list.html.
                setRequestParamsWithValidation(new QmsBlackList(userInfo, ProtocolType.UDP),
                        RequestVariable.SHOW_FILE,
                        "Статистика каналов MC: Исключения",
                        "black_list.html",
                        userInfo.isViewCastsMC());
                break;
            case page_blackHLS:
                setRequestParamsWithValidation(new QmsBlackList(userInfo, ProtocolType.HLS),
                        RequestVariable.SHOW_FILE,
                        "Статистика каналов HLS: Исключения",
                        "black_list.html",
                        userInfo.isViewCastsHLS());
                break;
            case page_blackHttp:
                setRequestParamsWithValidation(new QmsBlackList(userInfo, ProtocolType.HTTP),
                        RequestVariable.SHOW_FILE,
                        "Статистика каналов HTTP: Исключения",
                        "black_list.html",
                        userInfo.isViewCastsHttp());
                break;
            case page_blackRtp:
                setRequestParamsWithValidation(new QmsBlackList(userInfo, ProtocolType.RTP),
                        RequestVariable.SHOW_FILE,
                        "Статистика каналов RTP: Исключения",
                        "black_list.html",
                        userInfo.isViewCastsRtp());
                break;
            case page_deviceGraph:
                // The graph page builds its handler with the same constructor argument as
                // ajax_getDeviceGraph, which supplies the page's data.
                setRequestParamsWithValidation(new QmsGraph(0),
                        RequestVariable.SHOW_FILE,
                        "Графическое представление",
                        "graph.html",
                        userInfo.isViewDevices());

                break;
            case page_device:
                setRequestParamsWithValidation(new QmsDevice(),
                        RequestVariable.SHOW_FILE,
                        "Статистика устройства",
                        "device.html",
                        userInfo.isViewDevices());
                break;
            case page_memoryDevice:
                setRequestParamsWithValidation(new QmsMemoryDevice(),
                        RequestVariable.SHOW_FILE,
                        "Оперативная статистика устройства",
                        "memoryDevice.html",
                        userInfo.isViewDevices());
                break;
            case page_memoryCounter:
                setRequestParamsWithValidation(new QmsMemoryCounter(),
                        RequestVariable.SHOW_FILE,
                        "Оперативные данные",
                        "memoryCounterData.html",
                        userInfo.isViewDevices());
                break;
            case page_alarmDevices:
                // The alarm devices page reuses device_select.html from the device list and
                // changes only the handler and the title.
                setRequestParamsWithValidation(new QmsAlarmDevices(),
                        RequestVariable.SHOW_FILE,
                        "Аварийные устройства",
                        "device_select.html",
                        userInfo.isViewDevices());
                break;
            case page_deviceTable:
                setRequestParamsWithValidation(new QmsTable(0),
                        RequestVariable.SHOW_FILE,
                        "Табличное представление",
                        "counters_stats.html",
                        userInfo.isViewDevices());
                break;
            case page_main:
                // Passing true lets any logged-in user open the main page. A guest still receives
                // AUTHORIZATION, because the validation checks requestCode before it looks at
                // hasAccess. The title is empty rather than null.
                setRequestParamsWithValidation(new QmsDependsFile(userInfo),
                        RequestVariable.SHOW_FILE,
                        "",
                        "main.html",
                        true);
                break;
            case page_applications:
                // Opening the applications page needs no flag, but its data actions
                // ajax_searchApps and ajax_graphApp need isViewApplications, so a user without it
                // sees the page and is refused its data.
                setRequestParamsWithValidation(new QmsApplications(userInfo),
                        RequestVariable.SHOW_FILE,
                        "Статистика приложений",
                        "applications.html",
                        true);
                break;
            case logout:
                // Logout and auth overwrite requestCode unconditionally, including a guest's
                // NO_AUTH, and set no handler, action, title or file. The caller acts on the code
                // alone.
                requestCode = LOGOUT;
                break;
            case auth:
                // A guest posting credentials therefore reaches AUTHORIZATION here too, because
                // this case bypasses the NO_AUTH check in the validation.
                requestCode = AUTHORIZATION;
                break;
            case ajax_shareBarHLS:
                // Every ajax case passes null title and file; only page requests name a template.
                // Chart requests build QmsCast from the protocol alone, while the cast search
                // cases also pass userInfo.
                setRequestParamsWithValidation(new QmsCast(ProtocolType.HLS),
                        RequestVariable.GET_BAR_GRAPH,
                        null,
                        null,
                        userInfo.isViewCastsHLS());
                break;
            case ajax_shareBarMC:
                setRequestParamsWithValidation(new QmsCast(ProtocolType.UDP),
                        RequestVariable.GET_BAR_GRAPH,
                        null,
                        null,
                        userInfo.isViewCastsMC());
                break;
            case ajax_shareBarRtp:
                setRequestParamsWithValidation(new QmsCast(ProtocolType.RTP),
                        RequestVariable.GET_BAR_GRAPH,
                        null,
                        null,
                        userInfo.isViewCastsRtp());
                break;
            case ajax_shareBarHttp:
                setRequestParamsWithValidation(new QmsCast(ProtocolType.HTTP),
                        RequestVariable.GET_BAR_GRAPH,
                        null,
                        null,
                        userInfo.isViewCastsHttp());
                break;
            case ajax_sharePieMC:
                setRequestParamsWithValidation(new QmsCast(ProtocolType.UDP),
                        RequestVariable.GET_PIE_GRAPH,
                        null,
                        null,
                        userInfo.isViewCastsMC());
                break;
            case ajax_sharePieHLS:
                setRequestParamsWithValidation(new QmsCast(ProtocolType.HLS),
                        RequestVariable.GET_PIE_GRAPH,
                        null,
                        null,
                        userInfo.isViewCastsHLS());
                break;
            case ajax_sharePieHttp:
                setRequestParamsWithValidation(new QmsCast(ProtocolType.HTTP),
                        RequestVariable.GET_PIE_GRAPH,
                        null,
                        null,
                        userInfo.isViewCastsHttp());
                break;
            case ajax_sharePieRtp:
                setRequestParamsWithValidation(new QmsCast(ProtocolType.RTP),
                        RequestVariable.GET_PIE_GRAPH,
                        null,
                        null,
                        userInfo.isViewCastsRtp());
                break;
            case ajax_graphMC:
                setRequestParamsWithValidation(new QmsCast(ProtocolType.UDP),
                        RequestVariable.GET_GRAPH,
                        null,
                        null,
                        userInfo.isViewCastsMC());
                break;
            case ajax_graphHLS:
                setRequestParamsWithValidation(new QmsCast(ProtocolType.HLS),
                        RequestVariable.GET_GRAPH,
                        null,
                        null,
                        userInfo.isViewCastsHLS());
                break;
            case ajax_graphHttp:
                setRequestParamsWithValidation(new QmsCast(ProtocolType.HTTP),
                        RequestVariable.GET_GRAPH,
                        null,
                        null,
                        userInfo.isViewCastsHttp());
                break;
            case ajax_graphRtp:
                setRequestParamsWithValidation(new QmsCast(ProtocolType.RTP),
                        RequestVariable.GET_GRAPH,
                        null,
                        null,
                        userInfo.isViewCastsRtp());
                break;
            case ajax_getUsers:
                // The user list builds QmsAdmin from userInfo, whereas the dump and user-update
                // actions build it from the raw servletRequest.
                setRequestParamsWithValidation(new QmsAdmin(userInfo),
                        RequestVariable.SEARCH,
                        null,
                        null,
                        userInfo.isViewUsers());
                break;
            case ajax_getDumps:
                    // The dump table, dump loading, local restore, save and restore actions are
                    // all gated by isWorkDumps, and each builds QmsAdmin from the servlet request.
                    setRequestParamsWithValidation(new QmsAdmin(servletRequest),
                            RequestVariable.GET_TABLE_DATA,
                            null,
                            null,
                            userInfo.isWorkDumps());
                    break;
            case ajax_loadRegularDump:
                setRequestParamsWithValidation(new QmsAdmin(servletRequest),
                        RequestVariable.GET_DUMP,
                        null,
                        null,
                        userInfo.isWorkDumps());
                break;
            case ajax_searchGroup:
                setRequestParamsWithValidation(new QmsGroup(),
                        RequestVariable.SEARCH,
                        null,
                        null,
                        userInfo.isViewGroups());
                break;
            case ajax_renameGroup:
                // Group changes such as rename, delete, swap, filter insert, move and insert all
                // require isEditGroups. Reads on the same QmsGroup handler need only isViewGroups.
                setRequestParamsWithValidation(new QmsGroup(),
                        RequestVariable.RENAME,
                        null,
                        null,
                        userInfo.isEditGroups());
                break;
            case ajax_restoreLocalDump:
                setRequestParamsWithValidation(new QmsAdmin(servletRequest),
                        RequestVariable.RESTORE,
                        null,
                        null,
                        userInfo.isWorkDumps());
                break;
            case ajax_getGroups:
                setRequestParamsWithValidation(new QmsGroup(),
                        RequestVariable.GROUPS,
                        null,
                        null,
                        userInfo.isViewGroups());
                break;
            case ajax_groupDevices:
                setRequestParamsWithValidation(new QmsGroup(userInfo),
                        RequestVariable.DEVICES,
                        null,
                        null,
                        userInfo.isViewGroups());
                break;
            case ajax_setMemoryTime:
                // This case uses QmsAdmin, yet the gate is isEditCounters, the same flag as
                // ajax_setAggregateTime below. The flag decides access, whatever the handler
                // class.
                setRequestParamsWithValidation(new QmsAdmin(servletRequest),
                        RequestVariable.SET_TIME,
                        null,
                        null,
                        userInfo.isEditCounters());
                break;
            case ajax_setAggregateTime:
                setRequestParamsWithValidation(new QmsServerCounters(),
                        RequestVariable.SET_TIME,
                        null,
                        null,
                        userInfo.isEditCounters());
                break;
            case ajax_getServerCounters:
                setRequestParamsWithValidation(new QmsServerCounters(),
                        RequestVariable.AVAILABLE_COUNTERS,
                        null,
                        null,
                        userInfo.isEditCounters());
                break;
            case ajax_updateServerCounter:
                setRequestParamsWithValidation(new QmsServerCounters(),
                        RequestVariable.UPDATE,
                        null,
                        null,
                        userInfo.isEditCounters());
                break;
            case ajax_groupDeleteDevice:
                setRequestParamsWithValidation(new QmsGroup(),
                        RequestVariable.DELETE_FROM_GROUPS,
                        null,
                        null,
                        userInfo.isEditGroups());
                break;
            case ajax_deleteGroup:
                setRequestParamsWithValidation(new QmsGroup(),
                        RequestVariable.DELETE,
                        null,
                        null,
                        userInfo.isEditGroups());
                break;
            case ajax_swapGroups:
                setRequestParamsWithValidation(new QmsGroup(),
                        RequestVariable.SWAP,
                        null,
                        null,
                        userInfo.isEditGroups());
                break;
            case ajax_addFilter:
                setRequestParamsWithValidation(new QmsGroup(),
                        RequestVariable.INSERT_POOL,
                        null,
                        null,
                        userInfo.isEditGroups());
                break;
            case ajax_changeGroup:
                setRequestParamsWithValidation(new QmsGroup(),
                        RequestVariable.CHANGE_GROUP,
                        null,
                        null,
                        userInfo.isEditGroups());
                break;
            case ajax_insertGroup:
                setRequestParamsWithValidation(new QmsGroup(),
                        RequestVariable.INSERT,
                        null,
                        null,
                        userInfo.isEditGroups());
                break;
            case ajax_getDeviceGraph:
                // Device graph data uses the same handler construction and flag as the graph page.
                setRequestParamsWithValidation(new QmsGraph(0),
                        RequestVariable.GET_GRAPH,
                        null,
                        null,
                        userInfo.isViewDevices());
                break;
            case ajax_getDeviceActivityGraph:
                setRequestParamsWithValidation(new QmsDevice(),
                        RequestVariable.DEVICE_ACTIVITY_GRAPH,
                        null,
                        null,
                        userInfo.isViewDevices());
                break;
            case ajax_getDeviceData:
                setRequestParamsWithValidation(new QmsDevice(),
                        RequestVariable.SEARCH,
                        null,
                        null,
                        userInfo.isViewDevices());
                break;
            case ajax_getGroupGraph:
                setRequestParamsWithValidation(new QmsGroupStat(),
                        RequestVariable.GROUP_GRAPH,
                        null,
                        null,
                        userInfo.isViewGroups());
                break;
            case ajax_searchDevice:
                setRequestParamsWithValidation(new QmsDevices(),
                        RequestVariable.SEARCH,
                        null,
                        null,
                        userInfo.isViewDevices());
                break;
            case ajax_searchAlarmDevice:
                setRequestParamsWithValidation(new QmsAlarmDevices(),
                        RequestVariable.SEARCH,
                        null,
                        null,
                        userInfo.isViewDevices());
                break;
            case ajax_deviceTableToCsv:
                // The CSV export also hands servletRequest to QmsTable, along with the same first
                // argument used by the table page and ajax_getDeviceTable.
                setRequestParamsWithValidation(new QmsTable(0, servletRequest),
                        RequestVariable.GET_CSV,
                        null,
                        null,
                        userInfo.isViewDevices());
                break;
            case ajax_searchBlackMC:
                setRequestParamsWithValidation(new QmsBlackList(userInfo, ProtocolType.UDP),
                        RequestVariable.SEARCH,
                        null,
                        null,
                        userInfo.isViewCastsMC());
                break;
            case ajax_searchBlackHLS:
                setRequestParamsWithValidation(new QmsBlackList(userInfo, ProtocolType.HLS),
                        RequestVariable.SEARCH,
                        null,
                        null,
                        userInfo.isViewCastsHLS());
                break;
            case ajax_searchBlackHTTP:
                setRequestParamsWithValidation(new QmsBlackList(userInfo, ProtocolType.HTTP),
                        RequestVariable.SEARCH,
                        null,
                        null,
                        userInfo.isViewCastsHttp());
                break;
            case ajax_searchBlackRTP:
                setRequestParamsWithValidation(new QmsBlackList(userInfo, ProtocolType.RTP),
                        RequestVariable.SEARCH,
                        null,
                        null,
                        userInfo.isViewCastsRtp());
                break;
            case ajax_searchCastMS:
                // This MC search follows the other MC cases: ProtocolType.UDP with the
                // isViewCastsMC flag.
                setRequestParamsWithValidation(new QmsCast(userInfo, ProtocolType.UDP),
                        RequestVariable.SEARCH,
                        null,
                        null,
                        userInfo.isViewCastsMC());
                break;
            case ajax_searchCastHLS:
                setRequestParamsWithValidation(new QmsCast(userInfo, ProtocolType.HLS),
                        RequestVariable.SEARCH,
                        null,
                        null,
                        userInfo.isViewCastsHLS());
                break;
            case ajax_searchCastHttp:
                setRequestParamsWithValidation(new QmsCast(userInfo, ProtocolType.HTTP),
                        RequestVariable.SEARCH,
                        null,
                        null,
                        userInfo.isViewCastsHttp());
                break;
            case ajax_searchCastRtp:
                setRequestParamsWithValidation(new QmsCast(userInfo, ProtocolType.RTP),
                        RequestVariable.SEARCH,
                        null,
                        null,
                        userInfo.isViewCastsRtp());
                break;    
            case ajax_getDeviceCounters:
                setRequestParamsWithValidation(new QmsDevice(),
                        RequestVariable.AVAILABLE_COUNTERS,
                        null,
                        null,
                        userInfo.isViewDevices());
                break;
            case ajax_getMemoryTable:
                // The in-memory counter table and graph are gated by isViewDevices, like the
                // device pages.
                setRequestParamsWithValidation(new QmsMemoryCounter(),
                        RequestVariable.GET_TABLE_DATA,
                        null,
                        null,
                        userInfo.isViewDevices());
                break;
            case ajax_getMemoryGraph:
                setRequestParamsWithValidation(new QmsMemoryCounter(),
                        RequestVariable.GET_GRAPH,
                        null,
                        null,
                        userInfo.isViewDevices());
                break;
            case ajax_getMemoryDeviceCounters:
                setRequestParamsWithValidation(new QmsMemoryDevice(),
                        RequestVariable.AVAILABLE_COUNTERS,
                        null,
                        null,
                        userInfo.isViewDevices());
                break;
            case ajax_getMemoryDeviceData:
                setRequestParamsWithValidation(new QmsMemoryDevice(),
                        RequestVariable.SEARCH,
                        null,
                        null,
                        userInfo.isViewDevices());
                break;
            case ajax_getMemoryDeviceActivityGraph:
                setRequestParamsWithValidation(new QmsMemoryDevice(),
                        RequestVariable.DEVICE_ACTIVITY_GRAPH,
                        null,
                        null,
                        userInfo.isViewDevices());
                break;
            case ajax_getDeviceTable:
                setRequestParamsWithValidation(new QmsTable(0),
                        RequestVariable.SEARCH,
                        null,
                        null,
                        userInfo.isViewDevices());
                break;
            case ajax_getFilters:
                setRequestParamsWithValidation(new QmsGroupStat(userInfo),
                        RequestVariable.SEARCH,
                        null,
                        null,
                        userInfo.isViewGroups());
                break;
            case ajax_getGroupData:
                setRequestParamsWithValidation(new QmsGroupStat(userInfo),
                        RequestVariable.GROUPS,
                        null,
                        null,
                        userInfo.isViewGroups());
                break;
            case ajax_saveDump:
                setRequestParamsWithValidation(new QmsAdmin(servletRequest),
                        RequestVariable.LOAD_FILE,
                        null,
                        null,
                        userInfo.isWorkDumps());
                break;
            case ajax_loadCastMCNames:
                // Uploading cast names builds QmsCast from the servlet request plus the protocol,
                // and it needs the per-protocol edit flag rather than the view flag.
                setRequestParamsWithValidation(new QmsCast(servletRequest, ProtocolType.UDP),
                        RequestVariable.LOAD_FILE,
                        null,
                        null,
                        userInfo.isEditCastsMC());
                break;
            case ajax_loadCastHLSNames:
                setRequestParamsWithValidation(new QmsCast(servletRequest, ProtocolType.HLS),
                        RequestVariable.LOAD_FILE,
                        null,
                        null,
                        userInfo.isEditCastsHLS());
                break;
            case ajax_loadCastHTTPNames:
                setRequestParamsWithValidation(new QmsCast(servletRequest, ProtocolType.HTTP),
                        RequestVariable.LOAD_FILE,
                        null,
                        null,
                        userInfo.isEditCastsHttp());
                break;
            case ajax_loadCastRTPNames:
                setRequestParamsWithValidation(new QmsCast(servletRequest, ProtocolType.RTP),
                        RequestVariable.LOAD_FILE,
                        null,
                        null,
                        userInfo.isEditCastsRtp());
                break;
            case ajax_updateCastMC:
                // Cast and exception-list updates below need the edit flag of their protocol, so a
                // user who may only view gets NO_ACCESS with the action recorded.
                setRequestParamsWithValidation(new QmsCast(ProtocolType.UDP),
                        RequestVariable.UPDATE,
                        null,
                        null,
                        userInfo.isEditCastsMC());
                break;
            case ajax_updateCastHLS:
                setRequestParamsWithValidation(new QmsCast(ProtocolType.HLS),
                        RequestVariable.UPDATE,
                        null,
                        null,
                        userInfo.isEditCastsHLS());
                break;
            case ajax_updateCastHttp:
                setRequestParamsWithValidation(new QmsCast(ProtocolType.HTTP),
                        RequestVariable.UPDATE,
                        null,
                        null,
                        userInfo.isEditCastsHttp());
                break;
            case ajax_updateCastRtp:
                setRequestParamsWithValidation(new QmsCast(ProtocolType.RTP),
                        RequestVariable.UPDATE,
                        null,
                        null,
                        userInfo.isEditCastsRtp());
                break;
            case ajax_updateBlackMC:
                setRequestParamsWithValidation(new QmsBlackList(userInfo, ProtocolType.UDP),
                        RequestVariable.UPDATE,
                        null,
                        null,
                        userInfo.isEditCastsMC());
                break;
            case ajax_updateBlackHLS:
                setRequestParamsWithValidation(new QmsBlackList(userInfo, ProtocolType.HLS),
                        RequestVariable.UPDATE,
                        null,
                        null,
                        userInfo.isEditCastsHLS());
                break;
            case ajax_updateBlackHttp:
                setRequestParamsWithValidation(new QmsBlackList(userInfo, ProtocolType.HTTP),
                        RequestVariable.UPDATE,
                        null,
                        null,
                        userInfo.isEditCastsHttp());
                break;
            case ajax_updateBlackRtp:
                setRequestParamsWithValidation(new QmsBlackList(userInfo, ProtocolType.RTP),
                        RequestVariable.UPDATE,
                        null,
                        null,
                        userInfo.isEditCastsRtp());
                break;
            case ajax_updateFilter:
                    // Updating a filter needs isEditGroups, while reading filters through
                    // ajax_getFilters needs only isViewGroups.
                    setRequestParamsWithValidation(new QmsGroupStat(userInfo),
                        RequestVariable.UPDATE,
                        null,
                        null,
                        userInfo.isEditGroups());
                break;
            case ajax_updateUser:
                // Updating a user needs isEditUsers, a flag separate from the isViewUsers that
                // opens the admin page and the user list.
                setRequestParamsWithValidation(new QmsAdmin(servletRequest),
                        RequestVariable.UPDATE,
                        null,
                        null,
                        userInfo.isEditUsers());
                break;
            case ajax_restoreDump:
                // Both restore actions need isWorkDumps, but this one maps to EDIT and
                // ajax_restoreLocalDump maps to RESTORE, so the handler sees different actions.
                setRequestParamsWithValidation(new QmsAdmin(servletRequest),
                        RequestVariable.EDIT,
                        null,
                        null,
                        userInfo.isWorkDumps());
                break;
            case ajax_searchApps:
                setRequestParamsWithValidation(new QmsApplications(userInfo), 
                        RequestVariable.SEARCH,
                        null,
                        null,
                        userInfo.isViewApplications());
                break;
            case ajax_loadAppIcon:
                // Uploading an app icon builds QmsApplications from the servlet request, while the
                // other application actions build it from userInfo.
                setRequestParamsWithValidation(new QmsApplications(servletRequest),
                        RequestVariable.LOAD_FILE,
                        null,
                        null,
                        userInfo.isEditApplications());
                break;
            case ajax_updateApp:
                setRequestParamsWithValidation(new QmsApplications(userInfo),
                        RequestVariable.UPDATE,
                        null,
                        null,
                        userInfo.isEditApplications());
                break;
            case ajax_graphApp:
                setRequestParamsWithValidation(new QmsApplications(userInfo),
                        RequestVariable.GET_GRAPH,
                        null,
                        null,
                        userInfo.isViewApplications());
                break;
            default:
                // A QmsURI value without its own case lands here. It becomes UNKNOWN_REQUEST even
                // for a guest, overwriting NO_AUTH, and sets no handler or template, unlike the
                // null branch, which serves unknown.html. Adding a new QmsURI value therefore also
                // needs a case here.
                requestCode = UNKNOWN_REQUEST;
                break;
        }
    }

    /**
     * Only assigns the four routing fields and leaves requestCode alone, so each caller decides
     * the code separately. On every path through exploreUri these fields are written at most once.
     */
    private void setRequestParams(FileShower requestObj,
                                  RequestVariable variable, String title, String file) {
        this.requestVariable = variable;
        this.requestObj = requestObj;
        this.headerTitle = title;
        this.htmlFile = file;
    }

    /**
     * Gate used by every case except login, logout, auth and the default. Java evaluates arguments
     * first, so the handler's constructor has already run even when the request is refused; the
     * object is then dropped. Trace for a guest (NO_AUTH): page_groups goes to the else branch and
     * becomes AUTHORIZATION with null fields, while ajax_searchGroup stays NO_AUTH with null
     * fields.
     */
    private void setRequestParamsWithValidation(FileShower requestObj, RequestVariable variable,
                                                String title, String file, boolean hasAccess) {
        if (requestCode == REQUEST_SUCCESS) {
            if (hasAccess) {
                setRequestParams(requestObj, variable, title, file);
            } else {
                requestCode = NO_ACCESS;
                // A refused page request shows the same unknown.html and title as an unmatched
                // path, and only the NO_ACCESS code tells the two apart.
                if (variable.equals(RequestVariable.SHOW_FILE)) {
                    setRequestParams(new QmsFile(), RequestVariable.SHOW_FILE,
                            "Неизвестная страница",
                            "unknown.html");
                } else {
                    // For a refused data request only the action is recorded. requestObj, title
                    // and file stay null, so a caller must not use the handler when the code is
                    // NO_ACCESS.
                    setRequestVariable(variable);
                }
            }
        } else {
            // This branch is reached only with NO_AUTH, since no other code is set before the
            // switch and each case calls this gate at most once.
            if (variable.equals(RequestVariable.SHOW_FILE)) {
                requestCode = AUTHORIZATION;
            }
        }
    }

    /**
     * Returns null for logout, auth, the default case, refused data requests and every guest
     * request except the login page.
     */
    public FileShower getRequestObj() {
        return requestObj;
    }

    /**
     * Always one of the six constants declared above; the initial value 0 is REQUEST_SUCCESS.
     */
    public int getRequestCode() {
        return requestCode;
    }

    /**
     * Null whenever no case assigned an action: logout, auth, the default case, or a guest request
     * other than the login page.
     */
    public RequestVariable getRequestVariable() {
        return requestVariable;
    }

    /**
     * Public, and also used by the validation to record the action of a refused data request
     * without a handler.
     */
    public void setRequestVariable(RequestVariable requestVariable) {
        this.requestVariable = requestVariable;
    }

    /**
     * Null for data requests and when nothing was routed; an empty string for the main page.
     */
    public String getHeaderTitle() {
        return headerTitle;
    }

    /**
     * Null unless a page case or the unknown-page fallback chose a template.
     */
    public String getHtmlFile() {
        return htmlFile;
    }
    
    @Override
    public String toString() {
        // Starting with a newline puts the block on its own lines when the result is appended to a
        // log message.
        StringBuilder builder = new StringBuilder("\n");
        builder.append("[\n");
        builder.append("\tRequestCode = ");
        // A code outside the six constants appends nothing, so "RequestCode = " runs straight into
        // the next label.
        switch(requestCode) {
            case REQUEST_SUCCESS: builder.append("REQUEST_SUCCESS\n"); break;
            case NO_AUTH: builder.append("NO_AUTH\n"); break;
            case UNKNOWN_REQUEST: builder.append("UNKNOWN_REQUEST\n"); break;
            case NO_ACCESS: builder.append("NO_ACCESS\n"); break;
            case AUTHORIZATION: builder.append("AUTHORIZATION\n"); break;
            case LOGOUT: builder.append("LOGOUT\n"); break;
        }
        builder.append("\tRequest Variable = ").append(requestVariable).append("\n");
        builder.append("\tHeader title = ").append(headerTitle).append("\n");
        builder.append("\tHtml file = ").append(htmlFile).append("\n");
        // Only the handler's class name is printed. With no handler, the String-typed null is
        // appended as the text "null".
        builder.append("\tRequest object = ").append(((requestObj != null) ? requestObj.getClass().getName() : null)).append("\n");
        builder.append("]\n");
        return builder.toString();
    }
}
