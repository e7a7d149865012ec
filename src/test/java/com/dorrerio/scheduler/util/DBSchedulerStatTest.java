/*
 * Checks DBSchedulerStat against a live database. Both work tables are truncated before each test,
 * so row counts and index 0 of getTasks("") refer only to rows that test added. Task rows come
 * back as pipe-separated strings whose fields are id, cron, name, date, time, status, disable
 * flag, comment and, in some reads, one extra number. Tests either compare whole rows or split on
 * the pipe. The report helper builds the JSON definition shape that insertNVReport and the update
 * methods take, and the definitions are read back through getNVReport, getReportTaskInfo and
 * getUsedTemplates.
 */
package com.dorrerio.scheduler.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.junit.Before;
import org.junit.Test;

public class DBSchedulerStatTest {
    /**
     * A quoted, comma-separated list of report type names. getTasksSelectsByMode appends true or
     * false to it, and that picks report tasks by the flag written after a comma in the task name,
     * as in "Excel Report,true".
     */
    private static final String REPORTS = "'Excel Report','Word Report','Html Report','Alert DigestEXCEL Report','Alert DigestWORD Report','Alert DigestPDF Report'";
    private final DBSchedulerStat stat = new DBSchedulerStat();

    @Before
    public void emptyTables() throws SQLException {
        try (Connection con = DBConnectionManager.getConnection()) {
            // Both tables go in one statement, so no test sees rows left by another.
            con.createStatement().execute("truncate schedulertask_work, reporttable_work");
        }
    }

    /**
     * The mail fields hold a double quote, an apostrophe and HTML so that storage and read-back of
     * these characters is tested. taskid is typed Object so a non-number can be passed to make the
     * insert fail.
     */
    private static JSONObject report(Object taskid, String template) {
        JSONObject mail = new JSONObject();
        mail.put("to", "ops@mail.example");
        mail.put("subject", "Sales \"daily\"");
        mail.put("body", "<p class=\"note\">Today's report</p>");
        JSONObject crq = new JSONObject();
        crq.put("templateName", template);
        JSONObject data = new JSONObject();
        data.put("taskid", taskid);
        data.put("reportType", "Excel Report");
        data.put("format", "xls");
        data.put("dataTime", "Last 1 Day");
        data.put("mail", mail);
        data.put("crqObj", crq);
        data.put("bucket", "60");
        return data;
    }

    /**
     * Keeps field 2, the task name, of each row; split takes a regex, so the pipe must be escaped.
     */
    private static ArrayList<String> names(ArrayList<String> tasks) {
        ArrayList<String> names = new ArrayList<String>();
        for (String task : tasks)
            names.add(task.split("\\|")[2]);
        return names;
    }

    @Test
    public void getConnectionOpensTestAsConfiguredUser() throws SQLException {
        try (Connection con = DBConnectionManager.getConnection()) {
            // Confirms the user and catalog the connection manager opens, which are also the ones
            // the truncation in emptyTables runs against.
            assertEquals("scheduser", con.getMetaData().getUserName());
            assertEquals("test", con.getCatalog());
        }
    }

    @Test
    public void addTaskAndAddRunCmdTaskReturnNewIdsOrMinusOne() {
        int taskId = stat.addTask("0 6 * * *", "Daily A", "", "06:00", "false", "");
        int cmdId = stat.addRunCmdTask("0 7 * * *", "Run Command", "", "07:00", "false", "ls");
        // The run-command id is expected to be larger than the first because it was inserted
        // later.
        assertTrue(taskId > 0 && cmdId > taskId);
        // A comment the insert rejects gives -1 rather than an id or an exception.
        assertEquals(-1, stat.addTask("0 6 * * *", "Bad", "", "06:00", "false", "\\U00110000"));
    }

    @Test
    public void addTaskForReportsSetsStatusAndFf1() {
        int scheduled = stat.addTaskForReports("0 6 * * *", "Excel Report", "", "06:00", "false", "");
        // This longer overload writes 42 into the extra field and leaves status null, which the
        // row shows as the text null; the comment between them is empty.
        int withNull = stat.addTaskForReports("0 6 * * *", "Word Report", "", "06:00", "false", "", 42L, null);
        assertEquals("scheduled", stat.getTask(scheduled).split("\\|")[5]);
        assertEquals(withNull + "|0 6 * * *|Word Report||06:00|null|false||42", stat.getTasks("'Word Report'").get(0));
    }

    @Test
    public void updateTaskInBothForms() {
        int taskId = stat.addTaskForReports("0 6 * * *", "Excel Report", "", "06:00", "false", "");
        // The eight-argument update keeps 7 as the extra field and also leaves status null,
        // although the task was added as scheduled.
        stat.updateTask(taskId, "0 8 * * *", "Html Report", "", "08:00", "true", "moved", 7L);
        assertEquals(taskId + "|0 8 * * *|Html Report||08:00|null|true|moved|7", stat.getTasks("").get(0));
        // The seven-argument update returns a boolean, and the row read back through getTask ends
        // at the comment.
        assertTrue(stat.updateTask(taskId, "0 9 * * *", "Html Report", "", "09:00", "false", "again"));
        assertEquals(taskId + "|0 9 * * *|Html Report||09:00|null|false|again", stat.getTask(taskId));
    }

    @Test
    public void getTasksSelectsByMode() {
        stat.addTask("0 6 * * *", "Daily A", "", "06:00", "false", "");
        stat.addRunCmdTask("0 7 * * *", "Run Command", "", "07:00", "false", "");
        stat.addTaskForReports("0 6 * * *", "Excel Report,true", "", "06:00", "false", "");
        stat.addTaskForReports("0 6 * * *", "Word Report", "", "06:00", "false", "");
        assertEquals(4, stat.getTasks("").size());
        // A plain quoted list matches names exactly, in insert order here, so Run Command and the
        // report tasks are left out.
        assertEquals(Arrays.asList("Daily A", "Word Report"), names(stat.getTasks("'Daily A','Word Report'")));
        assertEquals(Arrays.asList("Run Command"), names(stat.getTasks("'Run Command'")));
        assertEquals(Arrays.asList("Excel Report"), names(stat.getTasks(REPORTS + "true")));
        assertEquals(Arrays.asList("Word Report"), names(stat.getTasks(REPORTS + "false")));
        // An unbalanced quote gives an empty list rather than an exception.
        assertEquals(0, stat.getTasks("'Daily A").size());
    }

    @Test
    public void getTaskReadsOneRowWithDecodedCommentOrNothing() {
        // The comment is passed with a doubled apostrophe and a backslash-t; getTask gives them
        // back as one apostrophe and a real tab.
        int taskId = stat.addTask("0 6 * * *", "Daily A", "2030-01-01", "06:00", "false", "it''s a\\ttab");
        assertEquals(taskId + "|0 6 * * *|Daily A|2030-01-01|06:00|null|false|it's a\ttab", stat.getTask(taskId));
        // An id with no row gives an empty string.
        assertEquals("", stat.getTask(taskId + 1));
    }

    @Test
    public void disableEnableTaskSetsDisable() {
        int taskId = stat.addTask("0 6 * * *", "Daily A", "", "06:00", "false", "");
        stat.disableEnableTask(taskId, "true");
        assertEquals("true", stat.getTask(taskId).split("\\|")[6]);
    }

    @Test
    public void deleteTaskRemovesReportRowOnlyForReportTypes() {
        int report = stat.addTaskForReports("0 6 * * *", "Excel Report", "", "06:00", "false", "");
        int other = stat.addTask("0 6 * * *", "Daily A", "", "06:00", "false", "");
        stat.insertNVReport(report(report, "sales"));
        stat.insertNVReport(report(other, "stock"));
        // Deleting with a report type name also drops that task's report row. With another name
        // the report row stays until deleteTaskReport is called.
        stat.deleteTask(report, "Excel Report");
        stat.deleteTask(other, "Daily");
        assertEquals(0, stat.getTasks("").size());
        assertEquals("", stat.getReportTaskInfo(report));
        assertTrue(stat.getReportTaskInfo(other).length() > 0);
        stat.deleteTaskReport(other);
        assertEquals("", stat.getReportTaskInfo(other));
    }

    @Test
    public void insertAndUpdateNVReport() {
        // The answer is the string true or false; a taskid that is not a number gives false.
        assertEquals("true", stat.insertNVReport(report(5L, "sales")));
        assertEquals("false", stat.insertNVReport(report("five", "sales")));
        JSONObject changed = report(5L, "stock");
        changed.put("format", "pdf");
        assertTrue(stat.updateNVReport(changed));
        // Report rows are pipe-separated as well, holding taskid, report type, format and data
        // range in sequence.
        assertTrue(stat.getReportTaskInfo(5).contains("|5|Excel Report|pdf|Last 1 Day|"));
        JSONObject offset = report(5L, "offset");
        // The offset update takes the task id as a string. Afterwards offset is the only template
        // name, so it replaced the row's template rather than adding a row.
        assertTrue(stat.updateNVReportForOffset(offset, "5"));
        assertEquals("offset", stat.getUsedTemplates());
    }

    @Test
    public void getNVReportGivesBackDefinitions() {
        stat.insertNVReport(report(5L, "sales"));
        stat.insertNVReport(report(6L, "stock"));
        // The mail object comes back under mailObj, although it was stored under mail.
        JSONObject one = stat.getNVReport("5");
        JSONObject mail = (JSONObject) one.get("mailObj");
        assertEquals("Sales \"daily\"", mail.get("subject"));
        assertEquals("<p class=\"note\">Today's report</p>", mail.get("body"));
        assertEquals("sales", ((JSONObject) one.get("crqObj")).get("templateName"));
        JSONArray all = stat.getNVReport();
        assertEquals(2, all.size());
        // The no-argument form lists rows in insert order, and taskid reads back as Integer 6
        // although it was inserted as long 6L.
        assertEquals(6, ((JSONObject) all.get(1)).get("taskid"));
    }

    @Test
    public void getUsedTemplatesJoinsTemplateNames() {
        stat.insertNVReport(report(5L, "sales"));
        stat.insertNVReport(report(6L, "stock"));
        // Template names are joined by a pipe in insert order.
        assertEquals("sales|stock", stat.getUsedTemplates());
        // Single-quoted JSON-like text is accepted as well.
        assertEquals("weekly", stat.extractTemplateFromCrq("{'templateName':'weekly'}"));
    }

    @Test
    public void executeShellCmdReturnsStandardOutput() {
        // The command's trailing newline is not part of the returned text.
        assertEquals("hello", stat.executeShellCmd("echo hello"));
    }

    @Test
    public void scheduleTestRowsStandWithoutSchedulerService() {
        // Both calls return true, and the row keeps status scheduled and 99 as its extra field.
        assertTrue(stat.addScheduleTest("0 6 * * *", "Testsuite Schedule", "", "06:00", "false", "suite", 99, "work"));
        assertTrue(stat.updateScheduleTest("0 9 * * *", "Testsuite Schedule", "", "09:00", "false", "suite", 99, "work"));
        String task = stat.getTasks("").get(0);
        // endsWith skips the id, which this test never captured.
        assertTrue(task.endsWith("|0 9 * * *|Testsuite Schedule||09:00|scheduled|false|suite|99"));
    }
}
