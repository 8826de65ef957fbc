/*
 * Exercises Start's startup and version check against one gateway seeded with POD1 active, POD2
 * disabled and POD3 marked for reset. All tests share that gateway process and its state file, so
 * a test that edits the state sets it back afterwards. Dialogs and exits are cleared before each
 * test, and each test rewrites config.properties before it calls Start.
 */
package com.lormeza.cisa.card;

import static com.lormeza.cisa.card.Harness.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class StartTest
{
    @BeforeAll
    static void startGatewayAndTraps() throws Exception
    {
        trapDialogsAndExit();
        startGateway("Device.POD1=ACTIVE", "Device.POD2=DISABLED", "Device.POD3=RESET");
    }

    @AfterAll
    static void stopGateway()
    {
        stop();
    }

    @BeforeEach
    void clear()
    {
        dialogs.clear();
        exits.clear();
    }

    @Test
    void startUpReadsConfigChecksVersionAndShowsTray() throws Exception
    {
        // Deleting the log first proves that the start line found below was written by this run.
        Files.deleteIfExists(Path.of(Start.LOG_FILE_NAME));
        // The appended entries override the defaults, so this run uses Italian messages and an
        // empty MachineID.
        writeConfig("Language=it", "MachineID=", "SerialNumber=POD1", "DeviceName=Desk");

        Start.main(new String[0]);

        assertTrue(Files.readString(Path.of(Start.LOG_FILE_NAME)).contains("Start Application v 1.6.4"));
        assertEquals("1.6", config().getProperty("Version"));
        assertEquals("BIOS", Start.machineIdType);
        assertFalse(Start.machineId.isEmpty());
        // Eleven items make up the full tray of an activated reader; item 0 carries the device
        // name and item 2 the serial number.
        waitFor(() -> Start.trayMenu.getItemCount() == 11);
        assertEquals("Card Reader App: Desk", Start.trayMenu.getItem(0).getLabel());
        assertEquals("Numero di serie: POD1", Start.trayMenu.getItem(2).getLabel());
        assertEquals(List.of(), dialogs);
    }

    @Test
    void secondStartSaysAlreadyRunning() throws Exception
    {
        writeConfig();
        final PrintStream err = System.err;
        final ByteArrayOutputStream captured = new ByteArrayOutputStream();
        // Holding the single-instance port open makes the second main report on stderr and exit.
        // stderr is swapped to a buffer and restored in finally, so later output is unaffected.
        try (ServerSocket running = new ServerSocket(Integer.parseInt(config().getProperty("SingleInstancePort"))))
        {
            System.setErr(new PrintStream(captured, true));
            assertThrows(ExitTrapped.class, () -> Start.main(new String[0]));
        }
        finally
        {
            System.setErr(err);
        }
        assertTrue(captured.toString().contains("Application already running!"));
    }

    @Test
    void startEndsWithoutConfigOnUnsupportedMachineIdAndWithoutGateway() throws Exception
    {
        // writeConfig is called only to prepare Start before the file is deleted, so main then
        // runs with no config.
        writeConfig();
        Files.delete(Path.of(Start.CONFIG_FILE_NAME));
        assertThrows(ExitTrapped.class, () -> Start.main(new String[0]));
        assertEquals(List.of(Start.messages.getString("EmptyConfigFile")), dialogs);

        // Each failing start adds one dialog and one exit of -1 to the lists, so the later
        // messages are at indices 1 and 2.
        writeConfig("MachineID=SERIAL");
        assertThrows(ExitTrapped.class, () -> Start.main(new String[0]));
        assertEquals("Unsupported MachineID: SERIAL", dialogs.get(1));

        // A fresh free port has no listener, so the startup request fails with the contacting
        // error.
        writeConfig("AEROCloudURI=http://127.0.0.1:" + freePort() + "/flex");
        assertThrows(ExitTrapped.class, () -> Start.main(new String[0]));
        assertEquals("An error occured while contacting the server", dialogs.get(2));
        assertEquals(List.of(-1, -1, -1), exits);
    }

    @Test
    void updateRequiredDownloadsAndStartsUpdater() throws Exception
    {
        // Any three bytes serve as the updater; the test only checks that they arrive unchanged as
        // UPDATER_JAR_NAME.
        final Path updater = Files.createTempFile("updater", ".jar");
        Files.write(updater, new byte[]{1, 2, 3});
        // A MinVersion of 1.7 is above the running version, so the gateway answers error 11. The
        // finally block lowers it back to 1.6 so that later tests in this class pass the version
        // check.
        setState("MinVersion=1.7", "Updater=" + updater);
        try
        {
            writeConfig("SerialNumber=POD1");
            Start.readConfig();
            assertThrows(ExitTrapped.class, () -> Start.checkVersion(true));
        }
        finally
        {
            setState("MinVersion=1.6");
        }
        assertArrayEquals(new byte[]{1, 2, 3}, Files.readAllBytes(Path.of(Start.UPDATER_JAR_NAME)));
        assertEquals(List.of(0), exits);
    }

    @Test
    void deviceResetBacksUpAndClearsConfigThenChecksAgain() throws Exception
    {
        writeConfig("SerialNumber=POD3", "DeviceName=Desk");
        Start.readConfig();

        // For POD3 the gateway deletes the device and answers error 12. The check shows the reset
        // message and does not exit; it backs up config.properties to .bkp and drops SerialNumber
        // and DeviceName.
        Start.checkVersion(true);

        assertEquals(List.of(Start.messages.getString("AppIDDeviceNameResetMessage")), dialogs);
        assertEquals("POD3", load(Path.of(Start.CONFIG_FILE_NAME + ".bkp")).getProperty("SerialNumber"));
        final Properties config = config();
        assertNull(config.getProperty("SerialNumber"));
        assertNull(config.getProperty("DeviceName"));
        assertNull(Start.session.serialNumber);
        assertEquals(List.of(), exits);
    }

    @Test
    void disabledOrUnknownReaderEnds() throws Exception
    {
        writeConfig("SerialNumber=POD2");
        Start.readConfig();
        // POD2 is disabled (error 2) and POD9 has no Device entry (error 10); each ends the
        // program with its own message, in that order.
        assertThrows(ExitTrapped.class, () -> Start.checkVersion(true));

        writeConfig("SerialNumber=POD9");
        Start.readConfig();
        assertThrows(ExitTrapped.class, () -> Start.checkVersion(true));

        assertEquals(List.of(Start.messages.getString("PodSNError"), Start.messages.getString("PodSNInvalid")), dialogs);
    }
}
