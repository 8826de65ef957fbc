/*
 * Shows in a dialog the code that the shared TrayController stored at its latest check instead of
 * reading the reader again, so it can lag the real reader by up to one 30-second check interval.
 */
package com.lormeza.cisa.card;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JOptionPane;

/**
 * Shows the code that the tray controller last read from the reader.
 */
public class VerificationListener implements ActionListener
{
    private final TrayController trayController;

    public VerificationListener(TrayController trayController)
    {
        this.trayController = trayController;
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
        JOptionPane.showMessageDialog(null,
                Start.messages.getString("MenuItemVerificationCode") + ": " + trayController.getCode(),
                Start.messages.getString("lbAppName"), JOptionPane.INFORMATION_MESSAGE);
    }
}
