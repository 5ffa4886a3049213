/*
 * Builds one Quartz scheduler from a configuration file, registers a fixed set of recurring
 * database, statistics and memory jobs on it, and starts it. Every job and trigger is named in the
 * group "qms", and each private helper ties one JobDetail to one Trigger through a shared JobKey
 * before handing both to scheduleJob. The scheduler field is the state that init and close share:
 * init returns early while it is set, and a successful close clears it so that a later init builds
 * a fresh scheduler. Callers reach the class through the eagerly created instance returned by
 * getInstance.
 */
package org.cyberix.qms.service;

import org.cyberix.qms.logger.LogWriter;
import org.cyberix.qms.service.cronjobs.DBApplicationAggregationJob;
import org.cyberix.qms.service.cronjobs.DBApplicationGrowthJob;
import org.cyberix.qms.service.cronjobs.DBApplicationRatingJob;
import org.cyberix.qms.service.cronjobs.DBCast4DaysAggregateJob;
import org.cyberix.qms.service.cronjobs.DBCast4HoursAggregateJob;
import org.cyberix.qms.service.cronjobs.DBCastCountJob;
import org.cyberix.qms.service.cronjobs.DBCastDayAggregateJob;
import org.cyberix.qms.service.cronjobs.DBCastHourAggregateJob;
import org.cyberix.qms.service.cronjobs.DBCastWeekAggregateJob;
import org.cyberix.qms.service.cronjobs.DBCleanerJob;
import org.cyberix.qms.service.cronjobs.DBDumpJob;
import org.cyberix.qms.service.cronjobs.DBGroup10MinStatisticJob;
import org.cyberix.qms.service.cronjobs.DBGroup4DaysStatisticJob;
import org.cyberix.qms.service.cronjobs.DBGroup4HoursStatisticJob;
import org.cyberix.qms.service.cronjobs.DBGroupDayStatisticJob;
import org.cyberix.qms.service.cronjobs.DBGroupHourStatisticJob;
import org.cyberix.qms.service.cronjobs.DBGroupWeekStatisticJob;
import org.cyberix.qms.service.cronjobs.MemoryRecountJob;
import org.quartz.CronScheduleBuilder;
import org.quartz.JobDetail;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.SimpleScheduleBuilder;
import org.quartz.Trigger;
import org.quartz.impl.StdSchedulerFactory;

import static org.quartz.JobBuilder.newJob;
import static org.quartz.TriggerBuilder.newTrigger;

/**
 * Holds the single scheduler and the helpers that fill it; the implicit public constructor still
 * allows other instances, each with its own scheduler field.
 */
public class QmsCronWorker {
    /**
     * Null until init reaches factory.getScheduler, and reset to null only by a close whose
     * shutdown succeeds; a non-null value is what makes init skip all work.
     */
    private Scheduler scheduler;

    /**
     * Created during class initialization, so getInstance never returns null and needs no locking
     * of its own.
     */
    private static QmsCronWorker ourInstance = new QmsCronWorker();

    public static QmsCronWorker getInstance() {
        return ourInstance;
    }

    /**
     * Registers every job before calling start, so no trigger can fire while the set is still
     * incomplete. Any SchedulerException from the helpers skips the remaining registrations and
     * start, and is rethrown as ServerCyberixException.
     */
    public void init() throws ServerCyberixException {
        if (scheduler != null) {
            LogWriter.l.debug("Scheduler already initialized");
            return;
        }
        // The factory reads its properties from the path built below, which is the plain
        // concatenation of the two Par constants with no separator inserted between them.
        StdSchedulerFactory factory = new StdSchedulerFactory();
        try {
            // read config
            factory.initialize(Par.MODULE_HOME + Par.QUARTZ_CONFIG_FILENAME);
            // The field is assigned before any job is scheduled, so if a later helper throws, the
            // field stays set. Repeated init calls then return at the guard above without
            // scheduling or starting anything, until close clears the field.
            scheduler = factory.getScheduler();
            //delete old data from global tables
            scheduleDBCleanJob(scheduler);
            //create dump of data from global tables to the files
            scheduleDumpJob(scheduler);
            //create info about current count active channels by service
            scheduleCastCountJob(scheduler);
            //create aggregate statistic by hour
            scheduleAggregateCastHourStatisticJob(scheduler);
            //create aggregate statistic by 4 hours
            scheduleAggregateCast4HoursStatisticJob(scheduler);
            //create aggregate statistic by day
            scheduleAggregateCastDayStatisticJob(scheduler);
            //create aggregate statistic by 4 days
            scheduleAggregateCast4DaysStatisticJob(scheduler);
            //create aggregate statistic by week
            scheduleAggregateCastWeekStatisticJob(scheduler);
            //clean obsolete objects from Memory
            scheduleCleanMemoryJob(scheduler);
            //clean casts switches
            scheduleCastSwitchesCleanJob(scheduler);

            // The six group statistic jobs are independent triggers; their order here only decides
            // registration order, not run order, which comes from the cron times in each helper.
            scheduleGroup10MinStatisticJob(scheduler);
            scheduleGroupHourStatisticJob(scheduler);
            scheduleGroup4HoursStatisticJob(scheduler);
            scheduleGroupDayStatisticJob(scheduler);
            scheduleGroup4DaysStatisticJob(scheduler);
            scheduleGroupWeekStatisticJob(scheduler);

            // schedule a memory recount every 10 seconds
            scheduleMemoryRecountJob(scheduler);

            // Fires daily at midnight, the same instant as the ten-minute, seven-minute and
            // nine-minute triggers registered earlier.
            scheduleDBApplicationGrowthJob(scheduler);

            scheduleApplicationRatingJob(scheduler);

            // The three aggregation jobs share one job class and differ only in the "key" value
            // and cron expression; this one fires at 00:13, 06:13, 12:13 and 18:13.
            scheduleApplicationAggregationJob(scheduler, "6hoursjob", "0 13 0/6 * * ?");
            // Fires at 00:15 each day, the same time as the group day statistic trigger.
            scheduleApplicationAggregationJob(scheduler, "dayjob", "0 15 0 * * ?");
            // The day field 1/15 matches days 1, 16 and 31, so this fires at 00:27 two times in
            // shorter months and three times in 31-day months.
            scheduleApplicationAggregationJob(scheduler, "halfmonthjob", "0 27 0 1/15 * ?");
            scheduler.start();



        } catch (SchedulerException e) {
            // The original exception is logged here with its stack trace, because the rethrown
            // exception carries only the message.
            LogWriter.l.error("Error in creating scheduler", e);
            throw new ServerCyberixException(CyberixException.ERROR, "Error in creating scheduler");
        }
    }

    /**
     * The cleaner receives availableDays as 7 in its JobDataMap; the job class reads it from there
     * at execution time.
     */
    private void scheduleDBCleanJob(Scheduler scheduler) throws SchedulerException {
        // fire every day at 3:00 am
        JobKey jobKey = new JobKey("DBCleanerJob", "qms");
        JobDetail job = newJob(DBCleanerJob.class)
                .withIdentity(jobKey)
                .usingJobData("availableDays", 7)
                .build();
        Trigger trigger = newTrigger()
                .withIdentity("DBCleanerTrigger", "qms")
                .withSchedule(CronScheduleBuilder.dailyAtHourAndMinute(3, 0))
                .forJob(jobKey)
                .build();

        scheduler.scheduleJob(job, trigger);
    }

    /**
     * Takes no job data; the trigger alone decides when the growth job runs.
     */
    private void scheduleDBApplicationGrowthJob(Scheduler scheduler) throws SchedulerException {
        JobKey jobKey = new JobKey("DBApplicationGrowthJob", "qms");
        JobDetail job = newJob(DBApplicationGrowthJob.class)
                .withIdentity(jobKey)
                .build();

        // The literal 00 is an octal zero in Java, so this fires daily at 00:00.
        Trigger trigger = newTrigger()
                .withIdentity("DBApplicationGrowthTrigger", "qms")
                .withSchedule(CronScheduleBuilder.dailyAtHourAndMinute(0, 00))
                .forJob(jobKey)
                .build();

        scheduler.scheduleJob(job, trigger);
    }

    /**
     * Unlike the other helpers this one is public and catches its own SchedulerException, logging
     * it, so a failure here does not abort init and the remaining jobs are still registered and
     * started.
     */
    public void scheduleMemoryRecountJob(Scheduler scheduler) {
        JobKey memoryRecountKey = new JobKey("MemoryRecountJob", "qms");
        JobDetail memoryRecountJob = newJob(MemoryRecountJob.class).withIdentity(memoryRecountKey).build();
        // A simple trigger that repeats every 10 seconds with no end count, unlike the cron
        // triggers, so its timing is not tied to clock minutes.
        Trigger memoryRecountTrigger = newTrigger()
                .withIdentity("MemoryRecountTrigger", "qms")
                .withSchedule(SimpleScheduleBuilder.repeatSecondlyForever(10))
                .forJob(memoryRecountKey)
                .build();
        try {
            scheduler.scheduleJob(memoryRecountJob, memoryRecountTrigger);
        } catch (SchedulerException e) {
            LogWriter.l.error(e, "Failed to schedule Memory recount Job");
        }
    }

    /**
     * Receives the same availableDays value of 7 as the cleaner, and runs ten minutes after it at
     * 03:10.
     */
    private void scheduleDumpJob(Scheduler scheduler) throws SchedulerException {
        //    every day at 3:10 am
        JobKey dumpKey = new JobKey("DBDumpJob", "qms");
        JobDetail dumpJob = newJob(DBDumpJob.class)
                .withIdentity(dumpKey)
                .usingJobData("availableDays", 7)
                .build();
        Trigger dumpTrigger = newTrigger()
                .withIdentity("DBDumpTrigger", "qms")
                .withSchedule(CronScheduleBuilder.dailyAtHourAndMinute(3, 10))
                .forJob(dumpKey)
                .build();

        scheduler.scheduleJob(dumpJob, dumpTrigger);
    }

    /**
     * The cron fields fire at seconds 0 of minutes 0, 10, 20, 30, 40 and 50 of every hour, the
     * same instants as the group ten-minute trigger.
     */
    private void scheduleCastCountJob(Scheduler scheduler) throws SchedulerException {
        JobKey castPopularityKey = new JobKey("DBCastCountJob", "qms");
        JobDetail castPopularityJob = newJob(DBCastCountJob.class)
                .withIdentity(castPopularityKey)
                .build();
        Trigger castPopularityTrigger = newTrigger()
                .withIdentity("DBCastCountTrigger", "qms")
                //fire every 10 min
                .withSchedule(CronScheduleBuilder.cronSchedule("0 0/10 * * * ?"))
                .forJob(castPopularityKey)
                .build();

        scheduler.scheduleJob(castPopularityJob, castPopularityTrigger);
    }

    /**
     * The hour range 0-23 covers every hour, so this fires at minute 1 of each hour, 24 times a
     * day.
     */
    private void scheduleApplicationRatingJob(Scheduler scheduler) throws SchedulerException {
        JobKey jobKey = new JobKey("DBApplicationRatingJob", "qms");
        JobDetail job = newJob(DBApplicationRatingJob.class)
                .withIdentity(jobKey)
                .build();
        Trigger trigger = newTrigger()
                .withIdentity("DBApplicationRatingTrigger", "qms")
                //fire every hour at the 1st minute
                .withSchedule(CronScheduleBuilder.cronSchedule("0 1 0-23 * * ?"))
                .forJob(jobKey)
                .build();

        scheduler.scheduleJob(job, trigger);
    }

    /**
     * Job name and trigger name are both suffixed with keyJob, so each call needs a distinct
     * keyJob; scheduling a second job under an existing key makes Quartz throw
     * ObjectAlreadyExistsException, which init turns into ServerCyberixException.
     */
    private void scheduleApplicationAggregationJob(Scheduler scheduler, String keyJob, String cronExpression) throws SchedulerException {
        JobKey jobKey = new JobKey("DBApplicationAggregationJob_" + keyJob, "qms");
        JobDetail job = newJob(DBApplicationAggregationJob.class)
                .withIdentity(jobKey)
                .usingJobData("key", keyJob)
                .build();

        // The cron expression is parsed here, so a malformed expression fails during init rather
        // than when the job would run.
        Trigger trigger = newTrigger()
                .withIdentity("DBApplicationAggregationTrigger_" + keyJob, "qms")
                .withSchedule(CronScheduleBuilder.cronSchedule(cronExpression))
                .forJob(jobKey)
                .build();

        scheduler.scheduleJob(job, trigger);
    }

    /**
     * Fires at minute 2 of every hour, one minute after the application rating trigger.
     */
    private void scheduleAggregateCastHourStatisticJob(Scheduler scheduler) throws SchedulerException {
        JobKey castHourAggregateKey = new JobKey("DBCastHourAggregateJob", "qms");
        JobDetail castHourAggregateJob = newJob(DBCastHourAggregateJob.class)
                .withIdentity(castHourAggregateKey)
                .build();
        Trigger castHourAggregateTrigger = newTrigger()
                .withIdentity("DBCastHourAggregateTrigger", "qms")
                //fire every hour at the 2 minute
                .withSchedule(CronScheduleBuilder.cronSchedule("0 2 0-23 * * ?"))
                .forJob(castHourAggregateKey)
                .build();

        scheduler.scheduleJob(castHourAggregateJob, castHourAggregateTrigger);
    }

    /**
     * The hour field 0/4 matches hours 0, 4, 8, 12, 16 and 20, so this runs six times a day at
     * 00:04, 04:04 and so on up to 20:04.
     */
    private void scheduleAggregateCast4HoursStatisticJob(Scheduler scheduler) throws SchedulerException {
        JobKey cast4HoursAggregateKey = new JobKey("DBCast4HoursAggregateJob", "qms");
        JobDetail cast4HoursAggregateJob = newJob(DBCast4HoursAggregateJob.class)
                .withIdentity(cast4HoursAggregateKey)
                .build();
        Trigger cast4HoursAggregateTrigger = newTrigger()
                .withIdentity("DBCast4HoursAggregateTrigger", "qms")
                //fire every 4 hours at the 4 minute
                .withSchedule(CronScheduleBuilder.cronSchedule("0 4 0/4 * * ?"))
                .forJob(cast4HoursAggregateKey)
                .build();

        scheduler.scheduleJob(cast4HoursAggregateJob, cast4HoursAggregateTrigger);
    }

    /**
     * Fires once a day at 00:06.
     */
    private void scheduleAggregateCastDayStatisticJob(Scheduler scheduler) throws SchedulerException {
        JobKey castDayAggregateKey = new JobKey("DBCastDayAggregateJob", "qms");
        JobDetail castDayAggregateJob = newJob(DBCastDayAggregateJob.class)
                .withIdentity(castDayAggregateKey)
                .build();
        Trigger castDayAggregateTrigger = newTrigger()
                .withIdentity("DBCastDayAggregateTrigger", "qms")
                //fire every day at the 6 minute
                .withSchedule(CronScheduleBuilder.cronSchedule("0 6 0 * * ?"))
                .forJob(castDayAggregateKey)
                .build();

        scheduler.scheduleJob(castDayAggregateJob, castDayAggregateTrigger);
    }

    /**
     * The day field 1/4 restarts each month: it matches days 1, 5, 9, 13, 17, 21, 25 and 29, so
     * after day 29 the next run is on day 1, which is one to three days later depending on the
     * month length.
     */
    private void scheduleAggregateCast4DaysStatisticJob(Scheduler scheduler) throws SchedulerException {
        JobKey cast4DaysAggregateKey = new JobKey("DBCast4DaysAggregateJob", "qms");
        JobDetail cast4DaysAggregateJob = newJob(DBCast4DaysAggregateJob.class)
                .withIdentity(cast4DaysAggregateKey)
                .build();
        Trigger cast4DaysAggregateTrigger = newTrigger()
                .withIdentity("DBCast4DaysAggregateTrigger", "qms")
                //fire every 4 days at the 8 minute
                .withSchedule(CronScheduleBuilder.cronSchedule("0 8 0 1/4 * ?"))
                .forJob(cast4DaysAggregateKey)
                .build();

        scheduler.scheduleJob(cast4DaysAggregateJob, cast4DaysAggregateTrigger);
    }

    /**
     * The day field 1/8 matches days 1, 9, 17 and 25 at 00:11, so the gap from day 25 to the next
     * day 1 varies between four and seven days with the month length.
     */
    private void scheduleAggregateCastWeekStatisticJob(Scheduler scheduler) throws SchedulerException {
        JobKey castWeekAggregateKey = new JobKey("DBCastWeekAggregateJob", "qms");
        JobDetail castWeekAggregateJob = newJob(DBCastWeekAggregateJob.class)
                .withIdentity(castWeekAggregateKey)
                .build();
        Trigger castWeekAggregateTrigger = newTrigger()
                .withIdentity("DBCastWeekAggregateTrigger", "qms")
                //fire every 8 days at the 11 minute
                .withSchedule(CronScheduleBuilder.cronSchedule("0 11 0 1/8 * ?"))
                .forJob(castWeekAggregateKey)
                .build();

        scheduler.scheduleJob(castWeekAggregateJob, castWeekAggregateTrigger);
    }

    /**
     * Fires at the same ten-minute marks as the cast count trigger, so both jobs start together.
     */
    private void scheduleGroup10MinStatisticJob(Scheduler scheduler) throws SchedulerException {
        JobKey group10MinStatisticKey = new JobKey("DBGroup10MinStatisticJob", "qms");
        JobDetail group10MinStatisticJob = newJob(DBGroup10MinStatisticJob.class)
                .withIdentity(group10MinStatisticKey)
                .build();
        Trigger group10MinStatisticTrigger = newTrigger()
                .withIdentity("DBGroup10MinStatisticTrigger", "qms")
                //fire every 10 min at the 0 minute
                .withSchedule(CronScheduleBuilder.cronSchedule("0 0/10 * * * ?"))
                .forJob(group10MinStatisticKey)
                .build();

        scheduler.scheduleJob(group10MinStatisticJob, group10MinStatisticTrigger);
    }

    /**
     * Fires at minute 5 of every hour.
     */
    private void scheduleGroupHourStatisticJob(Scheduler scheduler) throws SchedulerException {
        JobKey groupHourStatisticKey = new JobKey("DBGroupHourStatisticJob", "qms");
        JobDetail groupHourStatisticJob= newJob(DBGroupHourStatisticJob.class)
                .withIdentity(groupHourStatisticKey)
                .build();
        Trigger groupHourStatisticTrigger = newTrigger()
                .withIdentity("DBGroupHourStatisticTrigger", "qms")
                //fire every hour at the 5 minute
                .withSchedule(CronScheduleBuilder.cronSchedule("0 5 0-23 * * ?"))
                .forJob(groupHourStatisticKey)
                .build();

        scheduler.scheduleJob(groupHourStatisticJob, groupHourStatisticTrigger);
    }

    /**
     * Fires at 00:10, 04:10, 08:10, 12:10, 16:10 and 20:10.
     */
    private void scheduleGroup4HoursStatisticJob(Scheduler scheduler) throws SchedulerException {
        JobKey group4HoursStatisticKey = new JobKey("DBGroup4HoursStatisticJob", "qms");
        JobDetail group4HoursStatisticJob= newJob(DBGroup4HoursStatisticJob.class)
                .withIdentity(group4HoursStatisticKey)
                .build();
        Trigger group4HoursStatisticTrigger = newTrigger()
                .withIdentity("DBGroup4HoursStatisticTrigger", "qms")
                //fire every 4 hour at the 10 minute
                .withSchedule(CronScheduleBuilder.cronSchedule("0 10 0/4 * * ?"))
                .forJob(group4HoursStatisticKey)
                .build();

        scheduler.scheduleJob(group4HoursStatisticJob, group4HoursStatisticTrigger);
    }

    /**
     * Fires once a day at 00:15, together with the dayjob aggregation trigger.
     */
    private void scheduleGroupDayStatisticJob(Scheduler scheduler) throws SchedulerException {
        JobKey groupDayStatisticKey = new JobKey("DBGroupDayStatisticJob", "qms");
        JobDetail groupDayStatisticJob= newJob(DBGroupDayStatisticJob.class)
                .withIdentity(groupDayStatisticKey)
                .build();
        Trigger groupDayStatisticTrigger = newTrigger()
                .withIdentity("DBGroupDayStatisticTrigger", "qms")
                //fire every day at the 15 minute
                .withSchedule(CronScheduleBuilder.cronSchedule("0 15 0 * * ?"))
                .forJob(groupDayStatisticKey)
                .build();

        scheduler.scheduleJob(groupDayStatisticJob, groupDayStatisticTrigger);
    }

    /**
     * Uses the same 1/4 day pattern as the cast four-day job, days 1, 5, up to 29, twelve minutes
     * later at 00:20.
     */
    private void scheduleGroup4DaysStatisticJob(Scheduler scheduler) throws SchedulerException {
        JobKey group4DaysStatisticKey = new JobKey("DBGroup4DaysStatisticJob", "qms");
        JobDetail group4DaysStatisticJob= newJob(DBGroup4DaysStatisticJob.class)
                .withIdentity(group4DaysStatisticKey)
                .build();
        Trigger group4DaysStatisticTrigger = newTrigger()
                .withIdentity("DBGroup4DaysStatisticTrigger", "qms")
                //fire every 4 days at the 20 minute
                .withSchedule(CronScheduleBuilder.cronSchedule("0 20 0 1/4 * ?"))
                .forJob(group4DaysStatisticKey)
                .build();

        scheduler.scheduleJob(group4DaysStatisticJob, group4DaysStatisticTrigger);
    }

    /**
     * Uses days 1, 9, 17 and 25 like the cast week job, at 00:25.
     */
    private void scheduleGroupWeekStatisticJob(Scheduler scheduler) throws SchedulerException {
        JobKey groupWeekStatisticKey = new JobKey("DBGroupWeekStatisticJob", "qms");
        JobDetail groupWeekStatisticJob= newJob(DBGroupWeekStatisticJob.class)
                .withIdentity(groupWeekStatisticKey)
                .build();
        Trigger groupWeekStatisticTrigger = newTrigger()
                .withIdentity("DBGroupWeekStatisticTrigger", "qms")
                //fire every 8 days at the 25 minute
                .withSchedule(CronScheduleBuilder.cronSchedule("0 25 0 1/8 * ?"))
                .forJob(groupWeekStatisticKey)
                .build();

        scheduler.scheduleJob(groupWeekStatisticJob, groupWeekStatisticTrigger);
    }

    /**
     * Minute pattern 0/7 restarts each hour: it fires at minutes 0, 7, up to 56, then at minute 0
     * of the next hour, four minutes later rather than seven.
     */
    private void scheduleCleanMemoryJob(Scheduler scheduler) throws SchedulerException {
        JobKey cleanMemoryKey = new JobKey("CleanMemoryJob", "qms");
        JobDetail cleanMemoryJob = newJob(CleanMemoryJob.class)
                .withIdentity(cleanMemoryKey)
                .build();
        Trigger cleanMemoryTrigger = newTrigger()
                .withIdentity("CleanMemoryTrigger", "qms")
                //fire every 7 min at the 0 minute
                .withSchedule(CronScheduleBuilder.cronSchedule("0 0/7 * * * ?"))
                .forJob(cleanMemoryKey)
                .build();

        scheduler.scheduleJob(cleanMemoryJob, cleanMemoryTrigger);
    }
    /**
     * Minute pattern 0/9 fires at minutes 0, 9, up to 54, then at minute 0 of the next hour, six
     * minutes later rather than nine.
     */
    private void scheduleCastSwitchesCleanJob(Scheduler scheduler) throws SchedulerException {
        JobKey CastSwitchesCleanKey = new JobKey("CastSwitchesCleanJob", "qms");
        JobDetail castSwitchesCleanJob = newJob(CastSwitchesCleanJob.class)
                .withIdentity(CastSwitchesCleanKey)
                .build();
        Trigger CastSwitchesCleanTrigger = newTrigger()
                .withIdentity("CastSwitchesCleanTrigger", "qms")
                //fire every 9 min at the 0 minute
                .withSchedule(CronScheduleBuilder.cronSchedule("0 0/9 * * * ?"))
                .forJob(CastSwitchesCleanKey)
                .build();

        scheduler.scheduleJob(castSwitchesCleanJob, CastSwitchesCleanTrigger);
    }

    /**
     * Safe to call before init or twice in a row, because a null scheduler returns right after the
     * first log line.
     */
    public void close() {
        LogWriter.l.info("========================== Close QMS cron worker (Run) ==================================");
        if (scheduler == null) {
            LogWriter.l.info("========================== QMS cron worker is null (Finish) ==================================");
            return;

        }
        try {
            // A scheduler that init created but did not start is shut down too. Passing true makes
            // shutdown wait until jobs that are already executing have finished, so close() can
            // block for the length of the longest running job. It is then dropped, so that a
            // later init makes a new one.
            scheduler.shutdown(true);
            scheduler = null;
        } catch (SchedulerException e) {
            LogWriter.l.error(" Error in shutdown scheduler");
        }
        LogWriter.l.info("========================== Close QMS cron worker (Finish) ==================================");
    }

}
