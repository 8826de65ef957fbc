/*
 * On each click it reads the reader code afresh through SerialGenerator rather than using a stored
 * one. It writes that code into the menu item it was built with, so the code stays visible in the
 * menu afterwards, and also pops it up as a tray notification. Without a reader the code shown is
 * the dashes of SerialGenerator.NO_READER.
 */
package com.lormeza.cisa.card;

import java.awt.MenuItem;
import java.awt.TrayIcon;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import core.SerialGenerator;

/**
 * Shows the code of the connected reader, that a cloud administrator registers to activate it.
 */
public class ShowCodeListener implements ActionListener
{
    private final MenuItem item;
    private final TrayIcon trayIcon;

    public ShowCodeListener(MenuItem item, TrayIcon trayIcon)
    {
        this.item = item;
        this.trayIcon = trayIcon;
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
        final String label = Start.messages.getString("MenuItemVerificationCode") + ": " + new SerialGenerator().generate();
        item.setLabel(label);
        trayIcon.displayMessage(Start.messages.getString("lbAppName"), label, TrayIcon.MessageType.INFO);
    }
}
