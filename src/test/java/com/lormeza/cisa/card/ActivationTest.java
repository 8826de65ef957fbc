/*
 * Drives a new reader's activation from start to end against the local gateway process. Start
 * first comes up with the four-item tray of an unactivated reader, then the test registers that
 * reader's code in the gateway state. The activation loop, polling every 5 seconds, then rewrites
 * config.properties and rebuilds the eleven-item tray within waitFor's limit of about 20 seconds.
 */
package com.lormeza.cisa.card;

import static com.lormeza.cisa.card.Harness.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import core.SerialGenerator;

class ActivationTest
{
    @BeforeAll
    static void startGatewayAndTraps() throws Exception
    {
        trapDialogsAndExit();
        startGateway();
    }

    @AfterAll
    static void stopGateway()
    {
        stop();
    }

    @Test
    void newReaderIsActivatedFromTheTrayOnceItsCodeIsRegistered() throws Exception
    {
        writeConfig();
        Start.main(new String[0]);
        waitFor(() -> Start.trayMenu.getItemCount() == 4);
        assertEquals(Start.STATUS_NOT_ACTIVATED, Start.installDevice());

        // Registers the code under serial POD7 and device name Lab, the values later expected in
        // the config and in the first menu label.
        setState("Activation." + new SerialGenerator().generate() + "=POD7,Lab");

        waitFor(() -> Start.trayMenu.getItemCount() == 11);
        final Properties config = config();
        assertEquals("POD7", config.getProperty("SerialNumber"));
        assertEquals("Lab", config.getProperty("DeviceName"));
        assertEquals("1.6", config.getProperty("Version"));
        assertEquals("Card Reader App: Lab", Start.trayMenu.getItem(0).getLabel());
        assertEquals("ACTIVE", load(state).getProperty("Device.POD7"));
        assertEquals(List.of(), dialogs);
    }
}
