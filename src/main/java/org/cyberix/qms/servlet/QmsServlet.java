/*
 * Main servlet of the application. init sets up logging from the deployment directory, loads the
 * build version and the counter definitions, opens the database and starts the scheduler, and it
 * stops startup if Par.start is already set or the database does not answer OK. Every GET and POST
 * goes through processRequest, which sends the /qms path to JsonParser and otherwise lets
 * QmsRequest sort the request into login, logout, page display, an ajax answer or an HTTP error
 * status. Login state is kept in the session attribute "userInfo". destroy closes the scheduler
 * before it closes the database connections.
 */
package org.cyberix.qms.servlet;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.cyberix.qms.common.ExecuteMode;
import org.cyberix.qms.db.engine.UserStorage;
import org.cyberix.qms.db.logic.User;
import org.cyberix.qms.logger.LogWriter;
import org.cyberix.qms.responce.ResponseCode;
import org.cyberix.qms.responce.ResponseObj;
import org.cyberix.qms.service.CyberixException;
import org.cyberix.qms.service.MemoryDataUpdater;
import org.cyberix.qms.service.Par;
import org.cyberix.qms.service.QmsCronWorker;
import org.cyberix.qms.service.QmsService;
import org.cyberix.qms.service.RAMCounter;
import org.cyberix.qms.service.ServerCyberixException;
import org.cyberix.qms.servlet.common.QmsRequest;
import org.cyberix.qms.servlet.common.RequestVariable;
import org.cyberix.qms.servlet.common.UserInfo;
import org.cyberix.qms.tools.Convert;
import org.cyberix.qms.tools.Utils;

public class QmsServlet extends HttpServlet {
    
    @Override
    public void init() throws ServletException {
        // Refuses to start again when Par.start is already set.
        if (Par.start) {
            throw new ServletException("Servlet already started");
        }
        // The execution mode is set to TEST on every start.
        Par.mode = ExecuteMode.TEST;

        // getRealPath("") gives the deployment directory, which is passed to the logger and
        // database setup and holds the counter file.
        String servlet_path = getServletConfig().getServletContext().getRealPath("");
        
        // The logger starts first because every later step logs, and if it fails the servlet does
        // not start.
        try {
            QmsService.initLogWriter(servlet_path);
        } catch (Exception ex) {
            throw new ServletException("Error in logger starting", ex);
        }
        
        LogWriter.qms.error("--------------------- QmsServlet.init: starting main servlet... ---------------------");
        Par.htmlPath = Convert.concatObj(Par.MODULE_HOME, "html", File.separator);
        LogWriter.qms.debug("servletPath = ", servlet_path);
        
        // A build-version failure is only logged and startup goes on.
        try {
            QmsService.loadBuildVersion();
        } catch (ServletException ex) {
            LogWriter.l.error(ex.getMessage(), ex);
        }
        // Counter definitions are loaded into the QmsCounters singleton, which QmsServerCounters
        // later reads and updates.
        String counters = servlet_path + File.separator + Par.COUNTER_FILENAME;
        QmsCounters.getInstance().loadCountEntry(counters);
        
        // Any code other than OK stops init and uses the full message as the exception text.
        ResponseObj msg = QmsService.initDBConnection(servlet_path);
        if (msg.getCode() != ResponseCode.OK) {
            throw new ServletException(msg.getFullMessage());
        }
        
        // Scheduler failures are only logged, so the servlet still serves requests without the
        // scheduler.
        try {
            QmsCronWorker.getInstance().init();
        } catch (ServerCyberixException e) {
            LogWriter.l.error("Error in creating scheduler ", e);
        } catch (Exception e) {
            LogWriter.l.error("Error" + e);
        }
        // creates the RAM counter instance
        RAMCounter.getInstance();
    }

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        processRequest(request, response);
    }

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse res) throws ServletException,
            IOException {
        processRequest(req, res);
    }

    private void processRequest(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        String requestURI = request.getRequestURI();
        String contextPath = request.getContextPath();
        // Only an exact match of context path plus "/qms" goes to JsonParser, and it returns
        // before any QmsRequest sorting or session check.
        if (requestURI.equals(Convert.concatObj(contextPath, "/qms"))) {
            JsonParser.jsonParse(request);
            return;
        }
        QmsRequest qmsRequest = new QmsRequest(request);
        LogWriter.qms.debug(qmsRequest.toString());
        RequestVariable variable = qmsRequest.getRequestVariable();

        // Login and logout are handled before the SHOW_FILE check, so they never render a page.
        int requestCode = qmsRequest.getRequestCode();
        FileShower requestObj = qmsRequest.getRequestObj();
        if (requestCode == QmsRequest.AUTHORIZATION) {
            authorization(request, response);
            return;
        } else if (requestCode == QmsRequest.LOGOUT) {
            logOut(request, response);
            return;
        }

        // A page is rendered for any request code, and NO_AUTH only changes it by passing false as
        // isLogin to the header.
        if (variable != null && variable.equals(RequestVariable.SHOW_FILE)) {
            String title = qmsRequest.getHeaderTitle();
            String file = qmsRequest.getHtmlFile();
            showFile(requestObj, request, response, title, file,
                    (requestCode != QmsRequest.NO_AUTH));
        } else {
            // For a code not listed here, nothing is written and the default status stays.
            switch (requestCode) {
                case QmsRequest.REQUEST_SUCCESS:
                    showAjaxResponse(requestObj, request, variable, response);
                    break;
                case QmsRequest.NO_AUTH:
                    response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);//401
                    break;
                case QmsRequest.UNKNOWN_REQUEST:
                    response.setStatus(HttpServletResponse.SC_NOT_FOUND); //404
                    break;
                case QmsRequest.NO_ACCESS:
                    response.setStatus(HttpServletResponse.SC_NOT_ACCEPTABLE); //406
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Checks the username and password through UserStorage. On success it redirects to the context
     * root, and on failure it redirects to /login.
     */
    private void authorization(HttpServletRequest request, HttpServletResponse response) {
        HttpSession session = request.getSession();
        UserInfo user = (UserInfo) session.getAttribute("userInfo");
        String userName = request.getParameter("username");
        String password = request.getParameter("password");
        String contextPath = request.getContextPath();
        String resultPage = "/login";

        User item = new User(userName, password);
        // A lookup exception is handled like a wrong password, so the user ends up on /login.
        try {
            item = UserStorage.getInstance().testUser(item);
        } catch (ServerCyberixException ex) {
            LogWriter.db.error(ex);
            item = null;
        }
        // The session's UserInfo is stored only after a successful login. A newly created one is
        // dropped on failure. A successful login also gives the session a new id, so an id known
        // before the login does not reach the logged-in session.
        if (user == null) {
            user = new UserInfo();
        }
        if (item != null) { // user found (authorization is true)
            request.changeSessionId();
            user.LogIn(item);
            session.setAttribute("userInfo", user);
            resultPage = "/";
        }
        redirectPage(response, Convert.concatObj(contextPath, resultPage));
    }

    private void redirectPage(HttpServletResponse response, String redirectPath) {
        try {
            response.sendRedirect(redirectPath);
        } catch (IOException e) {
            LogWriter.qms.error(e, "Error in redirectPage: ", redirectPath);
        }
    }

    /**
     * Leaves a logged-out UserInfo in the session and keeps the session itself, then redirects to
     * /login.
     */
    private void logOut(HttpServletRequest request, HttpServletResponse response) {
        HttpSession session = request.getSession();
        UserInfo user = (UserInfo) session.getAttribute("userInfo");
        if (user == null) {
            user = new UserInfo();
        } else {
            user.LogOut();
        }
        session.setAttribute("userInfo", user);
        redirectPage(response, Convert.concatObj(request.getContextPath(), "/login"));
    }

    @Override
    public void destroy() {
        // The scheduler is closed before the database connections, and switches are registered in
        // between.
        super.destroy();

        QmsCronWorker.getInstance().close();
        MemoryDataUpdater.registerAllCastSwitches();
        QmsService.closeDBConnections();
        LogWriter.qms.debug("\n++++++++++++++++++++++ QMS/Servlet.destroy: servlet destroy... "
                + "++++++++++++++++");
    }

    /**
     * Builds the header from QmsHeader, parses the request into the FileShower, then renders the
     * template under Par.htmlPath. Any failure is only logged, and the writer is closed in finally
     * in every case.
     */
    private void showFile(FileShower stat, HttpServletRequest request,
                          HttpServletResponse response, String message,
                          String filename, boolean isLogin) {
        PrintWriter out = null;
        try {
            out = Utils.getPrintWriter(response);
            stat.setHeader(QmsHeader.getInstance().getHeader(message, isLogin));
            stat.ParseParams(request);
            stat.ShowFromFile(Convert.concatObj(Par.htmlPath, filename), out);
        } catch (Exception ex) {
            LogWriter.qms.error(ex, ex.fillInStackTrace(),
                "Error in show from file-template");
            return;
        } finally {
            Utils.close(out);
        }
    }

    /**
     * ParseParams must run before ShowResponse because ShowResponse reads only the fields that
     * parsing filled in.
     */
    private void showAjaxResponse(FileShower stat, HttpServletRequest request,
                                  RequestVariable variable, HttpServletResponse response) {
        try {
            stat.ParseParams(request);
            stat.ShowResponse(variable, response);
        } catch (CyberixException ex) {
            LogWriter.qms.error(ex, "Error on ajax response");
            // 101 (bad parameter) maps to 400. Code 4 maps to 417 with the message as the body.
            // Other CyberixException codes and any other exception map to 500.
            if (ex.getCode() == CyberixException.BAD_PARAMETER) {
                response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
            }else if(ex.getCode() == CyberixException.MESSAGE_ERROR_EXC){
                PrintWriter printWriter = null;
                try {
                    String message = ex.getMessage();
                    printWriter = Utils.getPrintWriter(response);
                    printWriter.print(message);
                } catch (IOException e) {
                    LogWriter.qms.error(e, e.getMessage());
                } finally {
                    // The status is set in finally, so 417 is set even when writing the message
                    // fails.
                    response.setStatus(HttpServletResponse.SC_EXPECTATION_FAILED);//417
                    if (printWriter != null) {
                        Utils.close(printWriter);
                    }
                }
            } else {
                response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            }
        } catch (Exception ex) {
            LogWriter.qms.error(ex, ex.fillInStackTrace(), "Error on ajax response");
            response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        }
    }
}
