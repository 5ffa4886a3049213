/*
 * Serves cast (channel) requests for one protocol: request parameters fill the fields, and
 * ShowResponse then renames a cast, bulk-loads casts from an uploaded CSV, draws share or
 * popularity graphs over a time window, or returns a paged JSON list with ratings. setParamValue
 * must run before ShowResponse or TemplateProcess, since both only read the fields it fills. A
 * file upload reports its outcome by redirecting back to the referring page with a file_error
 * parameter. On the next request, setParamValue stores that parameter and TemplateProcess turns it
 * into a message. Renames and file loads share one class-wide lock.
 */
package org.cyberix.qms.servlet.cast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.URI;
import java.net.URISyntaxException;
import java.sql.Connection;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.cyberix.qms.common.ProtocolType;
import org.cyberix.qms.common.TopType;
import org.cyberix.qms.db.engine.BlackListStorage;
import org.cyberix.qms.db.engine.CastPopularityStorage;
import org.cyberix.qms.db.engine.CastStorage;
import org.cyberix.qms.db.engine.ConnectionsDB;
import org.cyberix.qms.db.logic.BlackUrl;
import org.cyberix.qms.db.logic.Cast;
import org.cyberix.qms.graph.CastPopularityGraph;
import org.cyberix.qms.graph.CastShareGraph;
import org.cyberix.qms.logger.LogWriter;
import org.cyberix.qms.responce.ResponseCode;
import org.cyberix.qms.responce.ResponseErrorCode;
import org.cyberix.qms.responce.ResponseObj;
import org.cyberix.qms.service.CyberixException;
import org.cyberix.qms.service.MemoryDataUpdater;
import org.cyberix.qms.service.Par;
import org.cyberix.qms.service.ServerCyberixException;
import org.cyberix.qms.servlet.Statistic;
import org.cyberix.qms.servlet.common.OrderField;
import org.cyberix.qms.servlet.common.OrderType;
import org.cyberix.qms.servlet.common.QmsUTFCoder;
import org.cyberix.qms.servlet.common.RequestVariable;
import org.cyberix.qms.servlet.common.TimeType;
import org.cyberix.qms.servlet.common.UserInfo;
import org.cyberix.qms.tools.CalendarTools;
import org.cyberix.qms.tools.Convert;
import org.cyberix.qms.tools.Utils;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * Overrides the Statistic hooks: parameter parsing, template output, template line handling and
 * response dispatch.
 */
public class QmsCast extends Statistic {
    private String shortName;
    private String url;
    /**
     * Stays 0 when the parameter is absent; in getCasts a zero rows value makes the reported page
     * total 0.
     */
    private int rows;
    private int page;
    private TopType topType;
    
    /**
     * Filled from sidx; getCasts overwrites the direction of the last entry with sord.
     */
    protected ArrayList<OrderField> orderFields;
    /**
     * When true, getCasts builds a filter Cast from url and shortName.
     */
    private boolean search;
    /**
     * Must be at least 1 for an UPDATE request, otherwise ShowResponse throws BAD_PARAMETER.
     */
    private long id;
    private OrderType sord;
    /**
     * Result code carried back in the file_error parameter after a redirect from
     * updateCastsFromFile.
     */
    private String fileResponse;
    
    private UserInfo user;
    /**
     * Only the user constructor sets this; while it is null, TemplateProcess prints neither the
     * view nor the edit template.
     */
    private CastAction action;
    private ProtocolType protocolType;
    /**
     * Defaults to LAST_2_HOURS in the protocol constructor; the graphs, getTableName and
     * templateMethod all read it.
     */
    private TimeType timeType;
        
    /**
     * Only the request constructor sets this; LOAD_FILE and the referer-based redirects need it.
     */
    private HttpServletRequest request;
    
    /**
     * Chains to the protocol check first, so a bad protocol is reported before a null request.
     */
    public QmsCast(HttpServletRequest request, ProtocolType protocolType) {
        this(protocolType);
    
        if (request == null) {
            throw new IllegalArgumentException("Illegal argument request\t");
        }
        
        this.request = request;
    }
    
    /**
     * Rejects a null or UNKNOWN protocol, because every storage call and graph is keyed by it.
     */
    public QmsCast(ProtocolType protocolType) {
        if (protocolType == null || protocolType.equals(ProtocolType.UNKNOWN)) {
            throw new IllegalArgumentException("Illegal argument protocolType\t");
        }
        
        this.protocolType = protocolType;
        this.timeType = TimeType.LAST_2_HOURS;
    }
    
    /**
     * Derives the edit/view action from the protocol, so template access depends on both the user
     * and the protocol.
     */
    public QmsCast(UserInfo user, ProtocolType protocolType) {
        this(protocolType);
        
        if (user == null) {
            throw new IllegalArgumentException("Illegal argument user\t");
        }
        
        this.user = user;
        this.action = CastAction.getActionByProtocol(protocolType);
    }
    
    /**
     * Each known name with a non-empty value is decoded and stored; unknown names and empty values
     * leave the field at its previous or default value. Non-numeric rows, page or id values throw
     * NumberFormatException, and unknown enum names throw IllegalArgumentException.
     */
    @Override
    protected void setParamValue(String paramName, String paramValue) {
        if (paramName.equals("short_name") && paramValue != null && !paramValue.isEmpty()) {
            this.shortName = QmsUTFCoder.decodeUTF(paramValue);
            LogWriter.qms.debug(Convert.concatObj("short_name", '=', this.shortName));
        } else if (paramName.equals("url") && paramValue != null && !paramValue.isEmpty()) {
            this.url = QmsUTFCoder.decodeUTF(paramValue);
            LogWriter.qms.debug(Convert.concatObj("url", '=', this.url));
        } else if (paramName.equals("_search") && paramValue != null && !paramValue.isEmpty()) {
            this.search = Boolean.parseBoolean(QmsUTFCoder.decodeUTF(paramValue));
            LogWriter.qms.debug(Convert.concatObj("_search", '=', this.search));
        } else if (paramName.equals("rows") && paramValue != null && !paramValue.isEmpty()) {
            this.rows = Integer.parseInt(QmsUTFCoder.decodeUTF(paramValue));
            LogWriter.qms.debug(Convert.concatObj("rows", '=', this.rows));
        } else if (paramName.equals("page") && paramValue != null && !paramValue.isEmpty()) {
            this.page = Integer.parseInt(QmsUTFCoder.decodeUTF(paramValue));
            LogWriter.qms.debug(Convert.concatObj("page", '=', this.page));
        } else if (paramName.equals("id") && paramValue != null && !paramValue.isEmpty()) {
            this.id = Long.parseLong(QmsUTFCoder.decodeUTF(paramValue));
            LogWriter.qms.debug(Convert.concatObj("id", '=', this.id));
        } else if (paramName.equals("sidx") && paramValue != null && !paramValue.isEmpty()) {
            // Repeated sidx parameters keep appending, because the list is only created when it is
            // still null.
            LogWriter.qms.debug(Convert.concatObj(paramName, '=', paramValue));
            
            if (this.orderFields == null) {
                this.orderFields = new ArrayList<OrderField>();
            }
            
            // Example: "name asc, url" gives "name asc", stored as name with the ASC order, and "
            // url", whose leading space is stripped, stored with the default order. "name  asc"
            // with two spaces splits into three tokens and is silently skipped, like any entry
            // with more than two tokens.
            String[] fields = QmsUTFCoder.decodeUTF(paramValue).split(",");
            for (String field : fields) {
                while (!field.isEmpty() && field.charAt(0) == ' ') {
                    field = field.substring(1);
                }
            
                if (field.isEmpty()) {
                    continue;
                }
                
                String[] params = field.split(" ");
                if (params.length == 1) {
                    OrderField orderField = new OrderField(params[0]);
                    this.orderFields.add(orderField);
                    
                    LogWriter.qms.debug(Convert.concatObj("orderField", '=', orderField.getOrderField()));
                } else if (params.length == 2) {
                    // Upper-casing lets "desc" or "Desc" match the constant name.
                    OrderType orderType = OrderType.valueOf(params[1].toUpperCase());
                    OrderField orderField = new OrderField(params[0], orderType);
                    this.orderFields.add(orderField);
                    
                    LogWriter.qms.debug(Convert.concatObj("orderField", '=', orderField.getOrderField()));
                }
            }
        } else if (paramName.equals("top_type") && paramValue != null && !paramValue.isEmpty()) {
            // Unlike sord and sidx directions, top_type and time_type must match the constant name
            // exactly, case included.
            this.topType = TopType.valueOf(QmsUTFCoder.decodeUTF(paramValue));
            LogWriter.qms.debug(Convert.concatObj("top_type", '=', this.topType));
        } else if (paramName.equals("time_type") && paramValue != null && !paramValue.isEmpty()) {
            this.timeType = TimeType.valueOf(QmsUTFCoder.decodeUTF(paramValue));
            LogWriter.qms.debug(Convert.concatObj("time_type", '=', this.timeType));
        } else if (paramName.equals("file_error") && paramValue != null && !paramValue.isEmpty()) {
            this.fileResponse = QmsUTFCoder.decodeUTF(paramValue);
            LogWriter.qms.debug(Convert.concatObj("file_error", '=', this.fileResponse));
        } else if (paramName.equals("sord") && paramValue != null && !paramValue.isEmpty()) {
            // Only applied later, in getCasts, to the last order field.
            this.sord = OrderType.valueOf(QmsUTFCoder.decodeUTF(paramValue).toUpperCase());
            LogWriter.qms.debug(Convert.concatObj("sord", '=', this.sord));
        }
    }
    
    @Override
    protected void TemplateProcess(String tmpl_name, String tmpl, PrintWriter out) {
        // The view template goes only to users without edit access and the edit template only to
        // users with it, so each user sees exactly one of the two.
        if (tmpl_name.compareTo("view") == 0 && action != null && !action.checkEditAccess(user)) {
            out.println(tmpl);
        } else if (tmpl_name.compareTo("edit") == 0 && action != null && action.checkEditAccess(user)) {
            // Fills in the upload endpoint taken from the protocol's action.
            if (tmpl.contains("%load_file_action")) {
                tmpl = tmpl.replace("%load_file_action", action.getLoadCastAction());
            }
            // Maps the file_error code to a Russian HTML status message; a code not in this list
            // leaves %file_response in the output unchanged.
            if (tmpl.contains("%file_response") && fileResponse != null) {
                if (fileResponse.equals("OK")) {
                    tmpl = tmpl.replace("%file_response", "<font size='2'>Файл загружен</font>");
                } else if (fileResponse.equals("NO_FILE")) {
                    tmpl = tmpl.replace("%file_response", "<font size='2' color='red'>Выберите файл</font>");
                } else if (fileResponse.equals("NO_CSV")) {
                    tmpl = tmpl.replace("%file_response", "<font size='2' color='red'>Неверный формат, нужно .csv</font>");
                } else if (fileResponse.equals("FILE_ERROR")) {
                    tmpl = tmpl.replace("%file_response", "<font size='2' color='red'>Ошибка в файле</font>");
                } else if (fileResponse.equals("SERVER_ERROR")) {
                    tmpl = tmpl.replace("%file_response", "<font size='2' color='red'>Ошибка сервера</font>");
                } else if (fileResponse.equals("NO_ACCESS")) {
                    tmpl = tmpl.replace("%file_response", "<font size='2' color='red'>Нет прав для создания временного файла</font>");
                } else if (fileResponse.equals("UNKNOWN_ERROR")) {
                    tmpl = tmpl.replace("%file_response", "<font size='2' color='red'>Неизвестная ошибка</font>");
                }
            } else if (tmpl.contains("%file_response")) {
                tmpl = tmpl.replace("%file_response", "");
            }
            
            out.println(tmpl);
        }
    }

    /**
     * Builds a Cast holding only the id, the new short name and the protocol code, and writes it
     * to storage. On success it also refreshes the in-memory copy; a failure there is only logged
     * and the reply stays "OK", because the stored row already changed. Otherwise the storage
     * message is written as plain text. The writer is closed in finally.
     */
    private void updateCastName(HttpServletResponse response) throws IOException {
        PrintWriter out = Utils.getPrintWriter(response);
        try {
            Cast cast = new Cast(id, null, shortName);
            cast.setType(protocolType.getCode());
            
            ResponseObj result = CastStorage.getInstance().updateCastOnId(cast);
            if (result.getCode().equals(ResponseCode.OK)) {
                try {
                    MemoryDataUpdater.updateCastOnId(cast);
                } catch (Exception ex) {
                    LogWriter.l.error(ex);
                }
                
                out.print("OK");
            } else {
                out.print(result.getFullMessage());
            }
        } finally {
            Utils.close(out);
        }
    }
    
    @Override
    public void ShowResponse(RequestVariable variable, HttpServletResponse response) throws IOException, CyberixException {
        if (variable.equals(RequestVariable.UPDATE)) {
            if (id < 1) {
                throw new CyberixException(CyberixException.BAD_PARAMETER, String.format("Illegal parameter '%s'\t", "id"));
            }
            
            // Locking on the class serializes renames and file loads across all instances and
            // requests, since both write CastStorage and the in-memory data.
            synchronized (QmsCast.class) {
                updateCastName(response);
            }
        } else if (variable.equals(RequestVariable.LOAD_FILE)) {
            synchronized (QmsCast.class) {
                updateCastsFromFile(response);
            }
        } else if (variable.equals(RequestVariable.GET_PIE_GRAPH)) {
            // The pie chart needs both a time window and a known top type.
            if (timeType == null || TopType.UNKNOWN.equals(topType)) {
                throw new CyberixException(CyberixException.BAD_PARAMETER, String.format("Illegal parameter '%s'\t", "time_type"));
            }
            if (topType == null) {
                throw new CyberixException(CyberixException.BAD_PARAMETER, String.format("Illegal parameter '%s'\t", "topType"));
            }
            
            CastShareGraph graph = new CastShareGraph(topType, protocolType);
            graph.setPie(true);
            
            OutputStream outputStream = Utils.getOutputStream(response);
            // The window runs from the current time minus the time type's maximum interval up to
            // the current time.
            graph.showGraph(outputStream, new Date(CalendarTools.getCurrentDate().getTime() - timeType.getMaxInterval()), CalendarTools.getCurrentDate());
            Utils.close(outputStream);
        } else if (variable.equals(RequestVariable.GET_BAR_GRAPH)) {
            if (timeType == null) {
                throw new CyberixException(CyberixException.BAD_PARAMETER, String.format("Illegal parameter '%s'\t", "time_type"));
            }
            if (topType == null) {
                throw new CyberixException(CyberixException.BAD_PARAMETER, String.format("Illegal parameter '%s'\t", "topType"));
            }
            
            CastShareGraph graph = new CastShareGraph(topType, protocolType);
            graph.setPie(false);
            
            OutputStream outputStream = Utils.getOutputStream(response);
            graph.showGraph(outputStream, new Date(CalendarTools.getCurrentDate().getTime() - timeType.getMaxInterval()), CalendarTools.getCurrentDate());
            Utils.close(outputStream);
        } else if (variable.equals(RequestVariable.GET_GRAPH)) {
            if (timeType == null) {
                throw new CyberixException(CyberixException.BAD_PARAMETER, String.format("Illegal parameter '%s'\t", "time_type"));
            }
                        
            OutputStream out = Utils.getOutputStream(response);
            CastPopularityGraph graph = new CastPopularityGraph(protocolType);
            graph.showGraph(out, new Date(CalendarTools.getCurrentDate().getTime() - timeType.getMaxInterval()), CalendarTools.getCurrentDate());
            Utils.close(out);
        } else if (variable.equals(RequestVariable.SEARCH)) {
            if (timeType == null) {
                throw new CyberixException(CyberixException.BAD_PARAMETER, String.format("Illegal parameter '%s'\t", "time_type"));
            }

            PrintWriter out = Utils.getPrintWriter(response);
            out.println(getCasts().toJSONString());
            Utils.close(out);
        }
    }
    
    private String getRefererPath() {
        String referer = request.getHeader("referer");
        if (referer == null) {
            return request.getContextPath() + "/";
        }
        try {
            URI uri = new URI(referer);
            String path = uri.getRawPath();
            path = "/" + (path == null ? "" : path.replaceFirst("^/+", ""));
            String query = uri.getRawQuery();
            return query == null ? path : path + "?" + query;
        } catch (URISyntaxException e) {
            return request.getContextPath() + "/";
        }
    }
    
    /**
     * Replaces an existing file_error parameter or appends a new one. Example:
     * "/casts?file_error=OK&p=2" with "file_error=NO_FILE" finds the name at 7 and '&' at 20, so
     * "file_error=OK" is swapped for "/casts?file_error=NO_FILE&p=2". "/casts" becomes
     * "/casts?file_error=NO_FILE" and "/casts?p=2" becomes "/casts?p=2&file_error=NO_FILE".
     */
    private String getRedirectUrl(String data) {
        String referer = getRefererPath();

        int i = referer.indexOf("file_error");
        if (i > 0) {
            int nextData = referer.indexOf("&", i + 1);
            if (nextData > 0) {
                return referer.replace(referer.substring(i, nextData), data);
            }

            return referer.replace(referer.substring(i), data);
        }
        
        int ind = referer.indexOf("?");
        if (ind > 0) {
            return referer + "&" + data;
        }
        
        return referer + "?" + data;
    }
    
    /**
     * Every outcome ends in a redirect whose file_error code TemplateProcess shows on the next
     * page load. An empty file part or a name not ending in ".csv" stops at once with its own
     * code. A parsed file yields OK or FILE_ERROR, and any exception during parsing yields
     * UNKNOWN_ERROR.
     */
    private void updateCastsFromFile(HttpServletResponse response) throws IOException {
        // Uploaded files are written to this folder under the module home before parsing.
        String STORAGE_DIR = "tmp";
   
        boolean isMultipart = ServletFileUpload.isMultipartContent(request);
		// Multipart form data is needed to carry a file part at all.
		if (!isMultipart) {
            LogWriter.qms.error("Failed to load casts from file: NO_MULTIPART");
            response.sendRedirect(getRedirectUrl("file_error=NO_MULTIPART"));
            return;
        }

        // Create a factory for disk-based file items
		DiskFileItemFactory fileItemFactory = new DiskFileItemFactory();
		// Set factory constraints
		fileItemFactory.setRepository(new File(System.getProperty("java.io.tmpdir")));
        
        // The folder path is built by plain concatenation, so MODULE_HOME supplies any separator
        // before "tmp".
        String uploadStorage = Par.MODULE_HOME + STORAGE_DIR;
        
        LogWriter.qms.info("Create temporary folder: " + uploadStorage);
        // создание временной папки для загрузки файлов
        File storageDir = new File(uploadStorage);
        
        // mkdirs returns false when the folder already exists, so the existence check separates
        // that case from a real failure.
        if (!storageDir.mkdirs() && !storageDir.exists()) {
            LogWriter.qms.error("Failed to create temp dir");
            response.sendRedirect(getRedirectUrl("file_error=NO_ACCESS"));
            return;
        }
        
        // чтение файла как части формы
        ServletFileUpload upload = new ServletFileUpload(fileItemFactory);
        try {
            List<FileItem> items = upload.parseRequest(request);
            
            for (FileItem fileItem : items) {
                // Ordinary form fields in the same request are skipped; only file parts are
                // processed.
                if (fileItem.isFormField()) {
                    continue;
                }
                
                if (fileItem.getSize() <= 0) {
                    response.sendRedirect(getRedirectUrl("file_error=NO_FILE"));
                    LogWriter.qms.error("Failed to load casts from file: NO_FILE");
                    return;
                }
                
                // Taking the name through File.getName drops any client-side directory part and
                // keeps only the base name.
                String fileName = new File(fileItem.getName()).getName();
                if (!fileName.endsWith(".csv")) {
                    response.sendRedirect(getRedirectUrl("file_error=NO_CSV"));
                    LogWriter.qms.error("Failed to load casts from file: NO_CSV");
                    return;
                }
                
                String filePath = uploadStorage + File.separator + fileName;
                File uploadedFile = new File(filePath);
                
                fileItem.write(uploadedFile);

                // The redirect is sent before cleanup, and both the upload item and the saved copy
                // are deleted whether or not parsing succeeded.
                if (getCastsFromFile(filePath)) {
                    response.sendRedirect(getRedirectUrl("file_error=OK"));
                } else {
                    response.sendRedirect(getRedirectUrl("file_error=FILE_ERROR"));
                }
                
                try {
                    fileItem.delete();
                    if (!uploadedFile.delete()) {
                        LogWriter.qms.error("Не удалось удалить временный файл");
                    }
                } catch (Exception ex) {
                    LogWriter.qms.error(ex);
                }
            }
            // A normal pass returns here, so the UNKNOWN_ERROR redirect below is reached only
            // through the catch blocks.
            return;
        } catch (FileUploadException e) {
            LogWriter.qms.error("QmsCast.ShowResponse: ", e);
        } catch (Exception e) {
            LogWriter.qms.error("QmsCast.ShowResponse: ", e);
        }
        
        response.sendRedirect(getRedirectUrl("file_error=UNKNOWN_ERROR"));
    }
    
    @Override
    protected void templateMethod(String readLine, PrintWriter out) {
        // A line holding the current time type's name in quotes gets "selected" inserted before
        // value=, which preselects that window in a select list. Matched lines end with a line
        // terminator; other lines are printed as they are.
        if (readLine.contains("\"" + timeType.toString() + "\"")) {
            out.println(readLine.replace("value=", "selected value="));
        } else {
            out.print(readLine);
        }
    }
    
    /**
     * Longer windows read coarser aggregate tables, e.g. LAST_DAY reads cast_4_hours_popularity
     * and LAST_MONTH reads cast_week_popularity. cast_popularity is returned only for a time type
     * with no case here.
     */
    private String getTableName() {
        switch (timeType) {
        case LAST_2_HOURS:
            return "cast_hour_popularity";
        case LAST_4_HOURS:
            return "cast_hour_popularity";
        case LAST_DAY:
            return "cast_4_hours_popularity";
        case LAST_2_DAYS:   
            return "cast_day_popularity";
        case LAST_4_DAYS: 
            return "cast_day_popularity";
        case LAST_WEEK:
            return "cast_4_days_popularity";
        case LAST_2_WEEKS:
            return "cast_week_popularity";
        case LAST_MONTH:
            return "cast_week_popularity";
        case LAST_3_MONTHS:
            return "cast_week_popularity";
        case LAST_6_MONTHS:
            return "cast_week_popularity";
        case ALL_TIME:
            return "cast_week_popularity";
        }
        
        return "cast_popularity";
    }
    
    /**
     * Uses one pooled connection for the blacklist, cast count, popularity total and page query,
     * and returns it in finally even after an error. The reply holds the page, the total page
     * count, the record count and one row per cast. A storage error leaves the count null, so the
     * reply carries zero records and an empty rows array.
     */
    private JSONObject getCasts() {
        Collection<BlackUrl> blackList = new ArrayList<BlackUrl>();
        ArrayList<Cast> casts = null;

        Long castCount = null;
        Long sumSeconds = null;

        Connection connection = null;
        try {
            //получить подключение
            connection = ConnectionsDB.getInstance().getConnectionCnt();

            //получить blackList
            if(!BlackListStorage.getInstance().getItems(connection, blackList, protocolType.getCode()).equals(ResponseErrorCode.NONE))
                blackList = null;

            Cast cast = null;
            // Without the _search flag, cast stays null and no filter is applied.
            if(search)
                cast = new Cast(url, shortName);

            //получить количество каналов
            castCount = CastStorage.getInstance().getCastCount(connection, cast, protocolType, blackList);

            // The popularity total and the page of casts are only queried when the count
            // succeeded.
            if (castCount != null) {
                String tableName = getTableName();

                //получить сумму секунд за период timeType для протокола protocolType
                sumSeconds = CastPopularityStorage.getInstance().getSumSecCountOnPeriod(connection, timeType, tableName, protocolType);

                if(orderFields != null) {
                    // sord overrides whatever direction sidx gave the last field, and may set it
                    // to null if sord was absent.
                    orderFields.get(orderFields.size() - 1).setOrderType(sord);
                }

                //получить список каналов
                casts = CastStorage.getInstance().getCasts(connection, cast, protocolType, timeType, blackList, page, rows, orderFields, tableName);
            }
        } catch (ServerCyberixException e) {
            LogWriter.db.error(e);
        } finally {
            ConnectionsDB.getInstance().returnConnectionCnt(connection);
        }

        JSONObject object = new JSONObject();
        object.put("page", page);
        // Ceiling division: 45 casts with 20 rows per page gives 2 plus 1 for the remainder, so 3
        // pages. Zero rows gives 0 instead of dividing by zero.
        object.put("total", castCount == null || rows == 0 ? 0 : castCount / rows + (castCount % rows > 0 ? 1 : 0));
        object.put("records", castCount == null ? 0 : castCount);

        if (casts == null) {
            object.put("rows", new JSONArray());
        } else {
            JSONArray cellArray = new JSONArray();
            DecimalFormat format = new DecimalFormat("#.##");

            for(Cast cast : casts) {
                JSONObject cellObject = new JSONObject();
                JSONObject castObject = new JSONObject();

                castObject.put("short_name", cast.getShortName());
                castObject.put("url", cast.getUrl());
                // Rating is the cast's resetCounter() value as a percentage of the protocol's
                // total seconds, with at most two decimals; e.g. 30 of 1200 gives "2.5". A null or
                // zero total gives "NaN".
                castObject.put("rating", ((sumSeconds != null && sumSeconds != 0) ? format.format(((double)cast.resetCounter() / sumSeconds) * 100) : "NaN"));

                cellObject.put("id", cast.getId());
                cellObject.put("cell", castObject);

                cellArray.add(cellObject);
            }

            object.put("rows", cellArray);
        }

        return object;
    }

    public boolean getCastsFromFile(String filePath) {
        BufferedReader br = null;
        Collection<Cast> channels = new ArrayList<Cast>();
          
        try {
            br = new BufferedReader(new FileReader(filePath));
            
            String line;
            while ((line = br.readLine()) != null) {
                String[] fields = line.split(",");
                
                if(fields.length >= 2 && !fields[1].isEmpty()) {
                    String url = fields[0].replaceAll("\"", "");
                    String name = fields[1].replaceAll("\"", "");
                    
                    // Since the first character is a space, replaceFirst removes exactly that
                    // leading space each pass.
                    while(!name.isEmpty() && name.charAt(0) == ' ') {
                        name = name.replaceFirst(" ", "");
                    }
                    // A name made only of spaces is dropped, like an empty second field.
                    if (name.isEmpty()) {
                        continue;
                    }
                    
                    Cast cast = new Cast(url, name);
                    cast.setType(protocolType.getCode());
                    
                    channels.add(cast);
                }
            }
            
            // A failed update leaves the in-memory data untouched and returns false.
            boolean success = CastStorage.getInstance().updateCasts(channels).getCode().equals(ResponseCode.OK);
            if (success) {
                for (Cast cast : channels) {
                    try {
                        MemoryDataUpdater.updateCast(cast);
                    } catch (Exception ex) {
                        LogWriter.l.error(ex);
                    }
                }
                
                return true;
            }
            
            return false;
        } catch (Exception e) {
            LogWriter.qms.error(e.getMessage(), e);
        } finally {
            if (br != null) {
                try {
                    br.close();
                } catch (IOException e) {
                    LogWriter.qms.error(e.getMessage(), e);
                }
            }
        }
        
        return false;
    }
}
