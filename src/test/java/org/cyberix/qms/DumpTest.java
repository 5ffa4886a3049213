/*
 * Exercises the admin dump features through the QmsServer helper. It covers a fresh download of
 * the configuration tables, the dated file that DBDumpJob writes into Par.DUMP_DIRECTORY,
 * restoring from that file or from an uploaded SQL file, and deleting the file. Each test logs in
 * as admin first. The tests share one database, so they insert and remove their own black_list
 * rows around each restore check.
 */
package org.cyberix.qms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.cyberix.qms.service.Par;
import org.junit.Test;

/** The dumps of the configuration tables: downloaded, made by DBDumpJob, restored and deleted. */
public class DumpTest {

    /** An upload from the admin page: /restore_local_db sends the browser back to it. */
    private static String restore(String fileName, String sql) throws Exception {
        // The upload hands the SQL as UTF-8 bytes under the given file name. The restore reports
        // its outcome only through a 302 redirect, so callers compare the returned Location, whose
        // restore_error is false on success and true on failure.
        QmsServer.Reply reply = QmsServer.upload("/adminPage?restore_error=true", "/restore_local_db", fileName, sql.getBytes("UTF-8"));
        assertEquals(302, reply.code);
        return reply.location;
    }

    @Test
    public void downloadsAFreshDumpOfTheConfigurationTables() throws Exception {
        QmsServer.loginAdmin();
        QmsServer.Reply reply = QmsServer.get("/download_dump");
        assertEquals(200, reply.code);
        assertTrue(reply.text().contains("CREATE TABLE `users`"));
        assertTrue(reply.text().contains("INSERT INTO `users`"));
        // A value table such as value_dbl must stay out of the dump, while users appears both as
        // CREATE TABLE and as INSERT.
        assertFalse(reply.text().contains("CREATE TABLE `value_dbl`"));
    }

    @Test
    public void theDumpJobsDumpIsListedDownloadedRestoredAndDeleted() throws Exception {
        QmsServer.loginAdmin();
        // The job names its file cntdump.sql followed by today's date in the dd.MM.yyyy pattern,
        // so the test can build the name it expects without asking the server.
        String name = "cntdump.sql." + new SimpleDateFormat("dd.MM.yyyy").format(new Date());
        File file = new File(Par.DUMP_DIRECTORY, name);
        // A file already written today would hide whether this firing of the job wrote one, so it
        // is removed before the job runs.
        file.delete();
        QmsServer.fire("DBDumpJob");
        assertTrue(QmsServer.get("/adminPage/dumps").text().contains("{\"filename\":\"" + name + "\",\"id\":\"" + name + "\"}"));
        QmsServer.Reply download = QmsServer.get("/adminPage/download_regular_dump?dump=" + name);
        // The download must equal the file on disk, read as UTF-8 text.
        assertEquals(new String(Files.readAllBytes(file.toPath()), "UTF-8"), download.text());
        assertTrue(download.text().contains("CREATE TABLE `users`"));

        // This row is added after the dump was made, so the restore through oper=edit must remove
        // it, leaving a count of 0.
        QmsServer.update("INSERT INTO black_list (url, type) VALUES ('udp://239.55.9.9:1234', 1)");
        assertEquals("OK", QmsServer.get("/adminPage/dumps/update?oper=edit&dump=" + name).text());
        assertEquals("0", QmsServer.query("SELECT COUNT(*) FROM black_list WHERE url = 'udp://239.55.9.9:1234'"));

        assertEquals("OK", QmsServer.get("/adminPage/dumps/update?oper=del&dump=" + name).text());
        assertFalse(file.exists());
        assertFalse(QmsServer.get("/adminPage/dumps").text().contains(name));
        // Once the file is gone, a second delete and a restore both answer with the server's
        // message text rather than an error status, so the checks compare the strings.
        assertEquals("Такого файла не существует!", QmsServer.get("/adminPage/dumps/update?oper=del&dump=" + name).text());
        assertEquals("Ошибка при восстановлении регулярной копии!", QmsServer.get("/adminPage/dumps/update?oper=edit&dump=" + name).text());
    }

    @Test
    public void dumpRequestsNeedAnOperationAndAName() throws Exception {
        QmsServer.loginAdmin();
        // The request is refused with 400 when the operation is not one the route handles, when
        // dump is absent, or when the download has no file name.
        assertEquals(400, QmsServer.get("/adminPage/dumps/update?oper=add&dump=cntdump.sql.x").code);
        assertEquals(400, QmsServer.get("/adminPage/dumps/update?oper=del").code);
        assertEquals(400, QmsServer.get("/adminPage/download_regular_dump").code);
    }

    @Test
    public void restoresFromAnUploadedSqlFile() throws Exception {
        QmsServer.loginAdmin();
        String admin = QmsServer.base() + "/adminPage?restore_error=";
        QmsServer.update("DELETE FROM black_list WHERE url = 'udp://239.55.9.8:1234'");
        assertEquals(admin + "false", restore("mine.sql", "INSERT INTO black_list (url, type) VALUES ('udp://239.55.9.8:1234', 1);"));
        assertEquals("1", QmsServer.query("SELECT COUNT(*) FROM black_list WHERE url = 'udp://239.55.9.8:1234'"));
        QmsServer.update("DELETE FROM black_list WHERE url = 'udp://239.55.9.8:1234'");
        // SQL that fails and a file not named .sql both send the browser back with
        // restore_error=true. SELECT 1 is valid SQL, so the .txt case fails on its name.
        assertEquals(admin + "true", restore("mine.sql", "NO SQL AT ALL;"));
        assertEquals(admin + "true", restore("mine.txt", "SELECT 1;"));
        assertTrue(QmsServer.get("/adminPage?restore_error=true").text().contains("Ошибка при восстановлении дампа"));
    }

    /**
     * A single 100000-character result makes the restore's output larger than a pipe holds. The
     * 60-second timeout turns a restore that stalls on that output into a failure instead of a
     * hang.
     */
    @Test(timeout = 60000)
    public void restoresAFileWhoseOutputIsMoreThanAPipeHolds() throws Exception {
        QmsServer.loginAdmin();
        assertEquals(QmsServer.base() + "/adminPage?restore_error=false", restore("big.sql", "SELECT REPEAT('x', 100000);"));
    }
}
