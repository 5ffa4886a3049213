/*
 * Builds daily cast popularity rows from aggregate4HoursStatistic over the last day, removes
 * blacklisted casts, writes the rest with addDayStatistic stamped with the current minute, and
 * then deletes daily rows older than one month. In the blacklist filter, each black cast removes
 * at most one popularity entry, the first with its id, and then drops out of the blacklist.
 * IllegalArgumentException and ServerCyberixException are logged, and any other exception
 * propagates after the finally block returns the connection.
 */
package org.cyberix.qms.service.cronjobs;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

import org.cyberix.qms.db.engine.CastPopularityStorage;
import org.cyberix.qms.db.engine.CastStorage;
import org.cyberix.qms.db.engine.ConnectionsDB;
import org.cyberix.qms.db.logic.Cast;
import org.cyberix.qms.db.logic.CastPopularity;
import org.cyberix.qms.logger.LogWriter;
import org.cyberix.qms.responce.ResponseErrorCode;
import org.cyberix.qms.service.ServerCyberixException;
import org.cyberix.qms.tools.CalendarTools;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

public class DBCastDayAggregateJob implements Job {

    @Override
    public void execute(JobExecutionContext jobExecutionContext) throws JobExecutionException {
        Connection conn = null;
        Date date = CalendarTools.getCurrentDate();

        try {
            date = CalendarTools.getMinuteFrom(date);
            conn = ConnectionsDB.getInstance().getConnectionCnt();
            ArrayList<CastPopularity> statistic = CastPopularityStorage.getInstance().
                    aggregate4HoursStatistic(conn, CalendarTools.getDateSeveralDaysAgo(1), date);
            // A null aggregate skips filtering and the insert, but the cleanup still runs.
            if (statistic != null) {
                ArrayList<Cast> blackCasts = new ArrayList<Cast>();
                ResponseErrorCode errorCode = CastStorage.getInstance().getBlackCast(conn, blackCasts);
                // If the blacklist cannot be loaded, all aggregated entries are written
                // unfiltered.
                if (errorCode.equals(ResponseErrorCode.NONE)) {
                    for (Iterator<CastPopularity> iterator = statistic.iterator(); iterator.hasNext(); ) {
                        CastPopularity castPopularity = iterator.next();
                        // Example: entries for casts 10, 11 and 12 with blacklist 12 and 20. Only
                        // entry 12 matches, so black cast 12 is removed, 20 stays, and entries 10
                        // and 11 are written.
                        for (Iterator<Cast> iterator_cast = blackCasts.iterator(); iterator_cast.hasNext(); ) {
                            Cast blackCast = iterator_cast.next();
                            if (castPopularity.getCastId() == blackCast.getId()) {
                                iterator.remove();
                                iterator_cast.remove();
                                break;
                            }
                        }
                        // Stops the outer scan once no black casts are left, because nothing
                        // further could be removed.
                        if (blackCasts.isEmpty())
                            break;
                    }
                }
                CastPopularityStorage.getInstance().addDayStatistic(conn, statistic, date);
            }

            // The cutoff is one calendar month back, so its length in days follows the calendar.
            ResponseErrorCode errorCode = CastPopularityStorage.getInstance().
                    cleanDayStatistic(conn, CalendarTools.getDateSeveralMonthsAgo(1));
            if (!errorCode.equals(ResponseErrorCode.NONE)) {
                LogWriter.db.error("Failed to clean cast_popularity table, " + errorCode.toString());
            }
        } catch (IllegalArgumentException ex) {
            LogWriter.db.error(ex.getMessage(), ex);
        } catch (ServerCyberixException e) {
            LogWriter.db.error(e.getMessage(), e);
        } finally {
            ConnectionsDB.getInstance().returnConnectionCnt(conn);
        }
    }
}
