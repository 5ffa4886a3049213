package org.cyberix.qms.db.logic;

import java.io.Serializable;

import org.cyberix.qms.db.common.IDObject;
import org.cyberix.qms.tools.Convert;

/**
 * Every permission is an int that no constructor sets, so all start at 0. id also starts at 0
 * here, not -1 as in the other classes. No range is enforced on any flag: whatever int a setter
 * receives is stored.
 */
public class User implements IDObject,Serializable{

    private long id;
    private String username;
    private String password;

    private int viewUsers;
    private int editUsers;
    private int workDumps;

    private int viewGroups;
    private int editGroups;

    private int viewDevices;

    /**
     * Each cast kind (Mc, Hls, Http, Rtp) has its own independent view and edit pair. Setting one
     * flag of a pair never changes the other.
     */
    private int viewCastsMc;
    private int editCastsMc;
    private int viewCastsHls;
    private int editCastsHls;
    private int viewCastsHttp;
    private int editCastsHttp;
    private int viewCastsRtp;
    private int editCastsRtp;

    /**
     * editCounters has no matching view flag in this class.
     */
    private int editCounters;

    /**
     * Applications have a view and edit pair of their own, separate from the cast pairs.
     */
    private int viewApplications;
    private int editApplications;

    /**
     * Leaves both username and password null.
     */
    public User() {
        this(null,null);
    }

    public User(String username) {
        this(username, null);
    }

    /**
     * Only username and password come from arguments. password is kept as the given string, and
     * nothing in this class transforms or compares it.
     */
    public User(String username, String password) {
        this.username = username;
        this.password = password;
    }

    @Override
    public void setId(long id) {
        this.id = id;
    }

    /** Запрет/разрешение на редактирование трансляций HLS
     * Устанавливает editCastsHls */
    public void setEditCastsHls(int editCastsHls) {
        this.editCastsHls = editCastsHls;
    }

    /** Запрет/разрешение на редактирование трансляций MC
     * Устанавливает editCastsMc */
    public void setEditCastsMc(int editCastsMc) {
        this.editCastsMc = editCastsMc;
    }

    /** Запрет/разрешение на редактирование групп устройств
     * Устанавливает editGroups */
    public void setEditGroups(int editGroups) {
        this.editGroups = editGroups;
    }

    /** Запрет/разрешение на редактирование пользователей
     * Устанавливает editUsers */
    public void setEditUsers(int editUsers) {
        this.editUsers = editUsers;
    }

    /** Пароль (в системе)
     * Устанавливает password */
    public void setPassword(String password) {
        this.password = password;
    }

    /** Логин
     * Устанавливает username */
    public void setUsername(String username) {
        this.username = username;
    }

    /** Запрет/разрешение на просмотр трансляций
     * Устанавливает viewCastsHls */
    public void setViewCastsHls(int viewCastsHls) {
        this.viewCastsHls = viewCastsHls;
    }

    /** Запрет/разрешение на просмотр трансляций
     * Устанавливает viewCastsMc */
    public void setViewCastsMc(int viewCastsMc) {
        this.viewCastsMc = viewCastsMc;
    }

    /** Запрет/разрешение на просмотр устройств
     * Устанавливает viewDevices */
    public void setViewDevices(int viewDevices) {
        this.viewDevices = viewDevices;
    }

    /** Запрет/разрешение на просмотр групп устройств
     * Устанавливает viewGroups */
    public void setViewGroups(int viewGroups) {
        this.viewGroups = viewGroups;
    }

    /** Запрет/разрешение на просмотр пользователей
     * Устанавливает viewUsers */
    public void setViewUsers(int viewUsers) {
        this.viewUsers = viewUsers;
    }

    /** Запрет/разрешение на снятие дамп-файлов
     * Устанавливает workDumps */
    public void setWorkDumps(int workDumps) {
        this.workDumps = workDumps;
    }

    public void setEditCastsHttp(int editCastsHttp) {
        this.editCastsHttp = editCastsHttp;
    }

    public void setEditCastsRtp(int editCastsRtp) {
        this.editCastsRtp = editCastsRtp;
    }

    public void setViewCastsHttp(int viewCastsHttp) {
        this.viewCastsHttp = viewCastsHttp;
    }

    public void setViewCastsRtp(int viewCastsRtp) {
        this.viewCastsRtp = viewCastsRtp;
    }

    public long getId() {
        return id;
    }

    /** Запрет/разрешение на редактирование трансляций HLS
     * Возвращает editCastsHls */
    public int getEditCastsHls() {
        return editCastsHls;
    }

    /** Запрет/разрешение на редактирование трансляций MC
     * Возвращает editCastsMc */
    public int getEditCastsMc() {
        return editCastsMc;
    }

    /** Запрет/разрешение на редактирование групп устройств
     * Возвращает editGroups */
    public int getEditGroups() {
        return editGroups;
    }

    /** Запрет/разрешение на редактирование пользователей
     * Возвращает editUsers */
    public int getEditUsers() {
        return editUsers;
    }

    /** Запрет/разрешение на просмотр трансляций
     * Возвращает viewCastsHls */
    public int getViewCastsHls() {
        return viewCastsHls;
    }

    /** Запрет/разрешение на просмотр трансляций
     * Возвращает viewCastsMc */
    public int getViewCastsMc() {
        return viewCastsMc;
    }

    /** Запрет/разрешение на просмотр устройств
     * Возвращает viewDevices */
    public int getViewDevices() {
        return viewDevices;
    }

    /** Запрет/разрешение на просмотр групп устройств
     * Возвращает viewGroups */
    public int getViewGroups() {
        return viewGroups;
    }

    /** Запрет/разрешение на просмотр пользователей
     * Возвращает viewUsers */
    public int getViewUsers() {
        return viewUsers;
    }

    /** Запрет/разрешение на снятие дамп-файлов
     * Возвращает workDumps */
    public int getWorkDumps() {
        return workDumps;
    }

    /** Возвращает password */
    public String getPassword() {
        return password;
    }

    /** Возвращает username */
    public String getUsername() {
        return username;
    }

    public void setEditCounters(int editCounters) {
        this.editCounters = editCounters;
    }

    public int getEditCounters() {
        return editCounters;
    }

    public int getEditCastsHttp() {
        return editCastsHttp;
    }

    public int getEditCastsRtp() {
        return editCastsRtp;
    }

    public int getViewCastsHttp() {
        return viewCastsHttp;
    }

    public int getViewCastsRtp() {
        return viewCastsRtp;
    }

    public void setEditApplications(int editApplications) {
        this.editApplications = editApplications;
    }

    public void setViewApplications(int viewApplications) {
        this.viewApplications = viewApplications;
    }

    public int getEditApplications() {
        return editApplications;
    }

    public int getViewApplications() {
        return viewApplications;
    }

    /**
     * Only id and username are included. password and all permission flags stay out of this text,
     * so it can be printed without exposing them.
     */
    @Override
    public String toString() {
        return Convert.concatObj(
                "[ id = ", id,
                ", username = ", username,
                "]");
    }
    
}
