/*
 * Serves the admin page's requests: listing, adding, editing and deleting users with their
 * permission flags, listing, deleting, restoring and downloading stored dumps, creating a fresh
 * dump for download, restoring from an uploaded SQL file, and setting how long counter data is
 * kept in memory. Request parameters are first applied one by one through setParamValue into the
 * fields (user, userId, editType, dumpName, orderType, maxTimeInMemory, restore_error), and
 * ShowResponse then dispatches on the action and reads those fields. The actions that change
 * users, dumps or settings run inside a lock on QmsAdmin.class, so only one of them runs at a time
 * across all instances. TemplateProcess separately decides which page fragments to print from the
 * logged-in user's rights in userInfo.
 */
package org.cyberix.qms.servlet;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.cyberix.qms.db.engine.UserStorage;
import org.cyberix.qms.db.logic.User;
import org.cyberix.qms.logger.LogWriter;
import org.cyberix.qms.service.CyberixException;
import org.cyberix.qms.service.Par;
import org.cyberix.qms.service.QmsService;
import org.cyberix.qms.service.ServerCyberixException;
import org.cyberix.qms.servlet.common.EditType;
import org.cyberix.qms.servlet.common.OrderType;
import org.cyberix.qms.servlet.common.QmsDate;
import org.cyberix.qms.servlet.common.QmsUTFCoder;
import org.cyberix.qms.servlet.common.RequestVariable;
import org.cyberix.qms.servlet.common.TimeType;
import org.cyberix.qms.servlet.common.UserInfo;
import org.cyberix.qms.tools.Convert;
import org.cyberix.qms.tools.Utils;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * Класс для администрирования ModuleQMS.
 * Здесь производится управление пользователями, интервалом хранения данных счетчиков,
 * создание и восстановление дампов
 */
public class QmsAdmin extends Statistic{
    /**
     * Rights of the logged-in user; TemplateProcess checks them for every fragment, and getUsers
     * uses the username to mark the current_user row.
     */
    private UserInfo userInfo;
    //Если при закачивании файла базы произошла ошибка.
    private boolean restore_error = false;

    /**
     * Filled field by field by setParamValue; insertUser and updateUser validate it, complete its
     * rights in fixedRules and pass it to UserStorage.
     */
    private User user;
    //Поле, по которому мы узнаем какое действие мы должны произвести (добавление, удаление, изменение).
    private EditType editType;
    /**
     * Bare file name from the "dump" parameter; downloadRegularDump and editDumps look it up
     * inside Par.DUMP_DIRECTORY.
     */
    private String dumpName;
    //Параметр, отвечающие за сортировку списка пользователей в базе
    private OrderType orderType;

    /**
     * Used for the browser checks in the download headers, for multipart parsing in
     * restoreFromDump and for the referer of the redirect.
     */
    private HttpServletRequest request;
    //ID удаляемого, изменяемого пользователя в БД.
    private long userId;
    //Максимальный интервал хранения трафика данных счетчиков
    private TimeType maxTimeInMemory;

    /**
     * Конструктор
     * Параметры:
     * user        - информация об пользователе, который зашел на сервер в данный момент
     */
    public QmsAdmin(UserInfo user) {
        this.userInfo = user;
        // The user list is sorted ascending unless a "sord" parameter replaces this value.
        orderType = OrderType.ASC;
    }

    /**
     * Instance for actions: keeps the request and starts an empty User for setParamValue to fill;
     * orderType is not set here and stays null unless "sord" is sent.
     */
    public QmsAdmin(HttpServletRequest request){
        this.request = request;
        user = new User();
    }

    /**
     * Формирование ответа на запрос
     * Параметры:
     * var_action  - запрошенное действие
     * response    - ответ сервера
     * @throws CyberixException
     * @throws java.io.IOException
     */
    @Override
    public void ShowResponse(RequestVariable var_action,HttpServletResponse response) throws IOException, CyberixException {
        // Each branch checks the fields it needs before opening the output, so a missing parameter
        // becomes a CyberixException with BAD_PARAMETER and no body is written; an action not
        // listed here writes nothing.
        if (var_action.equals(RequestVariable.UPDATE)){
            // UPDATE means a user change, so an "oper" parameter (add, edit or del) is required.
            if (editType == null){
                throw new CyberixException(CyberixException.BAD_PARAMETER, String.format("Illegal parameter '%s'\t", "editType"));
            }
            synchronized (QmsAdmin.class) {
                PrintWriter out = Utils.getPrintWriter(response);
                out.println(editUser());
                Utils.close(out);
            }
        }else if (var_action.equals(RequestVariable.EDIT)){
            // Here EDIT works on dumps, which can only be deleted (DEL) or restored (EDIT), so ADD
            // is refused along with a missing oper.
            if (editType == null || (editType.equals(EditType.ADD))){
                throw new CyberixException(CyberixException.BAD_PARAMETER, String.format("Illegal parameter '%s'\t", "editType"));
            }
            if (dumpName == null || dumpName.isEmpty()){
                throw new CyberixException(CyberixException.BAD_PARAMETER, String.format("Illegal parameter '%s'\t", "dumpName"));
            }
            synchronized (QmsAdmin.class) {
                PrintWriter out = Utils.getPrintWriter(response);
                out.print(editDumps());
                Utils.close(out);
            }
        } else if (var_action.equals(RequestVariable.SET_TIME)){
            if (maxTimeInMemory == null){
                throw new CyberixException(CyberixException.BAD_PARAMETER, String.format("Illegal parameter '%s'\t", "timeType"));
            }
            synchronized (QmsAdmin.class) {
                setMaxTimeInMemory(response);
            }
        } else if (var_action.equals(RequestVariable.SEARCH)){
            // Read-only listings run without the lock.
            PrintWriter out = Utils.getPrintWriter(response);
            out.println(getUsers());
            Utils.close(out);
        } else if (var_action.equals(RequestVariable.GET_TABLE_DATA)){
            PrintWriter out = Utils.getPrintWriter(response);
            out.println(getDumps());
            Utils.close(out);
        } else if (var_action.equals(RequestVariable.LOAD_FILE)) {
            // LOAD_FILE builds a new dump of the database and sends it as an attachment.
            synchronized (QmsAdmin.class) {
                downloadDump(response);
            }
        } else if (var_action.equals(RequestVariable.GET_DUMP)) {
            if (dumpName == null || dumpName.isEmpty()){
                throw new CyberixException(CyberixException.BAD_PARAMETER, String.format("Illegal parameter '%s'\t", "dumpName"));
            }
            synchronized (QmsAdmin.class) {
                downloadRegularDump(response);
            }
        } else if (var_action.equals(RequestVariable.RESTORE)) {
            // RESTORE answers with a redirect instead of a body.
            synchronized (QmsAdmin.class) {
                restoreFromDump(response);
            }
        }
    }

    /**
     * Streams an existing dump file as an attachment; when the file does not exist nothing is
     * written and the response stays empty.
     */
    private void downloadRegularDump(HttpServletResponse response){
        String filename = dumpName;
        //Сам файл
        File fl = new File(Par.DUMP_DIRECTORY + File.separator + filename);
        if (fl.exists()){
            String fileNameAttr = "filename=";
            // Browsers other than IE and Chrome get the extended form, so "a.sql" becomes
            // filename*=utf-8''a.sql; IE and Chrome get the quoted form filename="a.sql".
            if(!Utils.isIE(request) && !Utils.isChrome(request)) {
                fileNameAttr = fileNameAttr.replace("=", "*=") + "utf-8''";
            } else {
                filename = "\"" + filename + "\"";
            }

            try (FileInputStream inputFile = new FileInputStream(fl)) {
                    response.setContentType("multipart/form-data");
                    response.setHeader("Content-Disposition", "attachment; " + fileNameAttr + filename);

                    // Copies in 2048-byte chunks; read returns -1 at the end and may return fewer
                    // bytes than the buffer holds, so only len bytes are written each time.
                    byte[] buffer = new byte[2048];
                    OutputStream os = Utils.getOutputStream(response);
                    int len;
                    while ((len = inputFile.read(buffer)) != -1) {
                        os.write(buffer, 0, len);
                    }
                    Utils.close(os);
            } catch (Exception ex) {
                // Failures after the headers are set are only logged, so the client may receive a
                // partial file.
                LogWriter.qms.error(ex);
            }
        }
    }

    /**
     * Returns "OK" on success or the exception text; exceptions never leave this method.
     * ShowResponse has already made sure editType is not null and not ADD.
     */
    private String editDumps(){
        String responseMessage = null;
        try{
            switch (editType){
                case DEL:
                    // DEL: a missing file and a failed delete are both reported as text rather
                    // than thrown.
                    File deleteFile = new File(Par.DUMP_DIRECTORY + File.separator + dumpName);
                    if (deleteFile.exists()){
                        boolean success = deleteFile.delete();
                        if (success) responseMessage =  "OK";
                        else throw new CyberixException("Не удалось удалить файл!");
                    } else throw new CyberixException("Такого файла не существует!");
                    break;
                case EDIT:
                    // EDIT restores the database from the named dump; a false result is turned
                    // into an error message.
                    boolean successRestore = QmsService.restoreDb(dumpName);
                    if (successRestore) responseMessage = "OK";
                    else throw new CyberixException("Ошибка при восстановлении регулярной копии!");
                    break;
                // Any other value leaves responseMessage null, and print then writes the text
                // "null".
                default:
                    break;
            }
        }catch (Exception ex){
            responseMessage = ex.getMessage();
        }
        //"OK" при успехе, иначе текст ошибки
        return responseMessage;
    }

    /**
     * Saves each uploaded file part into MODULE_HOME/tmp_dump, restores the database from it,
     * removes the copies and then redirects back with restore_error set to the opposite of the
     * outcome. restored holds the result of the last restore attempted and stays false if no file
     * was restored.
     */
    private void restoreFromDump(HttpServletResponse response) throws IOException{
        String STORAGE_DIR = "tmp_dump";
        boolean restored = false;
        // проверяет, что мы имеем дело с multipart-запросом
        boolean isMultipart = ServletFileUpload.isMultipartContent(request);
        // A request that is not multipart skips straight to the redirect with restore_error=true.
        if (isMultipart) {
            // Создание фабрики (factory) для создания объектов FileItem
            DiskFileItemFactory fileItemFactory = new DiskFileItemFactory();

            // Каталог для временного хранения загружаемых файлов
            fileItemFactory.setRepository(new File(System.getProperty("java.io.tmpdir")));

            String uploadStorage = Par.MODULE_HOME + File.separator + STORAGE_DIR;

            File storageDir = new File(uploadStorage);
            // A failed mkdirs is only logged; the write below then fails and is caught by the
            // outer handlers.
            if (!storageDir.isDirectory()){
                if (!storageDir.mkdirs()){
                    LogWriter.l.error("Failed to create temporary directory in MODULE_HOME\t");
                }
            }
            // Создание нового файлового загрузчика
            ServletFileUpload upload = new ServletFileUpload(fileItemFactory);
            try{
                // Разбор запроса для получения содержимого файла
                List<FileItem> items = upload.parseRequest(request);
                Iterator<FileItem> it = items.iterator();
                while (it.hasNext()) {
                    FileItem fileItem = it.next();
                    // Form fields are skipped, but the first file part that is empty or whose name
                    // lacks "sql" stops the loop, so later parts are not looked at.
                    if (!fileItem.isFormField())  {
                        if (fileItem.getSize() > 0) {
                            // getName drops any client-side path, so "/tmp/a.sql" becomes "a.sql"
                            // and the copy lands inside uploadStorage. The "sql" test is a
                            // substring test anywhere in the name.
                            String fileName = new File(fileItem.getName()).getName();
                            if (fileName.contains("sql")){
                                //Путь к файлу на сервере
                                String filePath = uploadStorage + File.separator + fileName;
                                File uploadedFile = new File(filePath);

                                fileItem.write(uploadedFile);
                                // restored is overwritten for each file, so with several SQL parts
                                // the last restore decides the redirect flag.
                                restored = QmsService.restoreLocalDb(fileName, uploadStorage,"cnt");

                                try {
                                    // Cleanup runs whether or not the restore succeeded;
                                    // fileItem.delete removes the factory's temporary copy and the
                                    // next line removes the saved one.
                                    fileItem.delete();
                                    boolean success = uploadedFile.delete();
                                    if (!success) LogWriter.l.error("Failed to delete temporary dump file from MODULE_HOME!\t");
                                } catch (Exception ex) {
                                    LogWriter.qms.error(ex);
                                }
                            } else {
                                break;
                            }
                        } else {
                            break;
                        }
                    }
                }
            } catch (FileUploadException e) {
                // On upload errors restored keeps its last value, false if no restore ran, and the
                // redirect reports the error.
                LogWriter.qms.error(e);
            } catch (Exception e) {
                LogWriter.qms.error(e);
            }
        }
        String referer = request.getHeader("referer");
        // Without a referer the browser goes back to the admin page, where the restore form is.
        if (referer == null) referer = request.getContextPath() + "/adminPage";
        // The old query is cut off so the flag is not appended twice:
        // ".../adminPage?restore_error=true" becomes ".../adminPage?restore_error=false" after a
        // successful restore, and setParamValue reads it on the next page load.
        if (referer.contains("?")) referer = referer.substring(0,referer.indexOf("?"));
        referer += "?restore_error=" + (!restored);
        response.sendRedirect(referer);
    }

    /**
     * Creates a dump named "dump.<date>_<time>.sql" in MODULE_HOME, streams it and then deletes
     * it; if creation fails nothing is written and the response stays empty.
     */
    private void downloadDump(HttpServletResponse response){
        String filename = "dump." + QmsDate.returnDateWithoutTime() + "_" +  QmsDate.returnTimeWithoutDate() + ".sql";
        //Сам файл
        File fl = new File(Par.MODULE_HOME+"/" +filename);

        boolean created = QmsService.createDump(fl,"cnt");

        //Если дамп создан, то высылаем его.
        if (created){
            String fileNameAttr = "filename=";
            // Same header choice as in downloadRegularDump: extended filename* form except for IE
            // and Chrome, which get a quoted name.
            if(!Utils.isIE(request) && !Utils.isChrome(request)) {
                fileNameAttr = fileNameAttr.replace("=", "*=") + "utf-8''";
            } else {
                filename = "\"" + filename + "\"";
            }

            try (FileInputStream inputFile = new FileInputStream(fl)) {
                    response.setContentType("multipart/form-data");
                    response.setHeader("Content-Disposition", "attachment; " + fileNameAttr + filename);

                    byte[] buffer = new byte[2048];
                    OutputStream os = Utils.getOutputStream(response);
                    int len;
                    while ((len = inputFile.read(buffer)) != -1) {
                        os.write(buffer, 0, len);
                    }
                    Utils.close(os);
            } catch (Exception ex) {
                LogWriter.qms.error(ex);
            }
            try {
                // Runs in its own try after the streaming block, so the temporary file is deleted
                // even if sending failed.
                boolean success = fl.delete();
                if (!success) LogWriter.l.error("Failed to delete temporary dump file from MODULE_HOME!\t");
            } catch (Exception ex) {
                LogWriter.qms.error(ex);
            }
        }
    }

    /**
     * Список пользователей в виде JSON-массива, права выводятся как "Да" или "Нет"
     */
    private JSONArray getUsers(){
        JSONArray userArray = new JSONArray();

        Collection<User> users;
        try {
            // If the storage throws, the error is logged and an empty array is returned.
            users = UserStorage.getInstance().getUsers(orderType);

            for(User user :users){
                JSONObject object = new JSONObject();
                //Сам id
                object.put("id", user.getId());
                //Логин пользователя
                object.put("username", user.getUsername());
                //Остальные поля в виде да или нет
                object.put("view_users", user.getViewUsers() == 1 ? "Да" : "Нет");
                // Every flag is compared with 1, so any other stored value is shown as "Нет".
                object.put("edit_users", user.getEditUsers() == 1 ? "Да" : "Нет");
                object.put("work_dumps", user.getWorkDumps() == 1 ? "Да" : "Нет");
                object.put("view_devices", user.getViewDevices() == 1 ? "Да" : "Нет");
                object.put("view_casts_mc", user.getViewCastsMc() == 1 ? "Да" : "Нет");
                object.put("edit_casts_mc", user.getEditCastsMc() == 1 ? "Да" : "Нет");
                object.put("view_casts_hls", user.getViewCastsHls() == 1 ? "Да" : "Нет");
                object.put("edit_casts_hls", user.getEditCastsHls() == 1 ? "Да" : "Нет");
                object.put("view_groups", user.getViewGroups() == 1 ? "Да" : "Нет");
                object.put("edit_groups", user.getEditGroups() == 1 ? "Да" : "Нет");
                object.put("edit_counters", user.getEditCounters() == 1 ? "Да" : "Нет");
                object.put("view_casts_http", user.getViewCastsHttp() == 1 ? "Да" : "Нет");
                object.put("edit_casts_http", user.getEditCastsHttp() == 1 ? "Да" : "Нет");
                object.put("view_casts_rtp", user.getViewCastsRtp() == 1 ? "Да" : "Нет");
                object.put("edit_casts_rtp", user.getEditCastsRtp() == 1 ? "Да" : "Нет");
                object.put("view_applications", user.getViewApplications() == 1 ? "Да" : "Нет");
                object.put("edit_applications", user.getEditApplications() == 1 ? "Да" : "Нет");

                // True only for the row whose username matches the logged-in user.
                object.put("current_user", user.getUsername().equals(userInfo.getUser().getUsername()));

                userArray.add(object);
            }
        } catch (ServerCyberixException ex) {
            LogWriter.db.error(ex);
        }
        return userArray;
    }

    /**
     * Lists plain files in Par.DUMP_DIRECTORY whose names contain "dump.sql"; id and filename both
     * hold the name.
     */
    private JSONArray getDumps(){
        JSONArray dumpArray = new JSONArray();

        File fl = new File(Par.DUMP_DIRECTORY);
        List<String> dumpNames = new ArrayList<>();

        // A missing or unreadable directory is logged and an empty array is returned.
        if(!fl.exists() || !fl.isDirectory() || !fl.canRead()){
            LogWriter.db.error("Directory is not exist or can`t read from directory: " + Par.DUMP_DIRECTORY);
        } else {
            File[] files = fl.listFiles();
            // listFiles returns null on an I/O error, so an empty array is returned.
            if(files == null) return dumpArray;
            for(File file : files){
                if(!file.isDirectory() && file.getName().contains("dump.sql")){
                   dumpNames.add(file.getName());
                }
            }
        }

        for(String dump :dumpNames){
            JSONObject object = new JSONObject();
            object.put("id", dump);
            object.put("filename", dump);
            dumpArray.add(object);
        }
        return dumpArray;
    }

    /**
     * Проверка символов в логине и пароле на допустимые значения
     * Параметры:
     * param        - проверяемая строка
     */
    private boolean checkParameter(String param){
        // Null or empty throws instead of returning false; otherwise only ASCII letters, digits
        // and '.' pass, so "admin.1" is valid and "adm-in" is not.
        if (param == null || param.isEmpty()){
            throw new IllegalArgumentException("Illegal argument login or password");
        }
        boolean valid = true;
        //Допустимые символы в логине и пароле
        char[] chars = param.toCharArray();
        for (char c : chars) {
            if ((c < 'a' || c > 'z') && (c < 'A' || c > 'Z') && (c < '0' || c > '9') && c != '.') {
                valid = false;
            }
        }
        return valid;
    }

    /**
     * Both username and password are required; a missing one makes checkParameter throw
     * IllegalArgumentException, and editUser reports it as a failure message.
     */
    private void insertUser() throws ServerCyberixException {
        boolean validLogin = checkParameter(user.getUsername());//логин и пароль
        boolean validPassword = checkParameter(user.getPassword());//логин и пароль

        if (!validLogin || !validPassword){
            throw  new IllegalArgumentException("Illegal argument username or password!\t Use '0-9', '.', 'a-z' and 'A-Z' for parameters\t");
        }

        UserStorage.getInstance().insertItem(fixedRules(user));
    }

    /**
     * The password is optional here: when it is null its check is skipped and only the username is
     * validated.
     */
    private void updateUser() throws ServerCyberixException {
        boolean validLogin = checkParameter(user.getUsername());//логин и пароль
        boolean validPassword = true;
        //Иногда пароль нам не приходит
        if (user.getPassword() != null){
            validPassword = checkParameter(user.getPassword());//логин и пароль
        }
        if (!validLogin || !validPassword){
            throw  new IllegalArgumentException("Illegal argument username or password!\t Use '0-9', '.', 'a-z' and 'A-Z' for parameters\t");
        }

        // The id comes from the "id" parameter, which editUser has already checked to be at least
        // 1.
        user.setId(userId);
        UserStorage.getInstance().updateItem(fixedRules(user));
    }

    /**
     * Rejects a user whose every flag is 0, then makes each edit right imply its view right; for
     * example edit_groups=1 with view_groups=0 is stored with view_groups=1. work_dumps,
     * view_devices and edit_counters have no paired flag. The same object is changed and returned.
     */
    private User fixedRules(User user) {
        if(user.getViewUsers() == 0 && user.getEditUsers() == 0 && user.getWorkDumps() == 0 && user.getViewDevices() == 0
                && user.getViewCastsMc() == 0 && user.getViewCastsHls() == 0 && user.getEditCastsMc() == 0 && user.getEditCastsHls() == 0
                && user.getViewGroups() == 0 && user.getEditGroups() == 0 && user.getEditCounters() == 0 && user.getViewCastsHttp() == 0
                && user.getViewCastsRtp() == 0 && user.getEditCastsRtp() == 0 && user.getEditCastsHttp() == 0
                && user.getViewApplications() == 0 && user.getEditApplications() == 0)
            throw new IllegalArgumentException("Хотя бы одно правило должно быть true\t");

        if(user.getEditUsers() == 1)
            user.setViewUsers(1);
        if(user.getEditCastsHls() == 1)
            user.setViewCastsHls(1);
        if(user.getEditCastsMc() == 1)
            user.setViewCastsMc(1);
        if(user.getEditGroups() == 1)
            user.setViewGroups(1);
        if(user.getEditCastsHttp() == 1)
            user.setViewCastsHttp(1);
        if(user.getEditCastsRtp() == 1)
            user.setViewCastsRtp(1);
        if(user.getEditApplications() == 1)
            user.setViewApplications(1);
        return user;
    }

    private void deleteUsers() throws ServerCyberixException {
        // Deletion needs only the id, so a fresh User carries nothing but userId.
        User user = new User();
        user.setId(userId);
        UserStorage.getInstance().deleteItem(user);
    }

    private void setMaxTimeInMemory(HttpServletResponse response) throws IOException {
        // Maximum interval in milliseconds, as the hour conversion below assumes.
        long maxInterval = maxTimeInMemory.getMaxInterval();
        synchronized (QmsAdmin.class) {
            // Par.MEMORY_SAVE_TIME is shared static state; ShowResponse already holds this lock,
            // and re-entering it here is allowed.
            Par.MEMORY_SAVE_TIME = maxInterval;
        }
        PrintWriter out = Utils.getPrintWriter(response);
        //Интервал в миллисекундах переводится в часы
        out.println(Convert.concatObj("Максимальный интервал: ",(maxInterval / 3600000L) ," ч."));
        Utils.close(out);
    }

    /**
     * Нужно для обычной работы конструктора шаблонов из Qms.
     * Просто пишем из входного потока данные в выходной.
     * Параметры:
     * readLine    - считанная строка из файла шаблона
     * out         - поток для вывода данных
     */
    @Override
    protected void templateMethod(String readLine, PrintWriter out){
        // Passes the template line through unchanged; print adds no line break.
        out.print(readLine);
    }

    /**
     * Returns a JSON object with success, message and id. Errors with code BAD_PARAMETER propagate
     * to ShowResponse; every other error, including validation failures, gives success=false with
     * the exception text.
     */
    private JSONObject editUser() throws CyberixException {
        JSONObject object = new JSONObject();
        try{
            switch (editType) {
                case DEL:
                    // userId is 0 when no usable "id" parameter was sent, for example "_empty", so
                    // such requests are rejected here.
                    if (userId < 1) {
                        throw new CyberixException(CyberixException.BAD_PARAMETER, String.format("Illegal parameter '%s'\t", "id"));
                    }
                    deleteUsers();
                    object.put("success",true);
                    object.put("message","");
                    object.put("id", null);
                    break;
                case EDIT:
                    if (userId < 1) {
                        throw new CyberixException(CyberixException.BAD_PARAMETER, String.format("Illegal parameter '%s'\t", "UserId"));
                    }
                    updateUser();
                    object.put("success",true);
                    object.put("message","");
                    object.put("id", user.getId());
                    break;
                case ADD:
                    insertUser();
                    object.put("success", true);
                    object.put("message", "");
                    // id is whatever user.getId() holds after insertItem returns.
                    object.put("id", user.getId());
                    break;
                default:
                    break;
            }
        }catch (Exception ex){

            //Ошибка неверного параметра пробрасывается выше,
            //остальные ошибки записываются в ответ
            if (ex instanceof CyberixException) {
                // Only bad parameters go up; the other errors are logged and written into the
                // answer.
                if (((CyberixException) ex).getCode() == CyberixException.BAD_PARAMETER)
                    throw (CyberixException) ex;
            }
            LogWriter.db.error(ex);
            object.put("success",false);
            object.put("message",ex.getMessage());
            object.put("id", null);
        }
        return object;
    }

    /**
     * Each known name with a non-empty value is decoded with QmsUTFCoder and stored; null or empty
     * values and unknown names are ignored. Numbers go through parseInt or parseLong and enums
     * through valueOf, so malformed values throw. The password is never logged in clear.
     */
    @Override
    protected void setParamValue(String paramName, String paramValue) {
        if(paramName.equals("username") && paramValue != null && !paramValue.isEmpty()){
            user.setUsername(QmsUTFCoder.decodeUTF(paramValue));
            LogWriter.qms.debug("username = " +  user.getUsername());
        }else if (paramName.equals("password") && paramValue != null && !paramValue.isEmpty()){
            user.setPassword(QmsUTFCoder.decodeUTF(paramValue));
            LogWriter.qms.debug("password = ******");
        }else if (paramName.equals("view_users") && paramValue != null && !paramValue.isEmpty()){
            user.setViewUsers(Integer.parseInt(QmsUTFCoder.decodeUTF(paramValue)));
            LogWriter.qms.debug("view_users = " +  user.getViewUsers());
        }else if (paramName.equals("edit_users") && paramValue != null && !paramValue.isEmpty()){
            user.setEditUsers(Integer.parseInt(QmsUTFCoder.decodeUTF(paramValue)));
            LogWriter.qms.debug("edit_users = " +  user.getEditUsers());
        }else if (paramName.equals("work_dumps") && paramValue != null && !paramValue.isEmpty()){
            user.setWorkDumps(Integer.parseInt(QmsUTFCoder.decodeUTF(paramValue)));
            LogWriter.qms.debug("work_dumps = " +  user.getWorkDumps());
        }else if (paramName.equals("view_devices") && paramValue != null && !paramValue.isEmpty()){
            user.setViewDevices(Integer.parseInt(QmsUTFCoder.decodeUTF(paramValue)));
            LogWriter.qms.debug("view_devices = " +  user.getViewDevices());
        }else if (paramName.equals("view_casts_mc") && paramValue != null && !paramValue.isEmpty()){
            user.setViewCastsMc(Integer.parseInt(QmsUTFCoder.decodeUTF(paramValue)));
            LogWriter.qms.debug("view_casts_mc = " +  user.getViewCastsMc());
        }else if (paramName.equals("view_casts_hls") && paramValue != null && !paramValue.isEmpty()){
            user.setViewCastsHls(Integer.parseInt(QmsUTFCoder.decodeUTF(paramValue)));
            LogWriter.qms.debug("view_casts_hls = " +  user.getViewCastsHls());
        }else if (paramName.equals("edit_casts_mc") && paramValue != null && !paramValue.isEmpty()){
            user.setEditCastsMc(Integer.parseInt(QmsUTFCoder.decodeUTF(paramValue)));
            LogWriter.qms.debug("edit_casts_mc = " + user.getEditCastsMc());
        }else if (paramName.equals("edit_casts_hls") && paramValue != null && !paramValue.isEmpty()){
            user.setEditCastsHls(Integer.parseInt(QmsUTFCoder.decodeUTF(paramValue)));
            LogWriter.qms.debug("edit_casts_hls = " + user.getEditCastsHls());
        }else if (paramName.equals("view_casts_http") && paramValue != null && !paramValue.isEmpty()){
            user.setViewCastsHttp(Integer.parseInt(QmsUTFCoder.decodeUTF(paramValue)));
            LogWriter.qms.debug("view_casts_http = " + user.getViewCastsHttp());
        }else if (paramName.equals("view_casts_rtp") && paramValue != null && !paramValue.isEmpty()){
            user.setViewCastsRtp(Integer.parseInt(QmsUTFCoder.decodeUTF(paramValue)));
            LogWriter.qms.debug("view_casts_rtp = " + user.getViewCastsRtp());
        }else if (paramName.equals("edit_casts_http") && paramValue != null && !paramValue.isEmpty()){
            user.setEditCastsHttp(Integer.parseInt(QmsUTFCoder.decodeUTF(paramValue)));
            LogWriter.qms.debug("edit_casts_http = " + user.getEditCastsHttp());
        }else if (paramName.equals("edit_casts_rtp") && paramValue != null && !paramValue.isEmpty()){
            user.setEditCastsRtp(Integer.parseInt(QmsUTFCoder.decodeUTF(paramValue)));
            LogWriter.qms.debug("edit_casts_rtp = " + user.getEditCastsRtp());
        }else if (paramName.equals("view_groups") && paramValue != null && !paramValue.isEmpty()){
            user.setViewGroups(Integer.parseInt(QmsUTFCoder.decodeUTF(paramValue)));
            LogWriter.qms.debug("view_groups = " + user.getViewGroups());
        }else if (paramName.equals("edit_groups") && paramValue != null && !paramValue.isEmpty()){
            user.setEditGroups(Integer.parseInt(QmsUTFCoder.decodeUTF(paramValue)));
            LogWriter.qms.debug("edit_groups = " + user.getEditGroups());
        }else if (paramName.equals("edit_counters") && paramValue != null && !paramValue.isEmpty()){
            user.setEditCounters(Integer.parseInt(QmsUTFCoder.decodeUTF(paramValue)));
            LogWriter.qms.debug("edit_counters = " + user.getEditCounters());
        }else if (paramName.equals("id") && paramValue != null && !paramValue.isEmpty() && !paramValue.equals("_empty")){
            // "_empty" counts as no id and leaves userId unchanged.
            userId = Long.parseLong(QmsUTFCoder.decodeUTF(paramValue));
            LogWriter.qms.debug("id = " + userId);
        }else if (paramName.equals("view_applications") && paramValue != null && !paramValue.isEmpty()){
            user.setViewApplications(Integer.parseInt(QmsUTFCoder.decodeUTF(paramValue)));
            LogWriter.qms.debug("view_applications = " +  user.getViewApplications());
        }else if (paramName.equals("edit_applications") && paramValue != null && !paramValue.isEmpty()){
            user.setEditApplications(Integer.parseInt(QmsUTFCoder.decodeUTF(paramValue)));
            LogWriter.qms.debug("edit_applications = " +  user.getEditApplications());
        }else if (paramName.equals("maxTime") && paramValue != null && !paramValue.isEmpty()){
            // The decoded value must match a TimeType constant name exactly; unlike "sord" and
            // "oper" it is not upper-cased.
            maxTimeInMemory = TimeType.valueOf(QmsUTFCoder.decodeUTF(paramValue));
            LogWriter.qms.debug("maxTime = " +  maxTimeInMemory.toString());
        }else if (paramName.equals("sord") && paramValue != null && !paramValue.isEmpty()){
            // Upper-cased first, so "asc" becomes ASC.
            orderType = OrderType.valueOf(QmsUTFCoder.decodeUTF(paramValue).toUpperCase());
            LogWriter.qms.debug("sord = " + orderType.toString());
        }else if (paramName.equals("oper") && paramValue != null && !paramValue.isEmpty()){
            // Upper-cased first, so "del" becomes DEL.
            editType = EditType.valueOf(QmsUTFCoder.decodeUTF(paramValue).toUpperCase());
            LogWriter.qms.debug(paramName + " = " + editType.toString());
        }else if (paramName.equals("restore_error") && paramValue != null && !paramValue.isEmpty()){
            // parseBoolean yields true only for "true" in any case; any other text gives false.
            restore_error = Boolean.parseBoolean(QmsUTFCoder.decodeUTF(paramValue));
            LogWriter.qms.debug(paramName + " = " + restore_error);
        }else if (paramName.equals("dump") && paramValue != null && !paramValue.isEmpty()){
            //Оставляем только имя файла, чтобы не выйти за пределы каталога дампов
            dumpName = new File(QmsUTFCoder.decodeUTF(paramValue)).getName();
            LogWriter.qms.debug(paramName + " = " + dumpName);
        }
    }

    /**
     * Вывод фрагмента шаблона в зависимости от прав пользователя
     * Параметры:
     * tmpl_name   - имя шаблона
     * tmpl        - считанная строка из файла шаблона
     * out         - поток для вывода данных
     */
    @Override
    protected void TemplateProcess(String tmpl_name, String tmpl, PrintWriter out) {
        // Prints each named fragment only when the user's rights allow it; fragments not matched
        // are dropped. For counters, the option whose value starts with the current retention gets
        // "selected" put in front, so "value='X" becomes "selected value='X"; this also overwrites
        // maxTimeInMemory.
        if (tmpl_name.equals("counters") && userInfo.isEditCounters()) {
            maxTimeInMemory = TimeType.getByMaxInterval(Par.MEMORY_SAVE_TIME);
            String replacingStr = "value='" + maxTimeInMemory.toString();
            tmpl = tmpl.replace(replacingStr,"selected " + replacingStr);
            out.println(tmpl);
        }else if (tmpl_name.compareTo("user_view") == 0 && !userInfo.isEditUsers() && userInfo.isViewUsers()) {//Если мы можем только смотреть
            out.println(tmpl);
        }else if (tmpl_name.compareTo("user_edit") == 0 && userInfo.isEditUsers()) {//Если мы можем редактировать
            out.println(tmpl);
        }else if (tmpl_name.compareTo("db_working") == 0 && userInfo.isWorkDumps()) {//Если мы можем работать с дампами
            out.println(tmpl);
        }else if (tmpl_name.compareTo("user") == 0 && userInfo.isViewUsers()) {//Если пользователь может смотреть других пользователей
            out.println(tmpl);
        }else if (tmpl_name.compareTo("error_message") == 0 && userInfo.isWorkDumps() && restore_error){//Если есть возможность работать с дампами и произошла ошибка
            out.println("<br><pre style=\"color: red\">Ошибка при восстановлении дампа!!!</pre>");
        }
    }
}
