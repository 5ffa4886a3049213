/*
 * Computes link-growth aggregates for three rolling windows of 1, 7 and 31 days that all end at
 * the current minute, stores them in one batch, and then prunes old rows for each period.
 * ApplicationLinkStorage produces the aggregates and ApplicationGrowStorage keeps them, and this
 * job opens no connection of its own. All three result lists are merged into the first returned
 * list, so a single insertBatchItems call writes the DAY, WEEK and MONTH entries together.
 */
package org.cyberix.qms.service.cronjobs;

import java.util.ArrayList;
import java.util.Date;

import org.cyberix.qms.db.engine.application.ApplicationGrowStorage;
import org.cyberix.qms.db.engine.application.ApplicationLinkStorage;
import org.cyberix.qms.db.logic.application.ApplicationGrowInfo;
import org.cyberix.qms.logger.LogWriter;
import org.cyberix.qms.service.ServerCyberixException;
import org.cyberix.qms.tools.CalendarTools;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

public class DBApplicationGrowthJob implements Job {

    @Override
    public void execute(JobExecutionContext jobExecutionContext) throws JobExecutionException {
        LogWriter.l.debug("Start DBApplicationGrowthJob");

        // Every bound here, both the end and each cutoff, goes through getMinuteFrom, so all the
        // start and end dates are treated the same way.
        Date currentDate = CalendarTools.getMinuteFrom(CalendarTools.getCurrentDate());

        Date dayAgo = CalendarTools.getMinuteFrom(CalendarTools.getDateSeveralDaysAgo(1));
        // Cleanup cutoffs are twice each window: DAY at 2 days, WEEK at 14 days, MONTH (31 days,
        // as ApplicationGrowStorage reads it) at 62 days.
        Date twoDaysAgo = CalendarTools.getMinuteFrom(CalendarTools.getDateSeveralDaysAgo(2));
        Date weekAgo = CalendarTools.getMinuteFrom(CalendarTools.getDateSeveralDaysAgo(7));
        Date twoWeeksAgo = CalendarTools.getMinuteFrom(CalendarTools.getDateSeveralDaysAgo(14));
        Date monthAgo = CalendarTools.getMinuteFrom(CalendarTools.getDateSeveralDaysAgo(31));
        Date twoMonthAgo = CalendarTools.getMinuteFrom(CalendarTools.getDateSeveralDaysAgo(62));

        try {
            ArrayList<ApplicationGrowInfo> growInfoList = ApplicationLinkStorage.getInstance().aggregateLinksByDate(
                    dayAgo, currentDate, ApplicationGrowInfo.Period.DAY);
            // addAll grows the list returned by the DAY call; the three calls differ only in start
            // date and Period tag.
            growInfoList.addAll(ApplicationLinkStorage.getInstance().aggregateLinksByDate(weekAgo, currentDate,
                    ApplicationGrowInfo.Period.WEEK));
            growInfoList.addAll(ApplicationLinkStorage.getInstance().aggregateLinksByDate(monthAgo, currentDate,
                    ApplicationGrowInfo.Period.MONTH));

            // Inserts come before cleanup; a ServerCyberixException here skips all three deletes.
            ApplicationGrowStorage.getInstance().insertBatchItems(growInfoList);

            //clean
            ApplicationGrowStorage.getInstance().deleteItem(
                    new ApplicationGrowInfo(-1L, 0L, ApplicationGrowInfo.Period.DAY, twoDaysAgo, null));
            // Each delete passes an ApplicationGrowInfo that carries one Period and its cutoff
            // date, with the same fixed first, second and last arguments in every call.
            ApplicationGrowStorage.getInstance().deleteItem(
                    new ApplicationGrowInfo(-1L, 0L, ApplicationGrowInfo.Period.WEEK, twoWeeksAgo, null));
            ApplicationGrowStorage.getInstance().deleteItem(
                    new ApplicationGrowInfo(-1L, 0L, ApplicationGrowInfo.Period.MONTH, twoMonthAgo, null));
        } catch (ServerCyberixException e) {
            // Only ServerCyberixException is caught; any other exception reaches Quartz.
            LogWriter.db.error(e, e.getMessage());
        }
        // This line is logged even after the catch block ran, so a Finish line alone does not show
        // that the insert succeeded.
        LogWriter.l.debug("Finish DBApplicationGrowthJob");
    }
}
