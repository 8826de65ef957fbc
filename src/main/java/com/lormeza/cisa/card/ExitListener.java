package com.lormeza.cisa.card;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import core.AppLog;

/**
 * Exit item of the tray of a reader not yet activated.
 */
public class ExitListener implements ActionListener
{
    @Override
    public void actionPerformed(ActionEvent e)
    {
        AppLog.info("Exit");
        System.exit(0);
    }
}
