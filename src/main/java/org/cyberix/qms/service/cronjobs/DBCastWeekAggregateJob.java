/*
 * Builds a cast popularity summary for the eight days up to the current minute, drops rows for
 * black-listed casts, and stores the rest together with that minute. It then deletes rows older
 * than twelve months. One pooled connection serves the whole run and is handed back in the finally
 * block. If the black list cannot be read, the summary is stored unfiltered. If the summary is
 * null, the insert is skipped, but the cleanup runs in both cases. Only IllegalArgumentException
 * and ServerCyberixException are caught and logged; any other exception leaves execute.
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

/**
 * Job for aggregation of weekly cast popularity statistic, skipping black-listed casts.
 *
 */
public class DBCastWeekAggregateJob implements Job
{
    @Override
    public void execute(JobExecutionContext executionContext)
        throws JobExecutionException
    {
        Connection conn = null;
        Date minute = CalendarTools.getCurrentDate();
        try {
            // The minute is reduced here so that one value ends the read window and goes with the
            // stored rows.
            minute = CalendarTools.getMinuteFrom(minute);

            conn = ConnectionsDB.getInstance().getConnectionCnt();
            ArrayList<CastPopularity> statistic =
                                      CastPopularityStorage.getInstance()
                                      .aggregate4DaysStatistic(conn,
                                              CalendarTools.getDateSeveralDaysAgo(8),
                                              minute);
            if (statistic != null) {
                ArrayList<Cast> blackCasts = new ArrayList<Cast>();
                // getBlackCast reports failure through its return code, not an exception, so the
                // check below decides whether filtering happens at all.
                ResponseErrorCode getBlackCastsError =
                            CastStorage.getInstance().getBlackCast(conn, blackCasts);
                if (getBlackCastsError.equals(ResponseErrorCode.NONE)) {
                    Iterator<CastPopularity> iterCastPopularity = statistic.iterator();
                    while (iterCastPopularity.hasNext()) {
                        CastPopularity castPopularity = iterCastPopularity.next();
                        Iterator<Cast> iterCast = blackCasts.iterator();
                        while (iterCast.hasNext()) {
                            Cast cast = iterCast.next();
                            // A match removes both the row and the black-list entry, so each entry
                            // filters out at most one row. Once the list is empty, the outer loop
                            // stops because nothing more can match. Example: black list {7, 9}
                            // against rows for casts 3, 7, 9, 12 removes rows 7 and 9 and stops
                            // after the third row.
                            if (castPopularity.getCastId() == cast.getId()) {
                                iterCastPopularity.remove();
                                iterCast.remove();
                                break;
                            }
                        }
                        if (blackCasts.isEmpty()) {
                            break;
                        }
                    }
                }
                CastPopularityStorage.getInstance().
                                      addWeekStatistic(conn, statistic, minute);
            }
            // The cleanup runs whether or not anything was added.
            ResponseErrorCode errorClean = CastPopularityStorage.getInstance().
                        cleanWeekStatistic(conn,
                                CalendarTools.getDateSeveralMonthsAgo(12));
            if (!errorClean.equals(ResponseErrorCode.NONE)) {
                LogWriter.db.error("Failed to clean cast_popularity table, " +
                                                   errorClean.toString());
            }
        } 
        catch (IllegalArgumentException ex) {
            LogWriter.db.error(ex.getMessage(), ex);
        }
        catch (ServerCyberixException ex) {
            LogWriter.db.error(ex.getMessage(), ex);
        } 
        finally {
            ConnectionsDB.getInstance().returnConnectionCnt(conn);
        }
    }

}
