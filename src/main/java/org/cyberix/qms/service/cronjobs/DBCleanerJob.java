/*
 * Deletes alarm counters older than a number of days read from the job's data map, using one
 * pooled connection that the finally block returns. The storage call's result code is only logged
 * at debug level.
 */
package org.cyberix.qms.service.cronjobs;

import java.sql.Connection;
import java.util.Date;

import org.cyberix.qms.db.engine.AlarmDeviceStorage;
import org.cyberix.qms.db.engine.ConnectionsDB;
import org.cyberix.qms.logger.LogWriter;
import org.cyberix.qms.responce.ResponseErrorCode;
import org.cyberix.qms.service.ServerCyberixException;
import org.cyberix.qms.tools.CalendarTools;
import org.quartz.Job;
import org.quartz.JobDataMap;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

/**
 * Clear old alarm set.
 *
 */
public class DBCleanerJob implements Job
{
    @Override
    public void execute(JobExecutionContext executionContext)
        throws JobExecutionException
    {
        JobDataMap data = executionContext.getJobDetail().getJobDataMap();
        // This value is read before the try, so an error reading a missing or non-numeric entry is
        // not caught by the handlers below.
        int availableDays = data.getInt("availableDays");
        LogWriter.l.debug("availableDays = " + availableDays);

        Connection conn = null;
        try {
            //TODO Разобраться с тем, какую дату заносить или возможно задавать явно
            Date lastSession = CalendarTools.getDateSeveralDaysAgo(availableDays);
            LogWriter.l.debug("lastSession = " + lastSession);
            conn = ConnectionsDB.getInstance().getConnectionCnt();
            ResponseErrorCode retCode = AlarmDeviceStorage.getInstance()
                    .cleanAlarmCounters(conn, lastSession);
            LogWriter.l.debug("RetCode from cleanAlarmCounters = " + retCode.toString());
        } catch (ServerCyberixException e) {
            LogWriter.l.error("Error in getting connection ", e);
        } catch (Exception ex) {
            // Every other exception inside the try is logged here, so it never reaches Quartz.
            LogWriter.l.error("Error", ex);
        } finally {
            ConnectionsDB.getInstance().returnConnectionCnt(conn);
        }
    }
}
