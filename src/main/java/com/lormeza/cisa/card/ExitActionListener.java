/*
 * Handles the exit item of the full tray: it logs the exit, stops the shared tray controller's
 * check timer, removes its own icon from the system tray and then ends the JVM with status 0.
 */
package com.lormeza.cisa.card;

import java.awt.TrayIcon;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import core.AppLog;

/**
 * Exit item of the tray of an activated reader.
 */
public class ExitActionListener implements ActionListener
{
    private final TrayController trayController;
    private final TrayIcon trayIcon;

    public ExitActionListener(TrayController trayController, TrayIcon trayIcon)
    {
        this.trayController = trayController;
        this.trayIcon = trayIcon;
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
        AppLog.info("Exit");
        trayController.stop();
        Start.systemTray.remove(trayIcon);
        System.exit(0);
    }
}
