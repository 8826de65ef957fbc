/*
 * Runs one shared background check of the reader and the cloud. show starts a daemon timer that
 * calls check at once and then every 30 seconds, and stop cancels it. Each check reads the reader
 * code, sets the status label and tray image, sends HELO for the session's serial number and, on
 * success, stamps the last-connection label. getCode hands the latest code to menu listeners.
 */
package com.lormeza.cisa.card;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

import core.AppLog;
import core.SerialGenerator;

/**
 * Checks the reader and the cloud in the background and shows the outcome in the tray menu.
 */
public class TrayController
{
    static final long CHECK_INTERVAL_MS = 30000;
    private static TrayController instance;

    private Timer timer;
    /**
     * Volatile because the timer thread writes it while menu listeners read it; it holds the
     * dashes until the first check runs.
     */
    private volatile String code = SerialGenerator.NO_READER;

    public static synchronized TrayController getInstance()
    {
        if (instance == null)
        {
            instance = new TrayController();
        }
        return instance;
    }

    public synchronized void show()
    {
        // Daemon, so the timer thread alone does not keep the JVM running.
        timer = new Timer("tray-check", true);
        timer.schedule(new TimerTask()
        {
            @Override
            public void run()
            {
                check();
            }
        }, 0, CHECK_INTERVAL_MS);
    }

    public synchronized void stop()
    {
        if (timer != null)
        {
            timer.cancel();
            timer = null;
        }
    }

    /**
     * The code that the last check read from the reader.
     */
    public String getCode()
    {
        return code;
    }

    void check()
    {
        code = new SerialGenerator().generate();
        // Only the exact dashes count as no reader; any six hex digits count as connected.
        final boolean connected = !SerialGenerator.NO_READER.equals(code);
        Start.setStatusLabel(Start.messages.getString(connected ? "MenuItemStatusY" : "MenuItemStatusN"));
        Start.setTrayImage(connected ? "/tray-icon.png" : "/tray-icon-err.png");
        try
        {
            final JSONObject response = Start.sendRequest("HELO", "", Start.session.serialNumber, "");
            Start.handleResponse(response, false);
            Start.setVerificationLabel(Start.messages.getString("MenuItemLastConn") + ": "
                    + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
        }
        catch (Exception e)
        {
            // A failed HELO is only logged, so the timer keeps running and the next tick retries;
            // the last-connection label keeps its earlier time.
            AppLog.error("Check with the cloud failed: " + e);
        }
    }
}
