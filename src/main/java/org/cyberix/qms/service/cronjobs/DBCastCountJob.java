/*
 * Stores the in-memory cast popularity figures for the current minute through add10MinStatistic
 * after removing blacklisted casts, and then deletes rows older than eight hours with
 * cleanCastStatistic. Storage exceptions go to the db logger and every other exception to the
 * general logger, and the borrowed connection is returned in finally.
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
import org.cyberix.qms.service.MemoryDataSelector;
import org.cyberix.qms.service.ServerCyberixException;
import org.cyberix.qms.tools.CalendarTools;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

public class DBCastCountJob implements Job {

    @Override
    public void execute(JobExecutionContext jobExecutionContext) throws JobExecutionException {
        Connection conn = null;
        Date date = CalendarTools.getCurrentDate();

        try {
            date = CalendarTools.getMinuteFrom(date);
            conn = ConnectionsDB.getInstance().getConnectionCnt();
            // The list is filtered in place, so add10MinStatistic receives this same list minus
            // the blacklisted entries.
            ArrayList<CastPopularity> castPopularities = MemoryDataSelector.getCastPopularity(date);
            ArrayList<Cast> blackCasts = new ArrayList<Cast>();
            ResponseErrorCode errorCode = CastStorage.getInstance().getBlackCast(conn, blackCasts);
            // If the blacklist read fails, the list is stored unfiltered, and errorCode is later
            // overwritten by the cleanup result.
            if(errorCode.equals(ResponseErrorCode.NONE)) {
                for (Iterator<CastPopularity> iterator = castPopularities.iterator(); iterator.hasNext();) {
                    CastPopularity castPopularity = iterator.next();
                    // Example: entries for casts 1, 6 and 8 with blacklist 6. Entry 6 is removed
                    // along with black cast 6, the blacklist is then empty, and entries 1 and 8
                    // are stored.
                    for (Iterator<Cast> iterator_cast = blackCasts.iterator(); iterator_cast.hasNext();) {
                        Cast blackCast = iterator_cast.next();
                        if (castPopularity.getCastId() == blackCast.getId()) {
                            iterator.remove();
                            iterator_cast.remove();
                            break;
                        }
                    }
                    // When every black cast has been used up, the rest of the list cannot match,
                    // so the scan stops.
                    if(blackCasts.isEmpty())
                        break;
                }
            }
            CastPopularityStorage.getInstance().add10MinStatistic(conn, castPopularities, date);
            // The cutoff is eight hours before the time getDateSeveralHoursAgo reads, not before
            // the normalized date above.
            errorCode = CastPopularityStorage.getInstance().cleanCastStatistic(conn,
                    CalendarTools.getDateSeveralHoursAgo(8));
            if (!errorCode.equals(ResponseErrorCode.NONE)) {
                LogWriter.db.error("Failed to clean cast_popularity table, " + errorCode.toString());
            }
        } catch (ServerCyberixException e) {
            LogWriter.db.error("Error", e);
        } catch (Exception ex) {
            LogWriter.l.error("Error", ex);
        } finally {
            ConnectionsDB.getInstance().returnConnectionCnt(conn);
        }
    }
}
