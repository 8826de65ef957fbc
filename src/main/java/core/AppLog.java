package core;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Application log: appends a line with date, time and level to the log file.
 */
public class AppLog
{
    static String logFile = "reader-app.log";

    public static void setLogFile(String path)
    {
        logFile = path;
    }

    public static void info(String message)
    {
        write("INFO", message);
    }

    public static void error(String message)
    {
        write("ERROR", message);
    }

    /**
     * Level 0 is an error, 2 a warning, any other an information.
     */
    public static void log(short level, String message)
    {
        write(level == 0 ? "ERROR" : level == 2 ? "WARN" : "INFO", message);
    }

    private static synchronized void write(String level, String message)
    {
        final String dt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
        try (PrintWriter writer = new PrintWriter(new FileWriter(logFile, true)))
        {
            writer.println(dt + " " + level + " " + message);
        }
        catch (IOException e)
        {
            System.err.println("Unable to write log " + logFile + ": " + e.getMessage());
        }
    }
}
