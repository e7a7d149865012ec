/*
 * Appends timestamped, pipe-separated lines to debug and error files under a log directory that is
 * resolved once from Config or the NS_WDIR environment variable. Every line goes through
 * writeToFile, which appends it and then rotates the file to a .prev copy once it grows past the
 * configured size. debugLog writes only while the debugFlag setting is on, whereas debugLogAlways,
 * errorLog and stackTraceLog write on every call.
 */
package com.dorrerio.scheduler.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import pac1.Bean.Config;

public class Log {
    /**
     * Empty means not yet resolved; getLogFilePath fills it on first use and returns the cached
     * value afterwards.
     */
    private static String logFilePath = "";
    private static String logFilePrefix = "sch"; // sch for scheduler
    
    public static String getDateTime() {
        Calendar now = Calendar.getInstance();
        // Creating the formatter per call avoids sharing a SimpleDateFormat, which is not
        // thread-safe, across threads.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
        return simpleDateFormat.format(now.getTime());
    }

    private static String getLogFileName(String suffix) {
        // For example, the suffix Debug.log gives schDebug.log.
        return logFilePrefix + suffix;
    }

    public static String getLogFilePath() {

        if (logFilePath.equals("")) {
            logFilePath = Config.getValueWithPath("schedulerLogFilePath");

            // An unset value, or one that is just the NS_WDIR directory itself, falls back to a
            // logs folder under NS_WDIR, or to a fixed home path when NS_WDIR is unset.
            if (logFilePath.equals("") || (logFilePath.equals(System.getenv("NS_WDIR") + "/"))) {
                String workPath = System.getenv("NS_WDIR");
                if (workPath == null)
                    logFilePath = "/home/scheduser/work/webapps/scheduler/logs";
                else
                    logFilePath = workPath + "/webapps/scheduler/logs";
            }

            File f = new File(logFilePath);
            // Directories are created only during this first resolution, so a directory removed
            // later is not recreated.
            if (!f.exists()) 
                f.mkdirs();
        }

        return logFilePath;
    }

    public static void debugLog(String className, String methodName, String testRun, String serverName, String logMessage) {
        // The flag is reread from Config on every call and compared case-insensitively, so debug
        // logging can be switched on or off at runtime.
        if(Config.getValue("debugFlag").toLowerCase().equals("on")) {
            writeToFile(getLogFilePath() + "/" + getLogFileName("Debug.log"), "Debug", getDateTime() + "|" + className + "|" + methodName + "|" + logMessage);
  
        }
    }

    public static void debugLogAlways(String className, String methodName, String testRun, String serverName, String logMessage) {  // This is to enforce logging irrespective of the debug flag being on
        writeToFile(getLogFilePath() + "/" + getLogFileName("Debug.log"), "Debug", getDateTime() + "|" + className + "|" + methodName + "|" + logMessage);
        
    }

    public static void errorLog(String className, String methodName, String testRun, String serverName, String logMessage) {
        writeToFile(getLogFilePath() + "/" + getLogFileName("Error.log"), "Error", getDateTime() +  "|" + className + "|" + methodName + "|" + logMessage);
        
    }

    public static void stackTraceLog(String className, String methodName, String testRun, String serverName, String logMessage, Exception ex) {
        try {
            // If this header write triggers rotation, the header ends up in the .prev file and the
            // stack trace below starts the new one.
            writeToFile(getLogFilePath() + "/" + getLogFileName("Error.log"), "Error", getDateTime() + "|" + className + "|" + methodName + "|" + logMessage + "|Following is the stack trace:");
            
            File file =new File(getLogFilePath() + "/" + getLogFileName("Error.log"));
    
            FileOutputStream file_fos = new FileOutputStream(file, true);
            PrintStream file_ps = new PrintStream(file_fos);

            ex.printStackTrace(file_ps);

            file_ps.close();
            file_fos.close();
        } catch (Exception e) {
            // If the error file can't be opened, the message and the failure go to the console
            // instead.
            System.out.println(logMessage);
            e.printStackTrace();
        }
    }
    
    public static long getMaxLogSize() {
        long maxLogSize = Long.parseLong(Config.getValue("maxLogSize"));
        // A configured 0 selects the default of 1048576 bytes; a non-numeric value throws
        // NumberFormatException, which writeToFile catches.
        if (maxLogSize == 0) maxLogSize = 1048576;
        return maxLogSize;
    }
    
    public static void writeToFile(String sfileName, String logType, String logMessage) {
        try {
            File file = new File(sfileName);

            FileOutputStream fos = new FileOutputStream(file, true);
            PrintStream ps = new PrintStream(fos);

            ps.println(logMessage);

            ps.close();
            fos.close();
            
            // Size is checked after the append, so a file can pass the limit by one line before
            // rotating: with the 1048576-byte default, the line that takes it to 1048600 bytes is
            // kept and the whole file then becomes the .prev copy.
            if(file.length() > getMaxLogSize()) {
                // Only one previous generation is kept; any existing .prev file is deleted before
                // the rename.
                File fileLast = new File(sfileName + ".prev"); //To save last logs
                if(fileLast.exists())
                    fileLast.delete();
                
                if(!file.renameTo(fileLast))
                    System.out.println("ERROR in renaming log file to prev file");
                // Opening without append truncates the file to empty; if the rename failed, this
                // discards the current contents.
                fos = new FileOutputStream(file); //Open this file in over write mode now
                fos.close();
            }
            
        } catch (Exception e) {
            // Only failures while writing debug lines are reported to the error log. A failure on
            // the error log is dropped, which keeps errorLog from calling back into this method.
            if(logType.equals("Debug")) {
                errorLog("Log", "writeToFile", "", "", "Exception - " + e);
            }
        }
    }
    
    /**
     * function  to get debug level
     * @return debugLevel
     */
    public static int getDebugLevel(){
        // Parsed on every call; a non-numeric setting throws NumberFormatException to the caller.
        return Integer.parseInt(Config.getValue("debuglevel"));
   }
}
