/*
 * Walks the library through one report from start to finish. It adds a report task, then builds a
 * definition keyed by the new task id with nested mail and template objects. It stores that
 * definition, prints the task list and reads the definition back by id. The task is added first
 * because its returned id is what links the definition to it.
 */
import org.json.simple.JSONObject;

import com.dorrerio.scheduler.util.DBSchedulerStat;

/**
 * Example of the library: schedules a report task, stores its report definition, lists the tasks
 * and reads the definition back.
 */
public class ReportExample {
    public static void main(String[] args) {
        DBSchedulerStat stat = new DBSchedulerStat();
        // The returned task id goes into the definition's taskid below, which is the number
        // getNVReport is later asked for.
        int taskId = stat.addTaskForReports("0 6 * * *", "Excel Report", "", "06:00", "false", "daily sales");
        System.out.println("Added task: " + stat.getTask(taskId));

        JSONObject mail = new JSONObject();
        mail.put("to", "ops@mail.example");
        mail.put("subject", "Daily sales");
        mail.put("body", "<p>The report is attached.</p>");
        JSONObject crq = new JSONObject();
        crq.put("templateName", "sales");
        JSONObject report = new JSONObject();
        report.put("taskid", taskId);
        report.put("reportType", "Excel Report");
        report.put("format", "xls");
        report.put("dataTime", "Last 1 Day");
        report.put("mail", mail);
        report.put("crqObj", crq);
        report.put("bucket", "60");
        System.out.println("Stored definition: " + stat.insertNVReport(report));

        // An empty filter lists the tasks without selecting by name, and getNVReport takes the id
        // as a string rather than an int.
        System.out.println("Tasks: " + stat.getTasks(""));
        System.out.println("Definition: " + stat.getNVReport(String.valueOf(taskId)));
    }
}
