package com.lormeza.cisa.card;

import java.awt.MenuItem;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JOptionPane;

/**
 * Shows the name, the version and the support address (the label of the item it listens to).
 */
public class AboutListener implements ActionListener
{
    @Override
    public void actionPerformed(ActionEvent e)
    {
        final String appName = Start.messages.getString("lbAppName");
        JOptionPane.showMessageDialog(null, appName + "\n"
                + Start.messages.getString("MenuItemSoftwareVersion") + Start.MAJOR_VERSION + "." + Start.MINOR_VERSION
                + Start.PATCH_VERSION + "\n" + ((MenuItem) e.getSource()).getLabel(), appName,
                JOptionPane.INFORMATION_MESSAGE);
    }
}
