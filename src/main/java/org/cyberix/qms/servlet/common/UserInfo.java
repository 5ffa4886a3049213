/*
 * Tracks one web-interface session's login state, the logged-in User and the last error text.
 * LogIn and LogOut set the flag, the user and the error together. Each permission check reads one
 * integer field of the stored User and treats exactly 1 as granted.
 */
package org.cyberix.qms.servlet.common;

import org.cyberix.qms.db.logic.User;

/*
 * Хранит пользователя, который выполняет работу с веб-интерфесом
 * содержит методы по проверке значений view и edit полномочий.
 */

public class UserInfo {

    private User user;
    private boolean LogInFlag = false;
    /**
     * Null until LogIn, LogOut or SetError first runs, so GetError can return null on a fresh
     * object.
     */
    private String TextError;

    /**
     * The user argument is stored without a null check, so LogIn(null) still marks the session as
     * logged in.
     */
    public void LogIn(User user) {
        LogInFlag = true;
        this.user = user;
        TextError = "";
    }

    public void SetError(String TheText) {
        TextError = TheText;
    }

    public String GetError() {
        return TextError;
    }

    public boolean isLogIn() {
        return LogInFlag;
    }

    /**
     * Sets user to null, after which the permission checks below throw NullPointerException. Only
     * toString guards that case.
     */
    public void LogOut() {
        LogInFlag = false;
        user = null;
        TextError = "";
    }

    public User getUser() {
        return user;
    }

    /**
     * Requires that LogIn was called with a non-null User. Only the value 1 grants a right; 0, 2
     * or -1 all read as denied.
     */
    public boolean isViewUsers() {
        return user.getViewUsers() == 1;
    }

    public boolean isViewDevices() {
        return user.getViewDevices() == 1;
    }

    public boolean isViewCastsMC() {
        return user.getViewCastsMc() == 1;
    }

    public boolean isViewCastsHLS() {
        return user.getViewCastsHls() == 1;
    }

    public boolean isViewGroups() {
        return user.getViewGroups() == 1;
    }

    public boolean isEditGroups() {
        return user.getEditGroups() == 1;
    }

    public boolean isEditCastsMC() {
        return user.getEditCastsMc() == 1;
    }

    public boolean isEditCastsHLS() {
        return user.getEditCastsHls() == 1;
    }

    public boolean isEditCastsHttp() {
        return user.getEditCastsHttp() == 1;
    }

    public boolean isEditCastsRtp() {
        return user.getEditCastsRtp() == 1;
    }

    public boolean isViewCastsHttp() {
        return user.getViewCastsHttp() == 1;
    }

    public boolean isViewCastsRtp() {
        return user.getViewCastsRtp() == 1;
    }

    public boolean isEditUsers() {
        return user.getEditUsers() == 1;
    }

    public boolean isWorkDumps() {
        return user.getWorkDumps() == 1;
    }

    public boolean isEditCounters() {
        return user.getEditCounters() == 1;
    }

    public boolean isViewApplications() {
        return user.getViewApplications() == 1;
    }

    public boolean isEditApplications() {
        return user.getEditApplications() == 1;
    }

    @Override
    public String toString() {
        // Checked first so a logged-out session can be printed without calling the permission
        // methods, which would dereference null.
        if (user == null) {
            return "[\n No user\n]";
        }

        StringBuilder builder = new StringBuilder("\n");

        builder.append("[\n");
        builder.append("\t Login: ").append(user.getUsername()).append("\n");
        // Lists the granted rights in a fixed order, separated by spaces. For a user with no
        // rights, nothing follows the label.
        builder.append("\t Lows: ");
            if (isViewUsers()) builder.append("viewUsers ");
            if (isEditUsers()) builder.append("editUsers ");
            if (isWorkDumps()) builder.append("workDumps ");
            if (isViewDevices()) builder.append("viewDevices ");
            if (isViewCastsMC()) builder.append("viewCastMC ");
            if (isEditCastsMC()) builder.append("editCastMC ");
            if (isViewCastsHLS()) builder.append("viewCastHLS ");
            if (isEditCastsHLS()) builder.append("viewEditHLS ");
            if (isViewCastsRtp()) builder.append("viewCastRtp ");
            if (isEditCastsRtp()) builder.append("viewEditRtp ");
            if (isViewCastsHttp()) builder.append("viewCastHTTP ");
            if (isEditCastsHttp()) builder.append("viewEditHTTP ");
            if (isViewGroups()) builder.append("viewGroups ");
            if (isEditGroups()) builder.append("editGroups ");
            if (isEditCounters()) builder.append("editCounters ");
            if (isViewApplications()) builder.append("viewApplications ");
            if (isEditApplications()) builder.append("editApplications ");
        builder.append("\n");
        builder.append("]\n");

        return builder.toString();
    }
}
