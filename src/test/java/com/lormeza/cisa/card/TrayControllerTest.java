/*
 * Runs the tray checks for an active POD5. The first timer check must fill the last-connection
 * item and show the reader as connected. After the device is set to RESET, one more check must
 * show the agent error dialog and exit with -1.
 */
package com.lormeza.cisa.card;

import static com.lormeza.cisa.card.Harness.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class TrayControllerTest
{
    @BeforeAll
    static void startGatewayAndTraps() throws Exception
    {
        trapDialogsAndExit();
        startGateway("Device.POD5=ACTIVE");
    }

    @AfterAll
    static void stopGateway()
    {
        stop();
    }

    @Test
    void checkShowsReaderAndLastConnectionThenEndsOnReset() throws Exception
    {
        writeConfig("SerialNumber=POD5", "DeviceName=Desk");
        Start.readConfig();
        final String lastConnection = Start.messages.getString("MenuItemLastConn") + ": ";

        Start.showTrayMenu();

        waitFor(() -> Start.trayMenu.getItem(6).getLabel().startsWith(lastConnection));
        assertEquals(Start.messages.getString("MenuItemStatusY"), Start.trayMenu.getItem(4).getLabel());

        setState("Device.POD5=RESET");
        // Called directly so that the RESET answer is handled now instead of at the next timer
        // tick, up to 30 seconds later.
        TrayController.getInstance().check();
        assertEquals(List.of(Start.messages.getString("UsbAgentError")), dialogs);
        assertEquals(List.of(-1), exits);
    }
}
