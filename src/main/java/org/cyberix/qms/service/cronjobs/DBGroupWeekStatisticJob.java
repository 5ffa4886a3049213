/*
 * Quartz job that aggregates group statistics from the last eight days up to now into the week
 * statistic, then deletes week statistic older than 366 days, all on one pooled connection.
 * Exceptions are logged and not rethrown.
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

public class DBGroupWeekStatisticJob implements Job {
    /**
     * Считаем недельную статистику трафика для групп из кеша
     */
    public void execute(JobExecutionContext jobExecutionContext) throws JobExecutionException {
        // Returns before a connection is taken, so the finally block is never reached.
        if (Par.GROUPS.isEmpty()) {
            LogWriter.l.debug("Par.GROUPS is EMPTY\t");
            return;
        }
        Date currentTime = CalendarTools.getCurrentDate();
        Date last8Days = CalendarTools.getDateSeveralDaysAgo(8);
        Date previosTime = CalendarTools.getDateSeveralDaysAgo(366);
        Connection connection = null;
        try {
            // Only the range end goes through getMinuteFrom; both cut-offs keep their unadjusted
            // time.
            currentTime = CalendarTools.getMinuteFrom(currentTime);
            connection = ConnectionsDB.getInstance().getConnectionCnt();
            // A null aggregate skips the insert, but the cleanup below still runs.
            List<GroupStatistic> statistics = GroupStatisticStorage.getInstance().aggregate4DaysStatistic(connection, last8Days, currentTime);
            if (statistics != null)
                GroupStatisticStorage.getInstance().addWeekStatistic(connection, statistics);

            //cleaning week statistic older than previosTime:

            ResponseErrorCode errorCode = GroupStatisticStorage.getInstance().cleanWeekStatistic(connection, previosTime);
            if (!errorCode.equals(ResponseErrorCode.NONE))
                LogWriter.db.error("Failed to add GroupStatistic: " + errorCode.toString());

        } catch (ServerCyberixException e) {
            // Storage errors go to the db log, and any other exception goes to the general log.
            LogWriter.db.error(e.getMessage(), e);
        } catch (Exception ex) {
            LogWriter.l.error(ex.getMessage(), ex);
        } finally {
            // Also runs when getConnectionCnt threw, with connection still null.
            ConnectionsDB.getInstance().returnConnectionCnt(connection);
        }
    }


}
