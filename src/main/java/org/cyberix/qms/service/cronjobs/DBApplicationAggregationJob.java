/*
 * Rolls application rating data up one level per run, and the "key" string in the Quartz job data
 * map chooses the level. Each branch aggregates rows from a window that ends at the current
 * minute, stores the result in the next coarser rating set, and then deletes that set's rows older
 * than a cutoff. The keys pair window and cutoff as 6 hours and 7 days, 1 day and 31 days, and 15
 * days and 366 days. One pooled connection is borrowed for the whole run and handed back in the
 * finally block.
 */
package org.cyberix.qms.service.cronjobs;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Date;

import org.cyberix.qms.db.engine.ConnectionsDB;
import org.cyberix.qms.db.engine.application.ApplicationRatingStorage;
import org.cyberix.qms.db.logic.application.ApplicationRatingInfo;
import org.cyberix.qms.logger.LogWriter;
import org.cyberix.qms.responce.ResponseErrorCode;
import org.cyberix.qms.tools.CalendarTools;
import org.quartz.Job;
import org.quartz.JobDataMap;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

public class DBApplicationAggregationJob implements Job {
    @Override
    public void execute(JobExecutionContext jobExecutionContext) throws JobExecutionException {
        Connection conn = null;
        ArrayList<ApplicationRatingInfo> infoList = null;
        Date date = CalendarTools.getCurrentDate();
        JobDataMap dataMap = jobExecutionContext.getJobDetail().getJobDataMap();

        // A key other than the three handled below runs no branch, so the job only borrows and
        // returns a connection.
        String jobKey = dataMap.getString("key");

        LogWriter.db.debug("Start job: ", jobExecutionContext.getJobDetail().getKey());

        try {
            // Only this end date goes through getMinuteFrom; each window's start comes straight
            // from CalendarTools when its branch runs.
            date = CalendarTools.getMinuteFrom(date);
            conn = ConnectionsDB.getInstance().getConnectionCnt();

            if (jobKey.equals("6hoursjob")) {

                infoList = ApplicationRatingStorage.getInstance().aggregateHourRating(conn,
                        CalendarTools.getDateSeveralHoursAgo(6), date);
                // A null list skips the insert but not the cleanup that follows, so old rows are
                // still pruned on a run that aggregated nothing.
                if (infoList != null) {
                    ApplicationRatingStorage.getInstance().add6HoursRating(conn, infoList);
                }

                ResponseErrorCode errorCode = ApplicationRatingStorage.getInstance()
                        .clean6HoursStatistic(conn, CalendarTools.getDateSeveralDaysAgo(7));
                // A non-NONE code is only logged; the job keeps going and ends normally.
                if (!errorCode.equals(ResponseErrorCode.NONE)) {
                    LogWriter.db.error("Failed to clean 6 hour rating table, " + errorCode.toString());
                }
            } else if (jobKey.equals("dayjob")) {

                infoList = ApplicationRatingStorage.getInstance().aggregate6HoursStatistic(conn,
                        CalendarTools.getDateSeveralDaysAgo(1), date);
                if (infoList != null) {
                    ApplicationRatingStorage.getInstance().addDayRating(conn, infoList);
                }

                ResponseErrorCode errorCode = ApplicationRatingStorage.getInstance()
                        .cleanDayStatistic(conn, CalendarTools.getDateSeveralDaysAgo(31));
                if (!errorCode.equals(ResponseErrorCode.NONE)) {
                    LogWriter.db.error("Failed to clean day rating table, " + errorCode.toString());
                }
            } else if (jobKey.equals("halfmonthjob")) {

                infoList = ApplicationRatingStorage.getInstance().aggregateDayStatistic(conn,
                        CalendarTools.getDateSeveralDaysAgo(15), date);
                if (infoList != null) {
                    ApplicationRatingStorage.getInstance().addHalfMonthRating(conn, infoList);
                }

                ResponseErrorCode errorCode = ApplicationRatingStorage.getInstance()
                        .clean15DaysStatistic(conn, CalendarTools.getDateSeveralDaysAgo(366));
                if (!errorCode.equals(ResponseErrorCode.NONE)) {
                    LogWriter.db.error("Failed to clean 15 days rating table, " + errorCode.toString());
                }
            }
        } catch (Exception ex) {
            // Any exception from the try block is caught and logged here, so none of them reaches
            // Quartz as a job failure.
            LogWriter.db.error(ex.getMessage(), ex);
        } finally {
            ConnectionsDB.getInstance().returnConnectionCnt(conn);
            LogWriter.db.debug("Finish job: ", jobExecutionContext.getJobDetail().getKey());
        }
    }
}
