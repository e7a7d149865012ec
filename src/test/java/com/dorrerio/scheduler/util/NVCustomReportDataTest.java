/*
 * Writes small report files under webapps/reports in NS_WDIR and runs NVCustomReportData's loader.
 * It then checks the map the loader builds from folder names to JSON arrays. Files directly in
 * customreports go under standard, files in a subfolder go under that subfolder's name, and
 * templatereports/datamodel goes under templatedatamodel. The .txt file shows that only the .crq
 * and .dmcrq files are read here. Files stay on disk between tests.
 */
package com.dorrerio.scheduler.util;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.HashMap;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.junit.Test;

public class NVCustomReportDataTest {
    private static final File reports = new File(System.getenv("NS_WDIR"), "webapps/reports");

    private static void writeReport(String path, String name) throws IOException {
        File file = new File(reports, path);
        file.getParentFile().mkdirs();
        // Each file holds one JSON object with a name. The name is pasted in without escaping, so
        // passing a quote yields invalid JSON.
        Files.write(file.toPath(), ("{\"name\":\"" + name + "\"}").getBytes());
    }

    @Test
    public void contextInitializedLoadsStandardCustomAndTemplateReports() throws IOException {
        writeReport("customreports/daily.crq", "daily");
        writeReport("customreports/notes.txt", "notes");
        writeReport("customreports/team/weekly.crq", "weekly");
        writeReport("templatereports/datamodel/sales.dmcrq", "sales");
        NVCustomReportData data = new NVCustomReportData();
        // A null event is accepted, and the call fills the map.
        data.contextInitialized(null);
        HashMap<String, JSONArray> map = data.getCustomReportJsonMap();
        assertEquals("[{\"name\":\"daily\"}]", map.get("standard").toString());
        assertEquals("[{\"name\":\"weekly\"}]", map.get("team").toString());
        assertEquals("[{\"name\":\"sales\"}]", map.get("templatedatamodel").toString());
    }

    @Test
    public void reloadSeesNewFileAndGetJSONArrayDataGivesThreeKeys() throws IOException {
        // Removed first so that the initial load finds only first.crq in ops, even after an
        // earlier run.
        new File(reports, "customreports/ops/added.crq").delete();
        writeReport("customreports/ops/first.crq", "first");
        writeReport("customreports/other/skipped.crq", "skipped");
        NVCustomReportData data = new NVCustomReportData();
        data.loadJSONDataArray();
        assertEquals(1, data.getCustomReportJsonMap().get("ops").size());
        writeReport("customreports/ops/added.crq", "added");
        // This file does not parse, yet the load still finishes and fills the other keys.
        writeReport("customreports/broken/bad.crq", "\"");
        writeReport("templatereports/datamodel/sales.dmcrq", "sales");
        // Counts this process's open file descriptors through the Linux /proc listing, to check
        // that the reload closes each file it reads.
        int openFiles = new File("/proc/self/fd").list().length;
        data.loadJSONDataArray();
        assertEquals("report files are closed after a load", openFiles, new File("/proc/self/fd").list().length);
        // Asking for ops returns that folder plus standard and templatedatamodel, three keys in
        // all, while other folders such as other and broken are left out.
        JSONObject json = data.getJSONArrayData("ops");
        assertEquals(3, json.size());
        assertEquals(2, ((JSONArray) json.get("ops")).size());
        assertEquals(data.getCustomReportJsonMap().get("standard"), json.get("standard"));
        assertEquals(data.getCustomReportJsonMap().get("templatedatamodel"), json.get("templatedatamodel"));
    }
}
