package com.lormeza.cisa.card;

import java.awt.TrayIcon;

import javax.swing.SwingUtilities;

import org.apache.commons.lang.StringUtils;

import core.AppLog;

/**
 * Shows the tray: the full menu of an activated reader, or the error icon while a new reader is activated.
 */
public class StartupTask implements Runnable
{
    static final long ACTIVATION_INTERVAL_MS = 5000;

    @Override
    public void run()
    {
        if (!StringUtils.isEmpty(Start.serialNumber))
        {
            Start.showTrayMenu();
            return;
        }
        Start.setupTrayIcon();
        final Thread activation = new Thread(StartupTask::activate, "activation");
        activation.setDaemon(true);
        activation.start();
    }

    static void activate()
    {
        while (true)
        {
            try
            {
                if (Start.installDevice() == Start.STATUS_ACTIVATED)
                {
                    break;
                }
            }
            catch (Exception e)
            {
                AppLog.error("Activation failed: " + e.getMessage());
            }
            try
            {
                Thread.sleep(ACTIVATION_INTERVAL_MS);
            }
            catch (InterruptedException e)
            {
                return;
            }
        }
        Start.readConfig();
        SwingUtilities.invokeLater(() ->
        {
            for (TrayIcon icon : Start.systemTray.getTrayIcons())
            {
                // the menu passes on to the icon of the full tray
                icon.setPopupMenu(null);
                Start.systemTray.remove(icon);
            }
            Start.showTrayMenu();
        });
    }
}
