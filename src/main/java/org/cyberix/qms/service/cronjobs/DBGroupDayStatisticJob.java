/*
 * Runs only when Par.GROUPS is non-empty. It fixes the window start 24 hours back and the
 * retention cutoff from the clock, then takes one pooled connection that finally returns.
 * aggregate4HoursStatistic reads the window ending at the current minute. A null result skips the
 * insert, but old day rows are cleaned either way, and a failed clean is only logged. Errors are
 * logged rather than thrown to Quartz.
 */
package org.cyberix.qms.service.cronjobs;

import java.sql.Connection;
import java.util.Date;
import java.util.List;

import org.cyberix.qms.db.engine.ConnectionsDB;
import org.cyberix.qms.db.engine.GroupStatisticStorage;
import org.cyberix.qms.db.logic.GroupStatistic;
import org.cyberix.qms.logger.LogWriter;
import org.cyberix.qms.responce.ResponseErrorCode;
import org.cyberix.qms.service.Par;
import org.cyberix.qms.service.ServerCyberixException;
import org.cyberix.qms.tools.CalendarTools;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

/**
 * Combines 4-hour rows (the peak of each count) from the last 24 hours into day rows and keeps day
 * rows for 30 days. The 4-day job reads these over its last four days.
 */
public class DBGroupDayStatisticJob implements Job
{
    @Override
    public void execute(JobExecutionContext executionContext)
            throws JobExecutionException {
        // Returning here also skips the cleanup, so day rows stop ageing out while no groups are
        // configured.
        if (Par.GROUPS.isEmpty()) {
            LogWriter.l.debug("Par.GROUPS is EMPTY\t");
            return;
        }
        Date minute = CalendarTools.getCurrentDate();
        Date last24Hours = CalendarTools.getDateSeveralHoursAgo(24);
        // Thirty days must stay longer than the four days the 4-day job reads, or that job would
        // aggregate a partial set.
        Date previosTime = CalendarTools.getDateSeveralDaysAgo(30);
        Connection conn = null;

        try {
            minute = CalendarTools.getMinuteFrom(minute);
            conn = ConnectionsDB.getInstance().getConnectionCnt();
            List<GroupStatistic> statistic = GroupStatisticStorage.getInstance().
                                     aggregate4HoursStatistic(conn, last24Hours, minute);
            // A null list skips the insert; an empty list still reaches addDayStatistic.
            if(statistic != null) {
                GroupStatisticStorage.getInstance().
                addDayStatistic(conn, statistic);
            }
            ResponseErrorCode errorClean = GroupStatisticStorage.getInstance().
                    cleanDayStatistic(conn, previosTime);
            if (!errorClean.equals(ResponseErrorCode.NONE)) {
                   LogWriter.db.error("Failed to add GroupStatistic: " 
                                                + errorClean.toString());
            }
        } catch (ServerCyberixException ex) {
            LogWriter.db.error(ex.getMessage(), ex);
        } catch (Exception ex) {
            LogWriter.l.error(ex.getMessage(), ex);
        } finally {
            ConnectionsDB.getInstance().returnConnectionCnt(conn);
        }   
    }
    }
