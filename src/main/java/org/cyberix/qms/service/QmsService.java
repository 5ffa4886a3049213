/*
 * Brings the QMS server up and down and runs the mysql client tools against its database. Startup
 * goes through initLogWriter and then initDBConfiguration, which reads the config file, opens the
 * connection pool and keeps the per-connection host, user and password maps. initDBConnection then
 * checks the main tables, fills the Par caches and starts the four write queues.
 * closeDBConnections stops the queues, closes the pool and clears Par.db_working, and the Par
 * working flags decide whether configuration runs again. The restore and dump methods split the
 * stored JDBC URL into host and database name and hand the command to executeRuntime.
 */
package org.cyberix.qms.service;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Map;
import java.util.Properties;
import java.util.jar.Attributes;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;

import org.cyberix.qms.db.config.ConfigManager;
import org.cyberix.qms.db.engine.CastStorage;
import org.cyberix.qms.db.engine.ConnectionsDB;
import org.cyberix.qms.db.engine.CounterStorage;
import org.cyberix.qms.db.engine.DBUtils;
import org.cyberix.qms.db.engine.FilterStorage;
import org.cyberix.qms.db.engine.GroupStorage;
import org.cyberix.qms.db.engine.ProductStorage;
import org.cyberix.qms.db.logic.Cast;
import org.cyberix.qms.db.logic.Counter;
import org.cyberix.qms.db.logic.Filter;
import org.cyberix.qms.db.logic.Group;
import org.cyberix.qms.db.logic.Product;
import org.cyberix.qms.logger.LogWriter;
import org.cyberix.qms.responce.ResponseCode;
import org.cyberix.qms.responce.ResponseErrorCode;
import org.cyberix.qms.responce.ResponseObj;
import org.cyberix.qms.service.memory.AlarmQueue;
import org.cyberix.qms.service.memory.ApplicationLinkQueue;
import org.cyberix.qms.service.memory.SwitchQueue;
import org.cyberix.qms.service.memory.ValueDBLQueue;
import org.cyberix.qms.servlet.QmsHeader;
import org.cyberix.qms.tools.Convert;
import org.cyberix.qms.tools.ManifestManager;

/**
 * Static facade that starts logging, the connection pool and the in-memory caches from files under
 * Par.MODULE_HOME. It also runs mysql and mysqldump with the per-connection host, user and
 * password maps.
 */
public class QmsService {

    /**
     * Maps a connection number to a JDBC URL from the config file and is null until
     * initDBConfiguration succeeds. The restore and dump methods read key 1, or key -1 for a
     * connection name other than "cnt".
     */
    private static Map<Long, String> host = null;
    /**
     * The user and password maps use the same keys as host and are set in the same step.
     */
    private static Map<Long, String> user = null;
    private static Map<Long, String> password = null;

    /**
     * Runs the full configuration but logs any failure through java.util.logging and swallows it,
     * so a failed start leaves Par.db_working false instead of throwing.
     */
    private static void init(String path) throws CyberixException {
        try {
            initDBConfiguration(path);
        } catch (Exception ex) {
            Logger.getLogger(QmsService.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Calls init again when either the database flag or the log flag is off, so a call after a
     * successful start does nothing.
     */
    private static void prepareWork(String path) {
        try {
            if (!Par.db_working || !Par.log_working) {
                init(path);
            }
        } catch (CyberixException ex) {
            Logger.getLogger(QmsService.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Parses the file at configPath into a ConfigManager and logs the whole object at debug level.
     */
    private static ConfigManager initConfigFile(String configPath) throws ServerCyberixException {
        LogWriter.l.debug("Start");
        LogWriter.l.debug("fileName = '", configPath, "'.");

        ConfigManager config = new ConfigManager(configPath);

        LogWriter.l.debug("Config = \n", config);

        return config;
    }

    /**
     * Runs once, because after the first success log_working is true and later calls return at
     * once. An empty path keeps the current Par.MODULE_HOME; otherwise the path plus the file
     * separator becomes it, so "/opt/qms" gives "/opt/qms/" on Unix, and the log config file is
     * read from there.
     */
    public static void initLogWriter(String path) throws CyberixException {
        if (Par.log_working) {
            return;
        }

        if (path.length() > 0) {
            Par.MODULE_HOME = (path + File.separator).intern();
        }

        System.out.append("-----INIT QMS DB Engine ----\n");

        LogWriter.init(Par.MODULE_HOME + Par.LOG_CONFIG_FILENAME);

        Par.log_working = true;
    }

    /**
     * Logging must run first, so it starts LogWriter when needed. The pool is opened before the
     * credential maps are stored, and db_working turns true only after both, so a failure part way
     * leaves db_working false.
     */
    public static void initDBConfiguration(String path) throws CyberixException {
        if (!Par.log_working) {
            initLogWriter(path);
        }

        LogWriter.l.info("\n------------------------------ Open QMS database ------------------------------------");

        LogWriter.l.debug("Start");

        try {
            ConfigManager config = initConfigFile(Par.MODULE_HOME + Par.CONFIG_FILE_NAME);

            ConnectionsDB.getInstance().init(config.getDbPars());

            LogWriter.l.debug(config.getDbPars());

            host = config.getHost();
            user = config.getUser();
            password = config.getPassword();

            Par.db_working = true;

            LogWriter.l.debug("Finish");

        } catch (ServerCyberixException ex) {
            LogWriter.l.error("err", ex);

            throw ex;
        } catch (Exception e) {
            LogWriter.l.error("system error", e);

            // Any other exception is wrapped, so callers only see ServerCyberixException.
            throw new ServerCyberixException(e, "Системная ошибка инициализации Сервера :\n", e);
        }
    }

    public static Map<Long, String> getHost() {
        return host;
    }

    public static Map<Long, String> getUser() {
        return user;
    }

    public static Map<Long, String> getPassword() {
        return password;
    }

    /**
     * Returns ERROR/INTERNAL when configuration failed or no connection is available. It returns
     * the failing code when "set names utf8;" fails, DB_COMMON on any exception, and otherwise OK.
     */
    public static ResponseObj initDBConnection(String path) {

        prepareWork(path);

        ResponseObj msg;

        if (!Par.db_working) {
            msg = new ResponseObj(ResponseCode.ERROR, ResponseErrorCode.INTERNAL);

            return msg;
        }

        ResponseErrorCode retCode;

        Connection conn = null;

        try {
            // The connection comes from the pool and goes back to it in finally, which also runs
            // on the early return for a null connection below.
            conn = ConnectionsDB.getInstance().getConnectionCnt();

            if (conn == null) {
                msg = new ResponseObj(ResponseCode.ERROR, ResponseErrorCode.INTERNAL);
                msg.setMessage("Database connection is null!");

                return msg;
            }

            // The character set is set first. If this does not return NONE, the table check, the
            // caches and the queues are all skipped and that code is returned.
            retCode = DBUtils.execQuery(conn, "set names utf8;");

            if (retCode.equals(ResponseErrorCode.NONE)) {

                DBUtils.checkQmsMainTables(conn);

                Collection<Cast> casts = new ArrayList<>();
                Collection<Group> groups = new ArrayList<>();
                Collection<Filter> filters = new ArrayList<>();
                Collection<Product> products = new ArrayList<>();
                Collection<Counter> counters = new ArrayList<>();

                retCode = CastStorage.getInstance().getCasts(conn, casts);

                if (retCode.equals(ResponseErrorCode.NONE)) {
                    for (Cast cast : casts) {
                        // Casts are keyed by their interned URL, so a later cast with the same URL
                        // replaces an earlier one.
                        Par.CASTS.put(cast.getUrl().intern(), cast);
                    }
                }

                retCode = GroupStorage.getGroups(conn, groups);

                if (retCode.equals(ResponseErrorCode.NONE)) {
                    for (Group group : groups) {
                        // Groups are keyed by id. The default group put under key 0 after this
                        // loop replaces any loaded group with that id, and it is added even when
                        // loading fails.
                        Par.GROUPS.put(group.getId(), group);
                    }
                }
                // группа default
                Par.GROUPS.put(0L, new Group());
                retCode = FilterStorage.getFilters(conn, filters);

                if (retCode.equals(ResponseErrorCode.NONE)) {
                    // Filters and counters are appended to their collections rather than keyed, so
                    // nothing already there is replaced.
                    Par.FILTERS.addAll(filters);
                }

                retCode = ProductStorage.getProducts(conn, products);

                if (retCode.equals(ResponseErrorCode.NONE)) {
                    for (Product product : products) {
                        // Only the interned name and the id are kept, so a later product with the
                        // same name overwrites the earlier id.
                        Par.PRODUCTS.put(product.getName().intern(), product.getId());
                    }
                }

                retCode = CounterStorage.getInstance().getCounters(conn, counters);

                if (retCode.equals(ResponseErrorCode.NONE)) {
                    Par.COUNTERS.addAll(counters);
                }
                // Errors from the separate cache loads are dropped here, so the call reports OK
                // and the queues start whenever the character set step succeeded.
                retCode = ResponseErrorCode.NONE;
                // The four write queues start only after the caches are filled.
                initDbQueues();
            }

        } catch (Exception e) {
            LogWriter.db.error("err", e);
            // Any exception, including one from the table check or from starting the queues,
            // becomes DB_COMMON.
            retCode = ResponseErrorCode.DB_COMMON;
        } finally {
            ConnectionsDB.getInstance().returnConnectionCnt(conn);
        }

        if (!retCode.equals(ResponseErrorCode.NONE)) {
            msg = new ResponseObj(ResponseCode.ERROR, retCode);
            return msg;
        }

        msg = new ResponseObj(ResponseCode.OK);
        return msg;
    }

    /**
     * Stops the queues while the pool is still open, then closes the pool and clears db_working so
     * the next initDBConnection runs configuration again. Logging is left running.
     */
    public static void closeDBConnections() {

        destroyDBQueues();
        
        LogWriter.l.info("========================== Close QMS database (Run) ==================================");

        ConnectionsDB.getInstance().close();

        Par.db_working = false;

        LogWriter.l.info("========================== Close QMS database (Finished) =============================");
    }

    /**
     * Обновление версии приложения (сборка) в заголовке экрана.
     */
    private static boolean loadVersionFromManifest() {
        final String jarPath = Convert.concatObj(Par.MODULE_HOME, Par.QMS_JAR_NAME);
        LogWriter.qms.debug("Loading version from manifest, jarPath: ", jarPath);
        final String versionBuild = ManifestManager.getParameter(jarPath, Attributes.Name.IMPLEMENTATION_VERSION);
        final String versionName = ManifestManager.getParameter(jarPath, Attributes.Name.IMPLEMENTATION_TITLE);
        LogWriter.qms.debug("Version build: ", versionBuild, ", version name: ", versionName);
        // Both Implementation-Version and Implementation-Title must be present. Otherwise the
        // header is left untouched, and false tells loadVersionFromVersionFile to take them from
        // the properties file.
        if (versionBuild != null && versionName != null) {
            QmsHeader.getInstance().setVersion(versionBuild);
            QmsHeader.getInstance().setName(versionName);
            return true;
        }
        return false;
    }

    /**
     * Обновление версии приложения (сборка) в заголовке экрана.
     */
    private static void loadVersionFromVersionFile(String fname, boolean hasVersion) throws ServletException {
        try {
            LogWriter.qms.debug("Loading version from file : " + fname);

            Properties result = new Properties();
            FileInputStream in = new FileInputStream(fname);
            InputStreamReader inR = new InputStreamReader(in, "UTF-8");
            result.load(inR);
            inR.close();
            in.close();

            if (!hasVersion) {
                String version = result.getProperty("build.version");
                if (version == null) {
                    throw new ServletException("В конфиг-файле '" + fname + "' отсутствует параметр 'version'.");
                }

                String pack = result.getProperty("build.package");
                if (pack == null) {
                    throw new ServletException("В конфиг-файле '" + fname + "' отсутствует параметр 'package'.");
                }

                String build = result.getProperty("build.number");
                if (build == null) {
                    throw new ServletException("В конфиг-файле '" + fname + "' отсутствует параметр 'build'.");
                }
                final String versionOfBuild = version + "." + pack + "." + build;
                QmsHeader.getInstance().setVersion(versionOfBuild);

                String name = result.getProperty("build.name");
                if (name == null) {
                    throw new ServletException("В конфиг-файле '" + fname + "' отсутствует параметр 'name'.");
                }
                QmsHeader.getInstance().setName(name);
            }

            String dateOfBuild = result.getProperty("build.date");
            if (dateOfBuild == null) {
                throw new ServletException("В конфиг-файле '" + fname + "' отсутствует параметр 'date'.");
            }
            QmsHeader.getInstance().setBuildDate(dateOfBuild);

            QmsHeader.getInstance().buildHeader();
        } catch (FileNotFoundException e) {
            LogWriter.qms.warn("file not found: ", fname);
            throw new ServletException("Отсутствует конфиг-файл : '" + fname + "'");
        } catch (Exception e) {
            LogWriter.qms.error("err", e);
            // The ServletExceptions thrown above for missing keys are also caught here and wrapped
            // in a second ServletException with the read-error message; only a missing file gets
            // its own message.
            throw new ServletException("Ошибка чтения данных из конфиг файла '" + fname + "' : " + e, e);
        }
    }

    /**
     * The manifest is tried first. The properties file is read in every case: for the build date,
     * and also for the version and name when the manifest lacked them.
     */
    public static void loadBuildVersion() throws ServletException {
        boolean loadSuccess = loadVersionFromManifest();
        loadVersionFromVersionFile(Convert.concatObj(Par.MODULE_HOME, Par.VERSION_PROPERTIES), loadSuccess);
    }

    /**
     * Метод выполнения запроса на уровне ОС.
     *
     */
    public static int executeRuntime(ProcessBuilder builder) {
        // Returns -1 for a missing or empty command and for any exception while starting, reading
        // or waiting; otherwise it returns the exit code. The restore and dump methods count only
        // 0 as success.
        if (builder == null || builder.command().isEmpty()) {
            LogWriter.l.error("Cmd commands is null or empty!");
            return -1;
        }

        int processComplete;
        try {
            LogWriter.l.debug("Execute runtime process: " + builder.command());
            Process runtimeProcess = builder.redirectErrorStream(true).start();
            // The output, stderr merged in, is read to its end and dropped before waiting, so a
            // process that writes more than the pipe holds does not block.
            try (InputStream output = runtimeProcess.getInputStream()) {
                byte[] buffer = new byte[8192];
                while (output.read(buffer) != -1) {
                }
            }
            processComplete = runtimeProcess.waitFor();
            LogWriter.l.debug("Process was finished with code " + processComplete);
        } catch (Exception ex) {
            processComplete = -1;
            LogWriter.l.error("Error on execute runtime process ", ex);
        }

        return processComplete;
    }

    /**
     * Метод выполнения запроса на уровне ОС. Возвращает результат выполнения
     *
     */
    protected static ArrayList<String> executeRuntimeWithResponse(String... cmd) {
        // Unlike executeRuntime, this rejects a null or empty command with
        // IllegalArgumentException instead of returning a code.
        if (cmd == null || cmd.length == 0) {
            LogWriter.l.error("Cmd commands is null or empty!");
            throw new IllegalArgumentException("Illegal cmd string in runtime process");
        }

        ArrayList<String> response = new ArrayList<>();

        try {
            LogWriter.l.debug("Execute runtime process: " + Arrays.toString(cmd));
            Process runtimeProcess = Runtime.getRuntime().exec(cmd);
            // Both pipes are read to their end before waiting, stderr on a thread of its own, so a
            // process that writes more than a pipe holds does not block.
            ArrayList<String> errors = new ArrayList<>();
            // Only this thread writes to errors, and the join below makes it finish before the
            // list is read, which also makes its additions visible here.
            Thread errorReader = new Thread(() -> readLines(runtimeProcess.getErrorStream(), errors));
            errorReader.start();
            ArrayList<String> output = new ArrayList<>();
            readLines(runtimeProcess.getInputStream(), output);
            errorReader.join();
            int processComplete = runtimeProcess.waitFor();

            // On exit code 0 the lines come from stdout, otherwise from stderr. A read error ends a
            // pipe's lines early; an exception while starting or waiting leaves the list empty.
            response.addAll(processComplete == 0 ? output : errors);
            LogWriter.l.debug("Process was finished with code " + processComplete);

            LogWriter.l.debug("Response of runtime process: " + response.toString());
        } catch (Exception ex) {
            LogWriter.l.error("Error on execute runtime process ", ex);
        }

        return response;
    }

    // Adds the lines of a process pipe to the list until the pipe ends or fails
    private static void readLines(InputStream stream, ArrayList<String> lines) {
        // No charset is given, so the platform default decodes the bytes. The reader, and with it
        // the pipe, is closed when the loop ends.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(stream))) {
            String line;
            while ((line = reader.readLine()) != null) {
                lines.add(line);
            }
        } catch (IOException ex) {
            LogWriter.l.error("Error on reading runtime process output ", ex);
        }
    }

    /**
     * Метод восстановления базы данных из дампа на сервере.
     *
     */
    public static boolean restoreDb(final String fileName) {
        // fileName is relative to Par.DUMP_DIRECTORY.
        File fl = new File(Par.DUMP_DIRECTORY + File.separator + fileName);
        // Starts at -1, so a missing or unreadable file gives false without running mysql.
        int processComplete = -1;

        if (fl.exists() && fl.canRead()) {
            // This method uses connection 1 in every case.
            long conNum = 1;
            String url = host.get(conNum).replace("jdbc:mysql://", "");
            int slashIndex = url.lastIndexOf("/");
            String dbname;
            if (url.contains("?")) {
                int queryIndex = url.lastIndexOf("?");
                dbname = url.substring(slashIndex + 1, queryIndex);
            } else {
                dbname = url.substring(slashIndex + 1);
            }
            url = url.substring(0, slashIndex);
            // mysql reads the dump from its standard input. The password goes in its environment,
            // not in its arguments, where other local users could read it.
            ProcessBuilder cmds = new ProcessBuilder("mysql", "-h", url, "-u", user.get(conNum), dbname).redirectInput(fl);
            cmds.environment().put("MYSQL_PWD", password.get(conNum));
            LogWriter.l.debug(cmds.command());
            processComplete = executeRuntime(cmds);
        } else {
            LogWriter.l.error("Directory is not exist or can`t read from directory: " + Par.DUMP_DIRECTORY);
        }

        return (processComplete == 0);
    }

    /**
     * Метод восстановления локальной базы данных из дампа на сервере.
     *
     */
    public static boolean restoreLocalDb(String fileName, String uploadStorage, String conName) {
        // uploadStorage, "/" and fileName must name an existing, readable regular file; otherwise
        // the method returns false without running mysql.
        File fl = new File(uploadStorage + "/" + fileName);
        int processComplete = -1;

        if (fl.exists() && fl.isFile() && fl.canRead()) {
            long conNum = -1;
            // The name "cnt" selects connection 1; any other name selects key -1 in the host, user
            // and password maps.
            if (conName.equals("cnt")) {
                conNum = 1;
            }
            // Host and database name are split from the URL as in restoreDb.
            String url = host.get(conNum).replace("jdbc:mysql://", "");
            int slashIndex = url.lastIndexOf("/");
            String dbname;
            if (url.contains("?")) {
                int queryIndex = url.lastIndexOf("?");
                dbname = url.substring(slashIndex + 1, queryIndex);
            } else {
                dbname = url.substring(slashIndex + 1);
            }
            url = url.substring(0, slashIndex);
            ProcessBuilder cmds = new ProcessBuilder("mysql", "-h", url, "-u", user.get(conNum), dbname).redirectInput(fl);
            cmds.environment().put("MYSQL_PWD", password.get(conNum));
            LogWriter.l.error(cmds.command());
            processComplete = executeRuntime(cmds);
        } else {
            LogWriter.l.error("Directory is not exist or can`t read from directory: " + Par.DUMP_DIRECTORY);
        }

        return (processComplete == 0);
    }

    /**
     * Метод создания дампа локальной базы данных на сервере.
     *
     */
    public static boolean createDump(File fl, String conName) {
        // Same connection choice as restoreLocalDb. Only the listed tables are dumped. -r makes
        // mysqldump write to the given file instead of stdout. The password goes in its
        // environment, as in restoreDb.
        long conNum = -1;
        if (conName.equals("cnt")) {
            conNum = 1;
        }

        // Host and database name are split from the URL as in restoreDb.
        String url = host.get(conNum).replace("jdbc:mysql://", "");
        int slashIndex = url.lastIndexOf("/");
        String dbname;
        if (url.contains("?")) {
            int queryIndex = url.lastIndexOf("?");
            dbname = url.substring(slashIndex + 1, queryIndex);
        } else {
            dbname = url.substring(slashIndex + 1);
        }
        url = url.substring(0, slashIndex);

        ProcessBuilder cmds = new ProcessBuilder("mysqldump", "-h", url, "-u", user.get(conNum),
                    dbname, "casts", "devices", "groups", "products", "filters",
                    "users", "black_list", "counters",
                    "applications", "applicationlinks", "applicationgrowth", "-r" + fl.getAbsolutePath());
        cmds.environment().put("MYSQL_PWD", password.get(conNum));

        // The method returns true only when mysqldump exits with 0.
        int processComplete = executeRuntime(cmds);

        return (processComplete == 0);
    }
    
    /**
     * Called at the end of initDBConnection once the caches are loaded.
     */
    public static void initDbQueues(){
        ValueDBLQueue.getInstance().start();
        SwitchQueue.getInstance().start();
        AlarmQueue.getInstance().start();
        ApplicationLinkQueue.getInstance().start();
    } 
    
    /**
     * Called first by closeDBConnections, before the pool is closed.
     */
    public static void destroyDBQueues(){
        ValueDBLQueue.getInstance().destroyQueue();
        SwitchQueue.getInstance().destroyQueue();
        AlarmQueue.getInstance().destroyQueue();
        ApplicationLinkQueue.getInstance().destroyQueue();
    }
}
