/*
 * Turns the per-application counters held in ApplicationCache into hourly rating rows, then trims
 * that hourly set to the last 24 hours. Every cached application gets one row stamped with the
 * same normalized date, and the whole list goes to a single addHourRating call before
 * cleanHourRating removes rows older than lastValid. The borrowed connection is returned in
 * finally whether or not the write succeeded.
 */
package org.cyberix.qms.service.cronjobs;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Date;

import org.cyberix.qms.db.engine.ConnectionsDB;
import org.cyberix.qms.db.engine.application.ApplicationRatingStorage;
import org.cyberix.qms.db.logic.application.Application;
import org.cyberix.qms.db.logic.application.ApplicationRatingInfo;
import org.cyberix.qms.logger.LogWriter;
import org.cyberix.qms.responce.ResponseErrorCode;
import org.cyberix.qms.service.ServerCyberixException;
import org.cyberix.qms.service.memory.ApplicationCache;
import org.cyberix.qms.tools.CalendarTools;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

public class DBApplicationRatingJob implements Job {
    @Override
    public void execute(JobExecutionContext jobExecutionContext) throws JobExecutionException {
        Connection conn = null;
        Date date = CalendarTools.getCurrentDate();
        Date lastValid = CalendarTools.getDateSeveralHoursAgo(24);

        LogWriter.db.debug("Start job: ", jobExecutionContext.getJobDetail().getKey());

        try {
            date = CalendarTools.getMinuteFrom(date);
            lastValid = CalendarTools.getMinuteFrom(lastValid);
            conn = ConnectionsDB.getInstance().getConnectionCnt();
            ArrayList<ApplicationRatingInfo> ratingList = new ArrayList<ApplicationRatingInfo>();

            // Each row stores whatever resetCounter returns, and all of these values are read
            // before any database write starts.
            for (Application application : ApplicationCache.getInstance().getApplications()) {
                ApplicationRatingInfo ratingInfo = new ApplicationRatingInfo(application.getId(), date,
                        application.resetCounter());
                ratingList.add(ratingInfo);
            }

            ApplicationRatingStorage.getInstance().addHourRating(conn, ratingList);

            ResponseErrorCode errorCode = ApplicationRatingStorage.getInstance().cleanHourRating(conn, lastValid);
            // A non-NONE cleanup code is only logged and does not turn the run into an error.
            if (!errorCode.equals(ResponseErrorCode.NONE)) {
                LogWriter.db.error("Failed to clean application_hour_rating table, " + errorCode.toString());
            }
        } catch (ServerCyberixException e) {
            LogWriter.db.error("Error", e);
        } catch (Exception ex) {
            // Storage exceptions go to the db logger and everything else to the general logger;
            // neither kind is rethrown to Quartz.
            LogWriter.l.error("Error", ex);
        } finally {
            ConnectionsDB.getInstance().returnConnectionCnt(conn);
            LogWriter.db.debug("Finish job: ", jobExecutionContext.getJobDetail().getKey());
        }
    }
}
