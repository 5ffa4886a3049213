/*
 * Dumps a fixed set of tables from the database behind connection key 1 with mysqldump, then
 * prunes old dump files so that only the newest availableDays remain. execute reads the URL, user
 * and password for that key from QmsService's maps and splits the URL into host and database name.
 * It then calls createDump and logs the status, and calls deleteOldDumps. Both helpers share the
 * name "cnt", the prefix and the day format, so the names one writes are the names the other
 * parses. Changing only one side stops old dumps from being found.
 */
package org.cyberix.qms.service.cronjobs;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.cyberix.qms.logger.LogWriter;
import org.cyberix.qms.service.Par;
import org.cyberix.qms.service.QmsService;
import org.cyberix.qms.tools.CalendarTools;
import org.cyberix.qms.tools.Convert;
import org.cyberix.qms.tools.TimeTools;
import org.quartz.Job;
import org.quartz.JobDataMap;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

/**
 * Creates a database dump and removes old dumps.
 *
 */
public class DBDumpJob implements Job {
    private String dump = "dump.sql.";
    /**
     * This format both names a dump and parses the day back out of existing names, so there is one
     * name per calendar day and a second run that day reuses it.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy");

    @Override
    public void execute(JobExecutionContext executionContext)
            throws JobExecutionException {
        LogWriter.l.debug("<---------Start DBDumpJob----------->");
        JobDataMap data = executionContext.getJobDetail().getJobDataMap();
        Map<Long, String> host = QmsService.getHost();
        Map<Long, String> user = QmsService.getUser();
        Map<Long, String> pass = QmsService.getPassword();
        long cnt = 1;
        int availableDays = data.getInt("availableDays");
        LogWriter.l.debug("availableDays = ", availableDays);
        // All three maps must hold key 1; otherwise the job logs an error and neither dumps nor
        // prunes.
        if (!(host.containsKey(cnt) && user.containsKey(cnt) && pass
                .containsKey(cnt))) {
            LogWriter.l.error("No such connect with database. "
                    + "DBDump ending with error");
        } else {
            String shost = host.get(cnt).replace("jdbc:mysql://", "");
            String dbName;
            int slashIndex = shost.lastIndexOf("/");
            if (shost.contains("?")) {
                int queryIndex = shost.lastIndexOf("?");
                dbName = shost.substring(slashIndex + 1, queryIndex);
            } else {
                dbName = shost.substring(slashIndex + 1);
            }
            LogWriter.l.debug("dbName: ", dbName);

            shost = shost.substring(0, slashIndex);
            LogWriter.l.debug("host: ", shost);
            String usr = user.get(cnt);
            LogWriter.l.debug("user: ", usr);
            String psw = pass.get(cnt);
            // Only status 0 counts as success, and pruning runs even after a failed dump.
            switch (createDump(shost, usr, psw, dbName, "cnt")) {
            case 0:
                LogWriter.l.debug("Backup created successfully");
                break;
            default:
                LogWriter.l.error("Could not create backup");
                break;
            }
            deleteOldDumps("cnt", availableDays);
        }
        LogWriter.l.debug("<---------End DBDumpJob----------->");
    }

    /**
     * Returns 0 on success, 1 if the dump directory cannot be created or written, otherwise the
     * exit status of mysqldump.
     */
    private int createDump(String host, String user, String pass, String dbName, String conName) {
        String path = Par.DUMP_DIRECTORY;
        File fl = new File(path);
        if (!fl.exists()) {
            if (!fl.mkdirs()) {
                return 1;
            }
        }
        // concatObj joins -r and the path with no separator, so mysqldump gets a single token such
        // as -r<dir>/cntdump.sql.<day>. Only the listed tables of dbName are dumped.
        if (fl.canWrite()) {
            // The password goes in mysqldump's environment, not in its arguments, where other
            // local users could read it. -r writes the output to the dump file path.
            ProcessBuilder cmds = new ProcessBuilder("mysqldump", "-h", host, "-u", user, dbName,
                    "casts", "devices", "groups", "products", "filters", "users", "black_list", "counters",
                    "applications", "applicationlinks", "applicationgrowth",
                    Convert.concatObj("-r", path, "/", conName, dump, dateFormat.format(CalendarTools.getCurrentDate())));
            cmds.environment().put("MYSQL_PWD", pass);
            return QmsService.executeRuntime(cmds);
        }
        LogWriter.db.error("Can`t write to directory: " + path);
        return 1;
    }

    private void deleteOldDumps(String conName, int availableDays) {
        LogWriter.l.debug("Start deleting old backups");
        String path = Par.DUMP_DIRECTORY;
        File fl = new File(path);
        // A value below 1 returns before any file is touched, so at least one dump always
        // survives.
        if (availableDays < 1) {
            LogWriter.l.error("Incorrect days number: " + availableDays);
            return;
        }
        if (fl.exists() && fl.isDirectory() && fl.canWrite()) {
            File[] files = fl.listFiles();
            if (files == null) {
                LogWriter.l.debug("No files in dump directory: ", path);
                return;
            }
            LogWriter.l.debug("In directory ", path, ", files: ", Arrays.toString(files));
            final Map<Date, String> map = new HashMap<Date, String>();
            String fileName;
            String begin = Convert.concatObj(conName, dump);
            for (File file : files) {
                fileName = file.getName();
                // A name with the prefix whose rest does not parse as a day is logged and skipped.
                // For a day seen twice, the first file kept in the map is the only one this method
                // can delete.
                if (fileName.startsWith(begin)) {
                    try {
                        String dateSuffix = fileName.replace(begin, "");
                        Date date = TimeTools.parseDate(dateSuffix, dateFormat);
                        if (map.containsKey(date)) {
                            LogWriter.l.error("Dumps directory contains two "
                                    + "dumps for one day");
                        } else {
                            map.put(date, fileName);
                        }
                    } catch (Exception ex) {
                        LogWriter.l.error(ex, "Error in dump filename: "
                                + fileName);
                    }
                }
            }
            if (map.isEmpty()) {
                LogWriter.l.debug("No dumps in directory");
                return;
            }
            LogWriter.l.debug("Dump files: ", map.toString());

            Set<Date> keySet = map.keySet();
            List<Date> dateList = new ArrayList<Date>(keySet);
            // Sorting the days ascending puts the oldest first, and the loop deletes from the
            // front until availableDays remain. Example: seven dumps with availableDays 5 delete
            // the two oldest. The count is of dumps, not of calendar age.
            Collections.sort(dateList);
            while (dateList.size() > availableDays) {
                fileName = map.get(dateList.get(0));
                for (File file : files) {
                    if (file.getName().equals(fileName)) {
                        if (file.delete()) {
                            LogWriter.l.debug("File", fileName, " was deleted success");
                        } else {
                            LogWriter.l.error("Failed to delete file "
                                    + fileName);
                        }
                    }
                }
                // The day is dropped even when the delete fails, so the loop always ends.
                dateList.remove(0);
            }
        } else {
            LogWriter.db.error("Directory is not exist or can`t write to "
                    + "directory: " + path);
        }
    }
}
