/*
 * Tests Log by rewriting keys in scheduler.properties under NS_WDIR between calls, then reading
 * the files Log writes. Each test tags its messages with a nanosecond stamp so that lines left in
 * the same files by earlier runs cannot match. After each test, debugFlag is set back to on and
 * maxLogSize back to 0, which the next test relies on.
 */
package com.dorrerio.scheduler.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.util.Properties;

import org.junit.After;
import org.junit.Test;

public class LogTest {
    private static final File settings = new File(System.getenv("NS_WDIR"), "scheduler.properties");
    private final String stamp = String.valueOf(System.nanoTime());

    /** Changes one key of the work folder's settings, which Config reads on each call. */
    static void setSetting(String key, String value) throws IOException {
        Properties props = new Properties();
        // The whole file is loaded first so that storing it again keeps every other key.
        try (Reader reader = new FileReader(settings)) {
            props.load(reader);
        }
        props.setProperty(key, value);
        try (Writer writer = new FileWriter(settings)) {
            props.store(writer, null);
        }
    }

    private static String readLog(String name) throws IOException {
        return new String(Files.readAllBytes(new File(Log.getLogFilePath(), name).toPath()));
    }

    @After
    public void restoreSettings() throws IOException {
        setSetting("debugFlag", "on");
        setSetting("maxLogSize", "0");
    }

    @Test
    public void debugLineOnlyWhenDebugFlagIsOnInAnyCase() throws IOException {
        // The flag is matched without regard to case: off hides the line and ON shows it.
        setSetting("debugFlag", "off");
        Log.debugLog("LogTest", "debug", "", "", "hidden " + stamp);
        setSetting("debugFlag", "ON");
        Log.debugLog("LogTest", "debug", "", "", "shown " + stamp);
        String debug = readLog("schDebug.log");
        assertFalse(debug.contains("hidden " + stamp));
        // A line is a date and time, class, method and message joined by pipes and ended by a
        // newline. (?s) lets .* span the other lines in the file.
        assertTrue(debug.matches("(?s).*\\d\\d/\\d\\d/\\d{4} \\d\\d:\\d\\d:\\d\\d\\|LogTest\\|debug\\|shown " + stamp + "\n.*"));
    }

    @Test
    public void errorLineAndStackTraceGoToErrorLog() throws IOException {
        Log.errorLog("LogTest", "error", "", "", "failed " + stamp);
        Log.stackTraceLog("LogTest", "trace", "", "", "caught " + stamp, new IllegalStateException("boom " + stamp));
        String error = readLog("schError.log");
        assertTrue(error.contains("|LogTest|error|failed " + stamp + "\n"));
        assertTrue(error.contains("|LogTest|trace|caught " + stamp + "|Following is the stack trace:\njava.lang.IllegalStateException: boom " + stamp));
    }

    @Test
    public void writeToFileMovesFilePastMaxLogSizeToPrev() throws IOException {
        // With the setting at 0, as restored after each test, the limit read back is 1048576
        // bytes.
        assertEquals(1048576, Log.getMaxLogSize());
        setSetting("maxLogSize", "60");
        File log = new File(Log.getLogFilePath(), "rotate" + stamp + ".log");
        Log.writeToFile(log.getPath(), "Debug", "first message, under the limit");
        assertFalse(new File(log.getPath() + ".prev").exists());
        // The first line is 31 bytes with its newline, under 60. This one adds 45 more, making 76,
        // so the file's content moves to .prev and the file is left empty.
        Log.writeToFile(log.getPath(), "Debug", "second message, which takes the file past it");
        assertEquals(0, log.length());
        assertEquals("first message, under the limit\nsecond message, which takes the file past it\n", readLog(log.getName() + ".prev"));
    }

    @Test
    public void getDebugLevelReadsDebuglevel() throws IOException {
        setSetting("debuglevel", "3");
        assertEquals(3, Log.getDebugLevel());
    }
}
