/*
 * Builds the page header HTML from a template file into one buffer held by a single shared
 * instance, then returns a per-request copy with the login or logout link, error message and
 * welcome text filled in. buildHeader must run before getHeader; until it does, getHeader logs an
 * error and returns an empty string. Version, user name and build date are substituted only inside
 * buildHeader, so their setters must be called first, while the error message is read again on
 * every getHeader call. Every setter changes state seen by all callers of getInstance.
 */
package org.cyberix.qms.servlet;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;

import org.cyberix.qms.logger.LogWriter;
import org.cyberix.qms.service.Par;

/**
 * Формирование хидера
 *
 */
public class QmsHeader {
    private String version = null; //версия проекта
    private String buildDate = null; //дата сбрки
    private String name; //имя пользователя
    private String errorMessage; //ошибочное сообщение
    /**
     * Template text after build-time substitution; it stays null until buildHeader runs, which is
     * how getHeader tells that the header was never built.
     */
    private StringBuffer header;
    /**
     * Created eagerly when the class loads, and the private constructor keeps it the only
     * instance.
     */
    private static QmsHeader ourInstance = new QmsHeader();

    public static QmsHeader getInstance() {
        return ourInstance;
    }

    public void setBuildDate(String buildDate) {
        this.buildDate = buildDate;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public void setName(String name) {
        this.name = name;
    }

    private QmsHeader() {
        this.errorMessage = null;
        this.name = null;
        header = null;
    }

    /**
     * Rereads the template on every call and replaces the previous buffer; lines are joined with
     * no separator because readLine drops line terminators.
     */
    public void buildHeader() {
        try {
            header = new StringBuffer();
            // The directory and file name are joined by plain concatenation, so Par.htmlPath has
            // to end with a path separator.
            FileReader fr = new FileReader(Par.htmlPath + "newHeader.html");
            BufferedReader br = new BufferedReader(fr);
            String s = br.readLine();
            while (s != null) {
                // Substitution happens only on a line containing all three placeholders while all
                // three values are non-null; a line holding just %version keeps the placeholder
                // text as it is.
                if (s.contains("%version") && version != null) {
                    if (s.contains("%name") && this.name != null) {
                        if (s.contains("%build_date") && buildDate != null) {
                            s = s.replace("%version", version);
                            s = s.replace("%name", name);
                            s = s.replace("%build_date", buildDate);
                        }
                    }
                }
                header.append(s);
                s = br.readLine();
            }
            br.close();
            fr.close();
        } catch (FileNotFoundException e) {
            // By this point the buffer already exists but is empty, so a later getHeader reports
            // the "incorrect index" error rather than "not initialized".
            LogWriter.qms.error("Ошибка, не найден файл шаблона header.html", e);
        } catch (IOException e) {
            LogWriter.qms.error("Ошибка при чтении файла шаблона header.html", e);
        }
    }

    public String getHeader(String welcomeMessage, boolean isLogin) {
        if (header == null) {
            LogWriter.qms.error("Header is not initialized");
            return "";
        }


        // Works on a string copy so the cached buffer keeps %error_message and the other
        // placeholders for the next request.
        String h = header.toString();
        // All four placeholders must appear somewhere in the header; otherwise nothing is
        // substituted and an empty string is returned.
        if (h.contains("%error_message") && h.contains("%log_href") && h.contains("%log_variable") && h.contains("%welcome_message")) {
            // A logged-in user gets the logout link, and the stored error message is shown only in
            // this case; the logged-out branch always clears the error placeholder.
            if (isLogin && this.errorMessage != null) {
                h = h.replace("%error_message", errorMessage);
                String href = "./logout?logout=true";
                h = h.replace("%log_href", href);
                String hrefMessage = "Выйти";
                h = h.replace("%log_variable", hrefMessage);
            } else if (isLogin) {
                h = h.replace("%error_message", "");
                String href = "./logout?logout=true";
                h = h.replace("%log_href", href);
                String hrefMessage = "Выйти";
                h = h.replace("%log_variable", hrefMessage);
            } else {
                h = h.replace("%error_message", "");
                String href = "./login";
                h = h.replace("%log_href", href);
                String hrefMessage = "Войти";
                h = h.replace("%log_variable", hrefMessage);
            }
            // A null welcome message leaves the literal %welcome_message in the returned HTML.
            if (welcomeMessage != null) {
                h = h.replace("%welcome_message", welcomeMessage);
            }
            return h;
        } else {
            LogWriter.qms.error("Error in header! incorrect index!");
            return "";
        }
    }

    /**
     * Page title strings shared by the servlets.
     */
    public static final String UNKNOWN_PAGE = "Неизвестная страница";
    public static final String AUTHORIZATION = "Авторизация";
    public static final String ADMIN_PAGE = "Страница администратора";
    public static final String GROUP_PAGE = "Группы устройств";
    public static final String GROUP_STAT = "Статистика групп";
    public static final String EDIT_COUNTER = "Настройка счетчиков";
    public static final String DEVICE_STAT = "Статистика устройств";
    public static final String CAST_MC = "Статистика каналов MC";
    public static final String CAST_HLS = "Статистика каналов HLS";
    public static final String CAST_HTTP = "Статистика каналов HTTP";
    public static final String CAST_RTP = "Статистика каналов RTP";
    public static final String BLACK_MC = "Статистика каналов MC: Исключения";
    public static final String BLACK_HLS = "Статистика каналов HLS: Исключения";
    public static final String BLACK_HTTP = "Статистика каналов HTTP: Исключения";
    public static final String BLACK_RTP = "Статистика каналов RTP: Исключения";
    public static final String GRAPH = "Графическое предствление";
    public final static String DEVICE = "Статистика устройства";
    public final static String MEMORY_DEVICE = "Оперативная статистика устройства";
    public final static String MEMORY_DATA = "Оперативные данные";
    public final static String ALARM_DEVICES = "Аварийные устройства";
    public final static String TABLE = "Табличное представление";
    public static final String APPLICATION = "Статистика приложений";
}
