/*
 * Shared static fixture, so every test class in the JVM sees the same lists, ports and files.
 * trapDialogsAndExit records and closes dialogs and turns exits into ExitTrapped. startGateway
 * runs stubs/CloudGateway.java in a separate JVM on a free port with a temporary state file.
 * setState and writeConfig write the two property files that the gateway and the program read.
 * writeConfig puts the current gatewayPort into the URI, so startGateway must come first for the
 * program to reach the gateway. stop ends the gateway and removes the trap.
 */
package com.lormeza.cisa.card;

import java.awt.Window;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.Permission;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.Timer;

import i18n.MessageBundles;

/**
 * Runs the program in the test JVM: the gateway stand-in, config.properties in the working folder, and traps that
 * close its message dialogs and turn its System.exit into an exception.
 */
class Harness
{
    /**
     * Thread-safe lists because the Swing timer and the program's threads add to them while tests
     * read them; nothing here clears them, so a test that needs an empty list clears it itself.
     */
    static final List<String> dialogs = new CopyOnWriteArrayList<>();
    static final List<Integer> exits = new CopyOnWriteArrayList<>();
    static Process gateway;
    static Path state;
    static int gatewayPort;

    /**
     * A SecurityException, so checkExit may throw it; it unwinds the caller of System.exit instead
     * of ending the JVM, which lets assertThrows catch it.
     */
    static class ExitTrapped extends SecurityException
    {
        ExitTrapped(int status)
        {
            super("System.exit(" + status + ")");
        }
    }

    @SuppressWarnings("removal")
    static void trapDialogsAndExit()
    {
        // Every other permission check passes, so only System.exit is intercepted, and its status
        // is recorded before the throw.
        System.setSecurityManager(new SecurityManager()
        {
            @Override
            public void checkPermission(Permission perm)
            {
            }

            @Override
            public void checkExit(int status)
            {
                exits.add(status);
                throw new ExitTrapped(status);
            }
        });
        // Fires on the event thread every 100 ms. It casts each visible JDialog's first content
        // component to JOptionPane, records its message text and disposes the window, which lets a
        // blocking showMessageDialog return. The timer is never stopped, so it keeps running for
        // later tests.
        new Timer(100, e ->
        {
            for (Window window : Window.getWindows())
            {
                if (window instanceof JDialog && window.isVisible())
                {
                    final JOptionPane pane = (JOptionPane) ((JDialog) window).getContentPane().getComponent(0);
                    dialogs.add(String.valueOf(pane.getMessage()));
                    window.dispose();
                }
            }
        }).start();
    }

    /**
     * Starts the gateway stand-in on a state made of its sample and the given entries.
     */
    static void startGateway(String... entries) throws Exception
    {
        final Properties sample = load(Path.of(System.getProperty("basedir"), "stubs", "cloud.properties"));
        gatewayPort = freePort();
        // Port is replaced with a port free at this moment, so the gateway and the config written
        // later agree on it.
        sample.setProperty("Port", String.valueOf(gatewayPort));
        state = Files.createTempFile("cloud", ".properties");
        store(sample, state);
        setState(entries);
        // Starts the gateway source file with this JVM's own java launcher and merges its stderr
        // into gateway.log in the working folder.
        gateway = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                Path.of(System.getProperty("basedir"), "stubs", "CloudGateway.java").toString(), state.toString())
                .redirectErrorStream(true).redirectOutput(Path.of("gateway.log").toFile()).start();
        // The gateway counts as ready once a TCP connection to its port succeeds.
        waitFor(() ->
        {
            try (Socket socket = new Socket("127.0.0.1", gatewayPort))
            {
                return true;
            }
            catch (IOException e)
            {
                return false;
            }
        });
    }

    @SuppressWarnings("removal")
    static void stop()
    {
        if (gateway != null)
        {
            gateway.destroy();
        }
        System.setSecurityManager(null);
    }

    /**
     * Edits the gateway's state as a cloud administrator would: KEY=VALUE sets, KEY= removes.
     */
    static void setState(String... entries) throws IOException
    {
        final Properties properties = load(state);
        for (String entry : entries)
        {
            // With limit 2, any further = stays in the value; every entry needs at least one =, or
            // keyValue[1] throws.
            final String[] keyValue = entry.split("=", 2);
            if (keyValue[1].isEmpty())
            {
                properties.remove(keyValue[0]);
            } else
            {
                properties.setProperty(keyValue[0], keyValue[1]);
            }
        }
        store(properties, state);
    }

    /**
     * Writes config.properties for the gateway stand-in, with the given entries last, and readies Start as main
     * does before it reads the config.
     */
    static void writeConfig(String... entries) throws IOException
    {
        // Defaults come first and entries are appended. Properties.load keeps the last of
        // duplicate keys, so an entry such as MachineID= overrides the BIOS default with an empty
        // value. Each call also gets a new SingleInstancePort.
        final List<String> lines = new ArrayList<>(List.of("ClientID=client-1", "Language=en", "MachineID=BIOS",
                "AEROCloudURI=http://127.0.0.1:" + gatewayPort + "/flex", "SingleInstancePort=" + freePort()));
        lines.addAll(List.of(entries));
        Files.write(Path.of(Start.CONFIG_FILE_NAME), lines);
        // Lets tests call Start.readConfig or read Start.messages without running main; the
        // default Language=en picks the English bundle.
        Start.configPath = Start.CONFIG_FILE_NAME;
        Start.messages = MessageBundles.load();
    }

    static Properties config() throws IOException
    {
        return load(Path.of(Start.CONFIG_FILE_NAME));
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException
    {
        // Polls at most 200 times with 100 ms pauses, about 20 seconds, then tests once more, so a
        // condition that turns true during the last pause still passes.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++)
        {
            Thread.sleep(100);
        }
        if (!condition.getAsBoolean())
        {
            throw new AssertionError("timed out");
        }
    }

    static int freePort() throws IOException
    {
        // Port 0 lets the OS choose a port; the socket closes at once, so the port is only known
        // to be free at the time of the call.
        try (ServerSocket socket = new ServerSocket(0))
        {
            return socket.getLocalPort();
        }
    }

    static Properties load(Path path) throws IOException
    {
        final Properties properties = new Properties();
        try (InputStream in = new FileInputStream(path.toFile()))
        {
            properties.load(in);
        }
        return properties;
    }

    static void store(Properties properties, Path path) throws IOException
    {
        try (OutputStream out = new FileOutputStream(path.toFile()))
        {
            properties.store(out, null);
        }
    }
}
