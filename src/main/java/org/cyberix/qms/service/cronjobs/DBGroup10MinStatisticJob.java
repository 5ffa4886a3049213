/*
 * Records, for each group in the device count map, how many devices were active and in alarm since
 * the previous run, plus the group's total. These are stored as rows stamped with the current
 * minute, and rows older than eight hours are then deleted. The active and alarm sets live on
 * in-memory Group objects and are emptied as they are read, so each run counts only what happened
 * since the one before. The totals come from the database through one pooled connection that the
 * finally block returns. The hour job aggregates these rows over its last hour.
 */
package org.cyberix.qms.service.cronjobs;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.cyberix.qms.db.engine.ConnectionsDB;
import org.cyberix.qms.db.engine.DeviceStorage;
import org.cyberix.qms.db.engine.GroupStatisticStorage;
import org.cyberix.qms.db.logic.Group;
import org.cyberix.qms.db.logic.GroupStatistic;
import org.cyberix.qms.logger.LogWriter;
import org.cyberix.qms.responce.ResponseErrorCode;
import org.cyberix.qms.service.MemoryDataSelector;
import org.cyberix.qms.service.Par;
import org.cyberix.qms.service.ServerCyberixException;
import org.cyberix.qms.tools.CalendarTools;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

public class DBGroup10MinStatisticJob implements Job
{
    @Override
    public void execute(JobExecutionContext executionContext)
            throws JobExecutionException {
        // With no groups, the run returns before taking a connection, so old rows are not cleaned
        // either.
        if (Par.GROUPS.isEmpty()) {
            LogWriter.l.debug("Par.GROUPS is EMPTY\t");
            return;
        }
        Date minute = CalendarTools.getCurrentDate();
        // The eight-hour cutoff must stay longer than the one hour the hour job reads.
        Date before8hours = CalendarTools.getDateSeveralHoursAgo(8);
        Connection conn = null;

        try {
            minute = CalendarTools.getMinuteFrom(minute);
            conn = ConnectionsDB.getInstance().getConnectionCnt();
            HashMap<Long, Long> countDevicesByGroups = DeviceStorage.
                                getInstance().getCountDevicesByGroups(conn);
            GroupStatistic statistic;
            ArrayList<GroupStatistic> statistics =
                                        new ArrayList<GroupStatistic>();
            for (Map.Entry<Long, Long> count : countDevicesByGroups.entrySet()) {
                // A failure for one group is logged, and that group gets no row while the others
                // continue.
                try {
                    Group group = MemoryDataSelector.getGroup(count.getKey());
                    // Reading each size and resetting it under the group's lock keeps them
                    // together for any code that also locks the group, so a device added in
                    // between is not lost.
                    synchronized(group) {
                        statistic = new GroupStatistic(group.getId(), minute);
                        statistic.setActiveCount(group.getActiveDevices().size());
                        group.resetActiveDevices();
                        statistic.setAlarmCount(group.getAlarmDevices().size());
                        group.resetAlarmDevices();
                        statistic.setAllCount(count.getValue());
                    }
                    statistics.add(statistic);
                } catch (Exception ex) {
                    LogWriter.l.error(ex.getMessage(), ex);
                }
            }
            // Nothing is written when no group produced a row, but the cleanup below still runs.
            if (!statistics.isEmpty()) {
                GroupStatisticStorage.getInstance().
                add10MinsStatistic(conn, statistics);
            }
            ResponseErrorCode errorCleaner = GroupStatisticStorage.getInstance().
                  clean10MinsStatistic(conn, before8hours);
            if (!errorCleaner.equals(ResponseErrorCode.NONE)) {
                    LogWriter.db.error("Failed to add GroupStatistic: " 
                                      + errorCleaner.toString());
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
