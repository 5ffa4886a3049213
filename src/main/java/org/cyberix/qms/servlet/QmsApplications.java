/*
 * Handles application requests. setParamValue decodes request parameters into fields, and
 * ShowResponse then acts on them according to the mode. SEARCH counts matching applications and
 * picks a rating table and growth period through getTableName. It returns one page of applications
 * as JSON with rating and growth. LOAD_FILE stores an uploaded icon; UPDATE changes an
 * application's short name or icon path in ApplicationCache; GET_GRAPH writes a rating graph.
 * Parameters must be set before ShowResponse, and fields keep their values between calls.
 */
package org.cyberix.qms.servlet;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.cyberix.qms.db.engine.application.ApplicationGrowStorage;
import org.cyberix.qms.db.engine.application.ApplicationRatingStorage;
import org.cyberix.qms.db.engine.application.ApplicationStorage;
import org.cyberix.qms.db.logic.application.Application;
import org.cyberix.qms.db.logic.application.ApplicationGrowInfo;
import org.cyberix.qms.graph.ApplicationRatingGraph;
import org.cyberix.qms.graph.Graph;
import org.cyberix.qms.logger.LogWriter;
import org.cyberix.qms.service.CyberixException;
import org.cyberix.qms.service.Par;
import org.cyberix.qms.service.ServerCyberixException;
import org.cyberix.qms.service.memory.ApplicationCache;
import org.cyberix.qms.servlet.common.ApplicationType;
import org.cyberix.qms.servlet.common.CompareCause;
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
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

@SuppressWarnings("unchecked")
public class QmsApplications extends Statistic {

///////////////////////////////////////////////////////////////////////////////
// Constructors
///////////////////////////////////////////////////////////////////////////////

    public QmsApplications (UserInfo user) {
        // Only this constructor sets user, which TemplateProcess reads; request stays null here,
        // yet uploadIcon reads it.
        this.user = user;
    }
    public QmsApplications(HttpServletRequest request) {
        // Only this constructor sets request, which uploadIcon needs; user stays null, yet
        // TemplateProcess dereferences it.
        this.request = request;
    }

///////////////////////////////////////////////////////////////////////////////
// Request parameters
///////////////////////////////////////////////////////////////////////////////

    @Override
    protected void setParamValue (String key, String value) {
        // Every branch ignores null or empty values, so the field keeps its earlier value (0 or
        // null by default). Numeric keys throw NumberFormatException out of this method on
        // non-numeric text.
        if (key.equals("rows") && value != null && !value.isEmpty()) {
            rows = Integer.parseInt(QmsUTFCoder.decodeUTF(value));
            LogWriter.qms.debug(Convert.concatObj("rows", '=', rows));
        } else if (key.equals("page") && value != null && !value.isEmpty()) {
            page = Integer.parseInt(QmsUTFCoder.decodeUTF(value));
            LogWriter.qms.debug(Convert.concatObj("page", '=', page));
        } else if (key.equals("app_type") && value != null && !value.isEmpty()) {
            try {
                // A numeric value is taken as a type code; if parsing or that lookup throws, the
                // same text is looked up as a type name, e.g. "5" goes to getByCode(5) and "game"
                // to getByName("game").
                applicationType = ApplicationType.getByCode(
                        Integer.parseInt(QmsUTFCoder.decodeUTF(value)));
            } catch (Exception ex) {
                applicationType = ApplicationType.getByName(QmsUTFCoder.decodeUTF(value));
            }
            LogWriter.qms.debug(Convert.concatObj("app_type", '=', applicationType));
        } else if (key.equals("name") && value != null && !value.isEmpty()) {
            name = QmsUTFCoder.decodeUTF(value);
            LogWriter.qms.debug(Convert.concatObj("name", '=', name));
        } else if (key.equals("icon_path") && value != null && !value.isEmpty()) {
            iconPath = QmsUTFCoder.decodeUTF(value);
            LogWriter.qms.debug(Convert.concatObj("icon_path", '=', iconPath));
        } else if (key.equals("short_name") && value != null && !value.isEmpty()) {
            shortName = QmsUTFCoder.decodeUTF(value);
            LogWriter.qms.debug(Convert.concatObj("short_name", '=', shortName));
        } else if (key.equals("id") && value != null && !value.isEmpty()) {
            id = Integer.parseInt(QmsUTFCoder.decodeUTF(value));
            LogWriter.qms.debug(Convert.concatObj("id", '=', id));
        } else if (key.equals("sidx") && value != null && !value.isEmpty()) {
            LogWriter.qms.debug(Convert.concatObj(key, '=', value));
            // The list is created on first use and only appended to, so a later sidx value adds
            // fields after the earlier ones.
            if (orderFields == null) {
                orderFields = new ArrayList<>();
            }

            // For example, "name asc, devices" gives name with ASC and devices with no explicit
            // type. An entry of three or more words, such as "name  asc" with two spaces, is
            // skipped. An unknown order word makes valueOf throw.
            for (String str : QmsUTFCoder.decodeUTF(value).split(",")) {
                // Only leading spaces are removed; trailing spaces vanish in split(" "), which
                // drops trailing empty strings.
                while (!str.isEmpty() && str.charAt(0) == ' ') {
                    str = str.substring(1);
                }
                if (!str.isEmpty()) {
                    // parse
                    String[] params = str.split(" ");
                    if (params.length == 1) {
                        OrderField field = new OrderField(params[0]);
                        orderFields.add(field);
                        LogWriter.qms.debug(Convert.concatObj("orderField", '=', field.getOrderField()));
                    } else if (params.length == 2) {
                        OrderType orderType = OrderType.valueOf(params[1].toUpperCase());
                        OrderField field = new OrderField(params[0], orderType);
                        orderFields.add(field);
                        LogWriter.qms.debug(Convert.concatObj("orderField", '=', field.getOrderField()));
                    }
                }
            }

            //sidx == orderField
            //sord == order Type
        } else if (key.equals("time_type") && value != null && !value.isEmpty()) {
            // The text must match a TimeType constant name exactly, e.g. LAST_DAY; anything else
            // throws IllegalArgumentException.
            timeType = TimeType.valueOf(QmsUTFCoder.decodeUTF(value));
            LogWriter.qms.debug(Convert.concatObj("time_type", '=', timeType));
        } else if (key.equals("sord") && value != null && !value.isEmpty()) {
            // Upper-casing lets "desc" match DESC; searchApplications later applies this order to
            // the last sort field only.
            sord = OrderType.valueOf(QmsUTFCoder.decodeUTF(value).toUpperCase());
            LogWriter.qms.debug(Convert.concatObj("sord", '=', sord));
        } else if (key.equals("filters") && value != null && !value.isEmpty()) {
            try {
                // Malformed JSON is only logged and leaves cause at its earlier value; valid JSON
                // that is not an object fails the cast, which is not caught here.
                cause = new CompareCause((JSONObject)new JSONParser()
                        .parse(QmsUTFCoder.decodeUTF(value)));
                // A filter without rules selects every application, as no filter does.
                if (cause.getCause() == null) {
                    cause = null;
                }
            } catch (ParseException e) {
                LogWriter.qms.debug(e);
            }
            LogWriter.qms.debug(Convert.concatObj(key, '=', cause == null ? null : cause.getCause()));
        }
    }

    //////////////////////////////////////////////////////////////////////////////////
    @Override
    protected void TemplateProcess (String tmpl_name, String tmpl, PrintWriter out) {
        // A user who may edit gets only the edit template; one who may only view gets only the
        // view template; any other template name is dropped.
        if (tmpl_name.compareTo("view") == 0 && user.isViewApplications() && !user.isEditApplications()) {
            out.println(tmpl);
        } else if (tmpl_name.compareTo("edit") == 0 && user.isEditApplications()) {
            out.println(tmpl);
        }
    }

    //////////////////////////////////////////////////////////////////////////////////
    @Override
    public void ShowResponse (RequestVariable mode, HttpServletResponse response) throws IOException, CyberixException {
        // A ServerCyberixException is held in exc and rethrown after the writer or stream has been
        // closed in finally.
        ServerCyberixException exc = null;
        PrintWriter out = null;
        OutputStream stream = null;
        try {
            if (mode == RequestVariable.SEARCH) {
                // Checked before the writer is opened, so nothing is written for a request without
                // time_type.
                if (timeType == null) {
                    throw new CyberixException(CyberixException.BAD_PARAMETER, "Illegal parameter 'time_type' in request\t");
                }
                out = Utils.getPrintWriter(response);
                out.print(searchApplications().toJSONString());
            } else if (mode == RequestVariable.LOAD_FILE) {
                out = Utils.getPrintWriter(response);
                // The class-wide lock serialises uploads across all instances, so the existence
                // check and write in uploadIcon do not interleave between requests.
                synchronized (QmsApplications.class) {
                    out.print(uploadIcon());
                }
            } else if (mode == RequestVariable.UPDATE) {
                // A short name takes precedence: a request carrying both short_name and icon_path
                // updates only the short name, and finds the application by id, which must be at
                // least 1.
                if (shortName != null) {
                    if (id < 1)
                        throw new ServerCyberixException(CyberixException.BAD_PARAMETER, "Illegal parameter 'id'");

                    Application app = ApplicationCache.getInstance().getApplication(id);

                    if (app == null)
                        throw new ServerCyberixException("Failed to find application");
                    app.setShortName(shortName);
                    ApplicationCache.getInstance().updateItem(app);
                    out = Utils.getPrintWriter(response);
                    // Only this branch writes "OK"; the icon branch writes no body.
                    out.print("OK");
                } else if (iconPath != null) {
                    if (applicationType == null) {
                        throw new ServerCyberixException(CyberixException.BAD_PARAMETER, "Illegal parameter 'app_type'");
                    }
                    if (name == null) {
                        throw new ServerCyberixException(CyberixException.BAD_PARAMETER, "Illegal parameter 'name'");
                    }
                    // Unlike the short-name update, the icon update finds the application by name
                    // and type code, not by id.
                    Application app = ApplicationCache.getInstance().getApplication(name, applicationType.getCode());
                    if (app == null) {
                        throw new ServerCyberixException("Failed to find application");
                    }
                    String oldIcon = app.getIconPath();
                    app.setIconPath(iconPath);
                    // The old file is removed only when checkIcon accepts the path. The first five
                    // characters of the stored path are dropped, and the rest is resolved under
                    // MODULE_HOME. A failed or impossible delete is only logged and does not stop
                    // the update below.
                    if (oldIcon != null && ApplicationCache.getInstance().checkIcon(oldIcon)) {
                        oldIcon = Par.MODULE_HOME + oldIcon.substring(5);
                        LogWriter.qms.debug("Deleting icon: ", oldIcon);
                        File icon = new File(oldIcon);
                        if (icon.exists()) {
                            if (!icon.delete()) {
                                LogWriter.qms.error("Failed to delete icon: " + icon.getAbsolutePath());
                            }
                        } else {
                            LogWriter.qms.error("File not exists: " + icon.getAbsolutePath());
                        }
                    }
                    ApplicationCache.getInstance().updateItem(app);
                } else {
                    // Reached when neither short_name nor icon_path was given.
                    throw new ServerCyberixException(CyberixException.BAD_PARAMETER, "Incorrect request");
                }
            } else if (mode == RequestVariable.GET_GRAPH) {
                if (timeType == null) {
                    throw new CyberixException(CyberixException.BAD_PARAMETER, "Illegal parameter 'time_type' in request\t");
                }
                // ApplicationType.UNKNOWN is passed as null. The graph covers from the current
                // date minus timeType's maximum interval, in milliseconds, up to the current date.
                Graph graph = new ApplicationRatingGraph(applicationType == ApplicationType.UNKNOWN ? null : applicationType);
                stream = Utils.getOutputStream(response);
                graph.showGraph(stream, new Date(CalendarTools.getCurrentDate().getTime() - timeType.getMaxInterval()), CalendarTools.getCurrentDate());
            }
        } catch (ServerCyberixException ex) {
            exc = ex;
        } finally {
            if (out != null) {
                Utils.close(out);
            }
            if (stream != null) {
                Utils.close(stream);
            }
        }
        if (exc != null) {
            throw exc;
        }
    }

    /////////////////////////////////////////////////////////////////////////////
    @Override
    protected void templateMethod (String readLine, PrintWriter out) {
        out.println(readLine);
    }

    //////////////////////////////////////////////////////////////////////////////////

    private String getTableName () {
        // Also sets period as a side effect, which searchApplications reads right after this call.
        // ALL_TIME uses the same table as LAST_MONTH but leaves period null, so no growth is
        // fetched. A null timeType would throw here; ShowResponse rejects it first.
        switch (timeType) {
            case LAST_DAY:
                period = ApplicationGrowInfo.Period.DAY;
                return "applications_hour_rating";
            case LAST_WEEK:
                period = ApplicationGrowInfo.Period.WEEK;
                return "applications_day_rating";
            case LAST_MONTH:
                period = ApplicationGrowInfo.Period.MONTH;
                return "applications_15days_rating";
            case ALL_TIME:
                period = null;
                return "applications_15days_rating";
            default:
                period = ApplicationGrowInfo.Period.DAY;
                return "applications_hour_rating";
        }
    }

    //////////////////////////////////////////////////////////////////////////////////
    private JSONObject searchApplications () throws ServerCyberixException {
///////////////////////////////////////////////////////////////////////////////
// Variables
///////////////////////////////////////////////////////////////////////////////

        Long total = null;
        ArrayList<Application> apps = null;
        Long sumSeconds = null;
        Map<Long, Long> growthList = null;

        try {
            // Without a filter the count comes from the cache; with one, storage counts the rows
            // matching cause.
            if (cause == null) {
                total = ApplicationCache
                        .getInstance().getApplicationsCount();
            } else {
                total = ApplicationStorage.getInstance().
                        searchApplicationsCount(cause);
            }
            LogWriter.qms.debug(total);
            // A total of zero or null skips every rating and growth query, and apps stays null,
            // giving an empty rows array.
            if (total != null && total > 0) {
                final String table = getTableName();
                sumSeconds = ApplicationRatingStorage.getInstance().getSumSecCountOnPeriod(timeType, table);
                if (orderFields != null) {
                    // sord overrides any order type that sidx gave the last field.
                    orderFields.get(orderFields.size() - 1).setOrderType(sord);
                }
                apps = ApplicationStorage.getInstance().
                        searchApplications(cause, orderFields, page, rows, table, timeType);

                // Growth is looked up only when getTableName chose a period and the page has
                // applications.
                if (period != null && !apps.isEmpty()) {
                    growthList = ApplicationGrowStorage.getInstance().getGrowthByApplications(apps, period);
                }
            }
        } catch (ServerCyberixException ex) {
            throw ex;
        } catch (Exception e) {
            // Other exceptions are wrapped so callers see only ServerCyberixException.
            throw new ServerCyberixException(e, e.getMessage());
        }
///////////////////////////////////////////////////////////////////////////////
// Create answer JSONObject
///////////////////////////////////////////////////////////////////////////////

        JSONObject answer = new JSONObject();

///////////////////////////////////////////////////////////////////////////////
// Create answer
///////////////////////////////////////////////////////////////////////////////
        answer.put("page", page);
        // Page count is total divided by rows, rounded up: 45 records at 20 rows give 2 + 1 = 3.
        // When rows is 0, the answer is 0, which avoids dividing by zero.
        answer.put("total", total == null || rows == 0 ? 0 : total / rows + (total % rows > 0 ? 1 : 0));
        answer.put("records", total == null ? 0 : total);

        if (apps == null) {
            answer.put("rows", new JSONArray());
        } else {
            // This local array shadows the rows field, which holds the page size.
            JSONArray rows = new JSONArray();
            DecimalFormat df = new DecimalFormat("#.##");

            for (Application app : apps) {
                JSONObject row = new JSONObject();

                JSONObject cell = new JSONObject();

                cell.put("short_name", app.getShortName() == null ? "" : app.getShortName());
                // Applications without an icon get the default unknown icon.
                cell.put("icon", app.getIconPath() == null ? "/qms/icon/unknown.png" : app.getIconPath());
                cell.put("name", app.getName());
                cell.put("devices", app.getDevCount());
                Long growth;
                // Applications with no growth entry, or a page with no growth lookup at all, get
                // the string "NaN".
                cell.put("growth", growthList  != null && (growth = growthList.get(Long.valueOf(app.getId()))) != null ? growth : "NaN");
                cell.put("app_type", ApplicationType.getByCode(app.getAppType()).getName());
                // Rating is the value returned by resetCounter() as a percentage of sumSeconds,
                // with at most two decimals: 30 over 1200 gives "2.5", 1 over 3 gives "33.33". It
                // is "NaN" when sumSeconds is null or 0.
                cell.put("rating",
                        sumSeconds == null || sumSeconds == 0
                                ? "NaN" : df.format(
                                ((double)app.resetCounter() / sumSeconds) * 100d));

                row.put("id", app.getId());
                row.put("cell", cell);
                rows.add(row);
            }
            answer.put("rows", rows);
        }
///////////////////////////////////////////////////////////////////////////////
// Exit
///////////////////////////////////////////////////////////////////////////////

        return answer;
    }

    //////////////////////////////////////////////////////////////////////////
    private String uploadIcon () throws ServerCyberixException {
        // Only multipart requests can carry the file, so any other request is rejected.
        boolean isMultipart = ServletFileUpload.isMultipartContent(request);

        if (isMultipart) {
            // Create a factory for disk-based file items
            DiskFileItemFactory factory = new DiskFileItemFactory();

            // Set factory constraints
            factory.setRepository(new File(System.getProperty("java.io.tmpdir")));

            String path = Par.MODULE_HOME + "icon";

            // Create a new file upload handler
            ServletFileUpload upload = new ServletFileUpload(factory);

            // Parse the request
            try {
                List<FileItem> list = upload.parseRequest(request);
                for (FileItem item : list) {
                    if (!item.isFormField()) {
                        if (item.getSize() > 0) {
                            // Only the last path segment of the client's file name is kept, e.g.
                            // "dir/a.png" becomes "a.png".
                            String fileName = (new File(item.getName())).getName();
                            File file = new File(path, fileName);
                            // A name in use (another icon, or "." and "..") gets a number in front, so
                            // no file in or above the icon folder is overwritten.
                            for (int i = 1; file.exists(); i++) {
                                // For example, if a.png exists the file becomes 1-a.png, then
                                // 2-a.png, and so on.
                                file = new File(path, i + "-" + fileName);
                            }
                            item.write(file);
                            // Only the first file item is stored; the return value is
                            // ICON_DIRECTORY followed by the name actually used.
                            return Par.ICON_DIRECTORY + file.getName();
                        } else {
                            // A zero-size first file aborts the upload even if later items hold
                            // data; this exception is caught below and wrapped again.
                            throw new ServerCyberixException("File size is 0");
                        }
                    }
                }
            } catch (Exception ex) {
                throw new ServerCyberixException(ex, ex.getMessage());
            }
            // Reached when the request holds only form fields.
            throw new ServerCyberixException("No file items in request");
        } else {
            throw new ServerCyberixException("Failed to load file: content no multipart");
        }
    }
    //////////////////////////////////////////////////////////////////////////

    protected ArrayList<OrderField> orderFields;
    /**
     * Both default to 0; rows 0 makes searchApplications report 0 pages.
     */
    private int page, rows;
    protected CompareCause cause;
    private String name, iconPath, shortName;
    private TimeType timeType;
    private OrderType sord;
    private ApplicationType applicationType;
    private UserInfo user;

    private HttpServletRequest request;
    /**
     * Defaults to 0, which the short-name update rejects as below 1.
     */
    private long id;
    /**
     * Written only by getTableName and read by searchApplications to choose the growth lookup.
     */
    private ApplicationGrowInfo.Period period;
}
