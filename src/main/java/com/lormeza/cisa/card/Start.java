/*
 * Boots a desktop card-reader agent: it picks macOS or default file locations, loads messages and
 * a properties config, holds a local server socket so a second copy exits, reads a hardware
 * machine ID, asks the cloud service for a version check, then schedules the Swing startup task.
 * All state lives in static fields that main fills in order; readConfig must run before
 * verifyMachineId, which needs machineIdType, and before sendRequest, which uses cloudBaseUrl.
 * Server replies are JSON objects keyed by CMD, and handleResponse turns error codes into
 * updating, resetting the stored identity, or exiting. The tray helpers build a shared popup menu
 * whose item positions the label setters rely on, and I/O and HTTP failures are rethrown unchecked
 * through sneakyThrow.
 */
package com.lormeza.cisa.card;

import java.awt.AWTException;
import java.awt.Image;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Properties;
import java.util.ResourceBundle;

import javax.swing.ImageIcon;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;
import javax.xml.bind.DatatypeConverter;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

import core.AppLog;
import core.AppSettings;
import core.SerialGenerator;
import i18n.MessageBundles;

/**
 * Static-only holder: every field and method is static, so the whole process shares one
 * configuration, one machine ID and one tray menu.
 */
public class Start
{
    /**
     * Built at the end of readConfig from the config values; resetConfig clears its serialNumber
     * and showTrayMenu reads its serialNumber and deviceName, so both need readConfig to have run.
     */
    public static AppSettings session;
    static boolean debugEnabled = false;
    static int unusedCounter = 0;
    static int unusedIndex = 0;

    /**
     * Pod serial taken from the SerialNumber property or from an activation reply; it is null when
     * the key is absent or after resetConfig, and checkVersion sends it as PODSN.
     */
    static String serialNumber;
    static String language;
    /**
     * Kept in a static field for the life of the process so the port stays bound and later
     * launches fail to bind it.
     */
    static ServerSocket singleInstanceSocket;
    static String cloudUri;
    /**
     * Set by readConfig, 1044 unless the SingleInstancePort property overrides it.
     */
    static int singleInstancePort;

    /**
     * Shared by setupTrayIcon and showTrayMenu; the set...Label methods address its items by fixed
     * index, so the order items are added in is part of its contract.
     */
    static final PopupMenu trayMenu = new PopupMenu();
    static String relativeConfigPath = "../../../../config.properties"; // Relative path of config.properties
    /**
     * Assigned in main before readConfig; every config read and write, and the ".bkp" backup name,
     * derive from this path.
     */
    static String configPath;
    final static String CONFIG_FILE_NAME = "config.properties";
    final static String MAC_CONFIG_PATH = "/Applications/ReaderApp.app/Contents/app/config.properties";
    final static String UPDATER_JAR_NAME = "updater.jar";
    final static String MAC_UPDATER_PATH = "/Applications/ReaderApp.app/Contents/app/updater.jar";
    final static String LOG_FILE_NAME = "reader-app.log";
    final static String MAC_LOG_PATH = "/Applications/ReaderApp.app/Contents/app/reader-app.log";
    public static final String MAJOR_VERSION = "1";
    public static final String MINOR_VERSION = "6";
    public static final String PATCH_VERSION = ".4";
    static boolean isMac = false;
    /**
     * Filled from the MachineID property; verifyMachineId accepts only UUID on macOS and BIOS,
     * UUID or DISKDRIVE elsewhere.
     */
    static String machineIdType = "";

    private final static String MACHINE_ID_BIOS = "BIOS";
    private final static String MACHINE_ID_UUID = "UUID";

    /**
     * Sent as SYSVER in every request and appended to the activation stream; verifyMachineId exits
     * the process if it is still empty.
     */
    static String machineId = "";
    static String deviceName = "";
    // cloud activation
    final static String ACTIVATION_PREFIX = "SNFORACT";

    /**
     * Compared against the ERRCODE field of an ERR reply in handleResponse; any other code is
     * ignored there.
     */
    static final int ERR_UPDATE_REQUIRED = 11;
    static final int ERR_POD_SN = 2;
    static final int ERR_POD_SN_INVALID = 10;
    static final int ERR_DEVICE_RESET = 12;
    /**
     * Return values of installDevice: no reader found, not activated (including failed or refused
     * activation), and activated with the config saved.
     */
    static final int STATUS_NO_READER = 0;
    static final int STATUS_NOT_ACTIVATED = 1;
    static final int STATUS_ACTIVATED = 2;

    /**
     * Default service root; readConfig replaces it when the AEROCloudURI property is present.
     */
    static String cloudBaseUrl = "https://cloud.example/flex";
    /**
     * Used only to build the updater download URL; sendRequest appends its own gateway path to
     * cloudBaseUrl instead.
     */
    final static String SERVICE_PATH = "/Extensions/epod/dwja.php";

    /**
     * Loaded in main before readConfig, because readConfig's error dialogs already read keys from
     * it.
     */
    public static ResourceBundle messages;
    /**
     * Fetched once at class load; setTrayImage takes the first icon from it.
     */
    final static SystemTray systemTray = SystemTray.getSystemTray();

    /**
     * Start-up order matters: paths, log and messages first, then the config, then the
     * single-instance port (which comes from the config), then the machine ID (whose type comes
     * from the config), then the server check.
     */
    public static void main(final String[] args) throws InterruptedException
    {

        // Check if MacOS
        isMac = isMacOs();
        // adjust path for MacOS
        if (isMac)
        {
            // Absolute location inside the app bundle, so it does not depend on the working
            // directory the app was started from.
            configPath = MAC_CONFIG_PATH;
            AppLog.setLogFile(MAC_LOG_PATH);
            // Points the Java smart-card layer at the system PC/SC framework; it is set before any
            // card access so the provider picks it up.
            System.setProperty("sun.security.smartcardio.library",
                    "/System/Library/Frameworks/PCSC.framework/Versions/Current/PCSC");
        } else
        {
            // Relative name, resolved against the process working directory.
            configPath = CONFIG_FILE_NAME;
            AppLog.setLogFile(LOG_FILE_NAME);
        }

        // PATCH_VERSION carries its own dot, so "1" + "." + "6" + ".4" logs as 1.6.4.
        AppLog.info("Start Application v " + MAJOR_VERSION + "." + MINOR_VERSION + PATCH_VERSION);

        // Messages
        messages = MessageBundles.load();

        // Read configuration file
        readConfig();

        // Check singleton instance.
        singleInstanceSocket = null;
        try
        {
            // Waits half a second before trying to bind the port.
            Thread.sleep(500);
            // Binding is the single-instance check: when another copy already holds the port the
            // constructor throws and this process exits with -1.
            singleInstanceSocket = new ServerSocket(singleInstancePort);
        }
        catch (final IOException e)
        {
            System.err.println("Application already running!");
            System.exit(-1);
        }

        // Exits with a dialog when the configured ID type is unsupported or yields an empty ID, so
        // nothing below runs without a machineId.
        verifyMachineId();

        // Check for version
        try
        {
            // Passing true allows one retry path: downloading a fresh updater on an
            // update-required reply, or backing up and resetting the identity on a reset reply.
            checkVersion(true);
        }
        catch (final Exception e)
        {
            // Bringing the shared root frame to front and on top makes the dialog visible even
            // though no window exists yet.
            JOptionPane.getRootFrame().toFront();
            JOptionPane.getRootFrame().setAlwaysOnTop(true);
            JOptionPane.showMessageDialog(JOptionPane.getRootFrame(),
                    "An error occurred while performing Check Version", "Card Reader App", JOptionPane.ERROR_MESSAGE);
            System.exit(-1);
        }

        AppLog.info("Start App Method");
        // Only schedules StartupTask on the event thread and returns, so main ends while the GUI
        // keeps the process alive.
        startGui();
    }

    /**
     * Starts the updater jar in a separate process, preferring the bundled Java runtime when its
     * executable exists and falling back to "java" from the PATH; on a successful start this
     * process exits with 0, on a start failure it returns and the app keeps running.
     */
    public static void launchUpdater()
    {
        AppLog.info("Application needs to be updated");
        System.out.println("Application needs to be updated");
        // Windows-style path resolved against the working directory, matching the relative updater
        // jar name.
        final String relPathJavaExe = ".\\jre\\bin\\java.exe";
        final String absPathJavaExe = "/Applications/ReaderApp.app/Contents/runtime/Contents/Home/bin/java";
        final String defaultJavaExe = "java";
        final String relPathUpdaterExe = UPDATER_JAR_NAME;
        final String absPathUpdaterExe = MAC_UPDATER_PATH;
        File f = null;
        String javaPath = null;
        String updaterPath = null;
        if (isMac)
        {
            // Bundled JRE and updater paths
            f = new File(absPathJavaExe);
            javaPath = absPathJavaExe;
            updaterPath = absPathUpdaterExe;
        } else
        {
            // Bundled JRE and updater paths
            f = new File(relPathJavaExe);
            javaPath = relPathJavaExe;
            updaterPath = relPathUpdaterExe;
        }
        // Only the existence of the bundled Java executable decides which command line runs; the
        // updater path is the same in both branches.
        if (f.exists())
        {
            // Use Reader App JRE
            String[] commands = {javaPath, "-jar", updaterPath};
            System.out.println("Run Updater from reader app self contained JRE");
            try
            {
                // exec starts the child without waiting for it, so this process can exit
                // immediately afterwards.
                Runtime.getRuntime().exec(commands);
            }
            catch (Exception e)
            {
                e.printStackTrace();
                AppLog.info("Error To Launch Updater");
                System.out.println("Error To Launch Updater");
                // Returning instead of exiting lets the caller's start-up continue on the current
                // version.
                return;
            }
            AppLog.info("Updater Launched");
            System.out.println("Updater Launched");
            // Ends this process right after the updater has been started.
            System.exit(0);
        } else
        {
            // Use system default JRE
            String[] commands = {defaultJavaExe, "-jar", updaterPath};
            System.out.println("Run Updater from default JRE");
            try
            {
                Runtime.getRuntime().exec(commands);
            }
            catch (Exception e)
            {
                e.printStackTrace();
                AppLog.info("Error To Launch Updater");
                System.out.println("Error To Launch Updater");
                return;
            }
            AppLog.info("Updater Launched");
            System.out.println("Updater Launched");
            System.exit(0);
        }
    }

    /**
     * Fetches the updater from cloudBaseUrl + SERVICE_PATH + "/type/upd" and writes it over the
     * local updater path; any network or file error is thrown to tryDownloadUpdater.
     */
    public static void downloadUpdater() throws IOException
    {
        AppLog.info("Downloading last version of Updater");
        URL download = new URL(cloudBaseUrl + SERVICE_PATH + "/type/upd");
        System.out.println(cloudBaseUrl + SERVICE_PATH + "/type/upd");
        String localPath = null;
        if (isMac)
        {
            localPath = MAC_UPDATER_PATH;
        } else
        {
            localPath = UPDATER_JAR_NAME;
        }
        try (InputStream inputStream = download.openConnection().getInputStream())
        {
            try (BufferedOutputStream outputStream = new BufferedOutputStream(new FileOutputStream(new File(localPath))))
            {
                // 32 KiB copy buffer; only the count bytes actually read in each pass are written,
                // so a short final read is handled.
                byte data[] = new byte[32768];
                int count;
                while ((count = inputStream.read(data)) != -1)
                {
                    outputStream.write(data, 0, count);
                }
                outputStream.flush();
            }
        }
    }

    /**
     * Get current CheckVersion
     */
    public static void checkVersion(boolean retry)
    {
        AppLog.info("CheckVersion");
        // HELO with empty ids2p and stream fields; a null serialNumber is sent as an empty PODSN
        // by sendRequest.
        final JSONObject jsonResponse = Start.sendRequest("HELO", "", serialNumber, "");
        handleResponse(jsonResponse, retry);
    }

    /**
     * Method that handles the server response
     */
    public static void handleResponse(final JSONObject response, boolean retry)
    {
        // Only CMD "ERR" triggers any action; every other reply returns silently, and a reply
        // without CMD makes getString throw a JSONException.
        if ((response.getString("CMD").equals("ERR")))
        {
            // App needs to be updated, open updater and close current app
            if (response.getInt("ERRCODE") == ERR_UPDATE_REQUIRED)
            {
                // With retry the old updater is deleted and re-downloaded first and launched only
                // if that worked; on a failed download the method returns and start-up carries on.
                // Without retry the jar already on disk is launched.
                if (retry)
                {
                    final boolean success = tryDownloadUpdater();
                    if (success)
                    {
                        launchUpdater();
                    }
                } else
                {
                    launchUpdater();
                }
            }
            // AppID or Logic device name reset case
            else if (response.getInt("ERRCODE") == ERR_DEVICE_RESET)
            {
                // On the first reset reply the identity is backed up, removed and checked again
                // with retry false, so a second reset reply exits instead of looping.
                if (retry)
                { // AppId has been changed or LDN
                    JOptionPane.getRootFrame().toFront();
                    JOptionPane.getRootFrame().setAlwaysOnTop(true);
                    JOptionPane.showMessageDialog(JOptionPane.getRootFrame(),
                            messages.getString("AppIDDeviceNameResetMessage"), "Card Reader App",
                            JOptionPane.INFORMATION_MESSAGE);
                    // Need to back-up old config, remove AppID and LDN from config file, and check version.
                    backupConfig();
                    resetConfig();
                    // At most one nested call: the recursive check passes false, which leads to
                    // exit or update rather than another reset.
                    checkVersion(false);
                } else
                {
                    JOptionPane.getRootFrame().toFront();
                    JOptionPane.getRootFrame().setAlwaysOnTop(true);
                    JOptionPane.showMessageDialog(JOptionPane.getRootFrame(), messages.getString("UsbAgentError"));
                    System.exit(-1);
                }
            } else if (response.getInt("ERRCODE") == ERR_POD_SN)
            { // pod SN error
                JOptionPane.getRootFrame().toFront();
                JOptionPane.getRootFrame().setAlwaysOnTop(true);
                JOptionPane.showMessageDialog(JOptionPane.getRootFrame(), messages.getString("PodSNError"));
                System.exit(-1);

            } else if (response.getInt("ERRCODE") == ERR_POD_SN_INVALID)
            { // pod SN invalid
                JOptionPane.getRootFrame().toFront();
                JOptionPane.getRootFrame().setAlwaysOnTop(true);
                JOptionPane.showMessageDialog(JOptionPane.getRootFrame(), messages.getString("PodSNInvalid"));
                System.exit(-1);
            }
        }
    }

    /**
     * Reset config file
     */
    private static void resetConfig()
    {
        try
        {
            // Clears the stored identity so the next HELO runs without a pod serial; when the file
            // is missing only the in-memory values are cleared.
            AppLog.info("Reset AppID and DeviceName of config file");
            final File configFile = new File(configPath);
            if (configFile.exists())
            {
                final Properties properties = new Properties();
                // The file is read completely and its stream closed before the FileOutputStream
                // below reopens it, because opening for writing truncates it.
                try (FileInputStream reader = new FileInputStream(configPath))
                {
                    properties.load(reader);
                    // Only these two keys go; the other properties are written back unchanged,
                    // though Properties.store does not keep their order or comments.
                    properties.remove("DeviceName");
                    properties.remove("SerialNumber");
                }
                try (OutputStream writer = new FileOutputStream(configFile))
                {
                    properties.store(writer, null);
                }
            }
            // session must already exist, which readConfig guarantees before any reply is handled.
            session.serialNumber = null;
            serialNumber = null;
            deviceName = "";
        }
        catch (Throwable t)
        {
            // Failures reach the caller unchecked, with their original type.
            throw sneakyThrow(t);
        }
    }

    /**
     * Back-up config file before removing AppID and LDN
     */
    private static void backupConfig()
    {
        try
        {
            // Copies the config byte for byte so the removed identity can be restored by hand; a
            // previous backup is overwritten, e.g. config.properties becomes
            // config.properties.bkp.
            AppLog.info("Creating a back-up of config file");
            final File originalConfigFile = new File(configPath);
            final File backUpConfigFile = new File(configPath + ".bkp");

            if (originalConfigFile.exists())
            {
                try (InputStream reader = new FileInputStream(originalConfigFile);
                     OutputStream writer = new FileOutputStream(backUpConfigFile))
                {
                    byte[] buf = new byte[8192];
                    int bytesRead;
                    // read returns -1 at end of file, which ends the loop; with a non-empty buffer
                    // it never returns 0.
                    while ((bytesRead = reader.read(buf)) > 0)
                    {
                        writer.write(buf, 0, bytesRead);
                    }
                }
            }
        }
        catch (Throwable t)
        {
            throw sneakyThrow(t);
        }
    }

    public static boolean tryDownloadUpdater()
    {
        // Returns true only when the download finished without an exception; any failure,
        // including one while deleting, yields false.
        boolean success = true;
        File updater = null;
        if (isMac)
        {
            updater = new File(MAC_UPDATER_PATH);
        } else
        {
            updater = new File(UPDATER_JAR_NAME);
        }
        try
        {
            // The old jar is removed first, so the file on disk afterwards comes only from the new
            // download.
            if (updater.exists())
            {
                // Erase current updater if exist to make sure it download the last version of it.
                updater.delete();
            }
            Start.downloadUpdater();
        }
        catch (Exception e)
        {
            // If updater doesn't download correctly just abort launchUpdater process.
            success = false;
            System.out.println("Error while downloading updater, aborting");
            AppLog.error("Error while downloading updater, aborting");
        }
        return success;
    }

    public static void verifyMachineId()
    {
        String biosCommand;
        boolean wrongMachineIdType = false;
        // PowerShell queries whose first output line is the value itself; only one of them runs,
        // depending on machineIdType.
        biosCommand = "powershell.exe Get-CimInstance -ClassName Win32_BIOS | Select-Object -ExpandProperty SerialNumber";
        String uuidCommand = "powershell.exe Get-CimInstance -ClassName Win32_ComputerSystemProduct | Select-Object -ExpandProperty UUID";
        // On macOS only UUID is allowed, read via system_profiler; elsewhere BIOS and UUID use
        // PowerShell and DISKDRIVE parses the disk listing; any other type, e.g. "DISK", is marked
        // unsupported.
        try
        {
            if (isMac)
            {
                // UUID
                if (machineIdType.equals(MACHINE_ID_UUID))
                {
                    machineId = getHardwareUuid();
                } else
                {
                    wrongMachineIdType = true;
                }
            } else
            {
                // BIOS, UUID or DISKDRIVE
                switch (machineIdType)
                {
                    case MACHINE_ID_BIOS:
                        machineId = runCommand(biosCommand);
                        break;
                    case MACHINE_ID_UUID:
                        machineId = runCommand(uuidCommand);
                        break;
                    case "DISKDRIVE":
                        machineId = getDiskDriveSerial();
                        break;
                    default:
                        wrongMachineIdType = true;
                }
            }
        }
        catch (IOException e)
        {
            // An IOException only prints a trace; machineId keeps its previous value, which at
            // start-up is empty, so the check below exits.
            e.printStackTrace();
        }
        if (wrongMachineIdType || StringUtils.isEmpty(machineId))
        {
            JOptionPane.getRootFrame().toFront();
            JOptionPane.getRootFrame().setAlwaysOnTop(true);
            // The text names the cause, e.g. "Unsupported MachineID: DISK" for a bad type or "BIOS
            // serial number is empty" when the query printed nothing.
            JOptionPane.showMessageDialog(JOptionPane.getRootFrame(), wrongMachineIdType?"Unsupported MachineID: " + machineIdType:machineIdType + " serial number is empty", "Card Reader App",
                    JOptionPane.ERROR_MESSAGE);
            System.exit(-1);
        }
    }

    private static String runCommand(String command) throws IOException
    {
        String line = "";
        String machineIdLocal = "";
        // The process output is read but the process is not waited for; only its first stdout line
        // is used.
        final Process powerShellProcess = Runtime.getRuntime().exec(command);
        try (final BufferedReader stdInput = new BufferedReader(new InputStreamReader(powerShellProcess.getInputStream())))
        {
            // A null first line becomes "" through trimToEmpty, so an empty result is reported
            // instead of throwing.
            line = StringUtils.trimToEmpty(stdInput.readLine());
            // IDs are capped at 40 characters: a 50-character serial keeps its first 40, a shorter
            // one is kept whole.
            machineIdLocal = line.substring(0, Math.min(line.length(), 40));
        }
        return machineIdLocal;
    }

    /**
     * Lists disks as Index, MediaType, SerialNumber rows, upper-cases them, and returns the serial
     * of the fixed hard disk with the lowest index, spaces removed and capped at 40 characters; an
     * empty string means no fixed disk was found.
     */
    protected static String getDiskDriveSerial()
    {
        final String command = "powershell.exe Get-CimInstance -ClassName Win32_DiskDrive | Select-Object Index, MediaType, SerialNumber";
        String diskDriveSerial = "";
        String line = "";
        String fixedHardDiskMedia = "FIXED HARD DISK MEDIA";

        Process process;
        try
        {
            process = Runtime.getRuntime().exec(command);
            StringBuilder result = new StringBuilder();

            try (BufferedReader stdInput = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8)))
            {
                while ((line = stdInput.readLine()) != null)
                {
                    // Upper-casing lets the media-type text and the serial be matched
                    // case-insensitively.
                    result.append(line.toUpperCase().trim()).append("\n");
                }
            }

            // The empty result passes straight through to verifyMachineId, which treats it as a
            // missing ID and exits.
            if (StringUtils.isEmpty(result.toString()) || !result.toString().contains(fixedHardDiskMedia))
            {
                AppLog.log((short) 0, fixedHardDiskMedia + " not found.");
            } else
            {
                String[] lines = result.toString().split("\\r?\\n");
                int lower = Integer.MAX_VALUE;
                for (String eachline : lines)
                {
                    if (eachline.contains(fixedHardDiskMedia))
                    {
                        // The index is the text before the media type with spaces removed; a
                        // non-numeric prefix throws NumberFormatException, which is rethrown
                        // below.
                        int index = Integer.parseInt(StringUtils.substringBefore(eachline, fixedHardDiskMedia).replace(" ", ""));
                        // Example: rows "1 FIXED HARD DISK MEDIA ABC 123" then "0 FIXED HARD DISK
                        // MEDIA XYZ" first set lower=1 and serial ABC123, then index 0 is lower,
                        // so the result is XYZ.
                        if (diskDriveSerial.isEmpty() || index < lower)
                        {
                            lower = index;
                            diskDriveSerial = StringUtils.substringAfter(eachline, fixedHardDiskMedia).replace(" ", "");
                        }
                    }
                }
            }
        }
        catch (Throwable t)
        {
            throw sneakyThrow(t);
        }
        return diskDriveSerial.substring(0, Math.min(diskDriveSerial.length(), 40));
    }

    protected static String getHardwareUuid()
    {
        final String macOsResult;
        final String hardwareUuidKey = "HARDWARE UUID:";
        String hardwareUuid = "";
        // Reads the hardware overview from system_profiler and takes the value after "Hardware
        // UUID:" on the first matching line, upper-cased, spaces removed and capped at 40
        // characters.
        try (InputStream stdInput = Runtime.getRuntime().exec(new String[]{"/usr/sbin/system_profiler", "SPHardwareDataType"}).getInputStream())
        {
            macOsResult = IOUtils.toString(stdInput, StandardCharsets.UTF_8).toUpperCase().trim();
            if (StringUtils.isEmpty(macOsResult) || !macOsResult.contains(hardwareUuidKey))
            {
                AppLog.log((short) 0, hardwareUuidKey + " not found.");
            } else
            {
                // The split accepts both LF and CRLF line ends, so the key is matched per line.
                String[] lines = macOsResult.split("\\r*\\n");
                for (String line : lines)
                {
                    if (line.contains(hardwareUuidKey))
                    {
                        hardwareUuid = StringUtils.substringAfter(line, hardwareUuidKey).replace(" ", "");
                        break;
                    }
                }
            }
        }
        catch (Throwable t)
        {
            throw sneakyThrow(t);
        }
        return hardwareUuid.substring(0, Math.min(hardwareUuid.length(), 40));
    }

    /**
     * Activate the device and store its Pod serial number
     */
    public static int installDevice()
    {
        try
        {
            AppLog.info("Making install");
            // Stays at not activated unless the server replies ACTIV, then acknowledges with ACK,
            // and the config is written.
            int lastOperationStatus = STATUS_NOT_ACTIVATED;

            JOptionPane.getRootFrame().toFront();
            JOptionPane.getRootFrame().setAlwaysOnTop(true);

            // The activation code is the fixed prefix followed by the generated serial; a
            // reader-less result is recognised by comparing the whole string.
            final String activationCode = ACTIVATION_PREFIX + new SerialGenerator().generate();

            // Case of empty SerialNumber : no reader connected
            // Waiting for reader connection
            if (activationCode.equals(ACTIVATION_PREFIX + SerialGenerator.NO_READER))
            {
                // Returns before any network call, so the caller can wait and try again once a
                // reader is connected.
                return STATUS_NO_READER;
            }
            AppLog.info("Send Helo");
            final JSONObject jsonResponse = Start.sendRequest("HELO", "", activationCode, "");
            if (jsonResponse.getString("CMD").equals("ACTIV"))
            {
                // The pod serial and device name are stored in the static fields as soon as the
                // ACTIV reply arrives, before the ACK check.
                serialNumber = jsonResponse.getString("PODSN");
                deviceName = jsonResponse.getString("DEVICENAME");
                final String ids2p = jsonResponse.getString("IDS2P");
                AppLog.info("Send ACTIV");
                JSONObject activationResponse = null;
                if (isMac)
                {
                    // The stream value is "||"-separated fields with the machine ID last, and the
                    // reader description differs per platform.
                    activationResponse = Start.sendRequest("ACTIV", ids2p, activationCode,
                            "ACS ACR1281 1S Dual Reader(2)||1.6|| ||" + machineId);
                } else
                {
                    activationResponse = Start.sendRequest("ACTIV", ids2p, activationCode,
                            "ACS ACR128U PICC Interface 0||1.6|| ||" + machineId);
                }
                if (activationResponse.getString("CMD").equals("ACK"))
                {
                    final File configFile = new File(configPath);
                    Properties prop = new Properties();
                    if (configFile.exists())
                    {
                        try (FileInputStream in = new FileInputStream(configPath))
                        {
                            prop.load(in);
                        }
                        // Existing keys are loaded before the file is deleted, so they survive the
                        // rewrite along with the three identity keys set below.
                        configFile.delete();
                    }
                    prop.setProperty("SerialNumber", serialNumber);
                    prop.setProperty("DeviceName", deviceName);
                    // The version stored is only major.minor, e.g. "1.6", the same form readConfig
                    // compares against.
                    prop.setProperty("Version", MAJOR_VERSION + "." + MINOR_VERSION);
                    try (OutputStream writer = new FileOutputStream(configPath))
                    {
                        prop.store(writer, null);
                        writer.close();
                        // Set only after store completes; a write failure is printed and the
                        // method still returns not activated.
                        lastOperationStatus = STATUS_ACTIVATED;
                    }
                    catch (final FileNotFoundException e)
                    {
                        System.out.println("ERR : " + e.getMessage());
                    }
                    catch (final Exception e)
                    {
                        System.out.println("ERR : " + e.getMessage());
                    }
                }
            }
            AppLog.info("End Install");
            return lastOperationStatus;
        }
        catch (Throwable t)
        {
            throw sneakyThrow(t);
        }
    }

    /**
     * Load config file.
     */
    static void readConfig()
    {
        // Loads the properties into the static fields, rewrites Version when it is missing or
        // stale, applies defaults and overrides, then builds session; any missing file or read
        // error ends the process.
        AppLog.info("Read Conf");
        final Properties prop = new Properties();
        String clientId;
        File configFile = new File(configPath);
        // A missing file shows a dialog and exits, which relies on messages having been loaded
        // before this method.
        if (!configFile.exists())
        {
            JOptionPane.showMessageDialog(null, messages.getString("EmptyConfigFile"),
                    messages.getString("lbAppName"), JOptionPane.ERROR_MESSAGE);
            AppLog.log((short) 0, "Config file not found");
            System.exit(-1);
        }
        try (FileInputStream configReader = new FileInputStream(configPath))
        {
            prop.load(configReader);
            // getProperty returns null for absent keys, so each of these fields may be null.
            clientId = prop.getProperty("ClientID");
            deviceName = prop.getProperty("DeviceName");
            serialNumber = prop.getProperty("SerialNumber");
            language = prop.getProperty("Language");
            cloudUri = prop.getProperty("AEROCloudURI");
            machineIdType = prop.getProperty("MachineID");
            final String minVersion = MAJOR_VERSION + "." + MINOR_VERSION;

            // Example: a file with Version=1.5 is rewritten with Version=1.6; if that write fails
            // it is only logged and start-up continues.
            if (!prop.containsKey("Version") || !minVersion.equals(prop.getProperty("Version")))
            {
                prop.setProperty("Version", minVersion);
                try (OutputStream writer = new FileOutputStream(configPath))
                {
                    prop.store(writer, null);
                }
                catch (Exception e)
                {
                    AppLog.log((short) 2, "Unable to update config properties file with correct Version");
                }
                AppLog.info("App Version missing/incorrect, updated to " + minVersion);
            }

            // Any present AEROCloudURI value, even an empty one, replaces the default service
            // root.
            if (cloudUri != null)
            {
                cloudBaseUrl = cloudUri;
                AppLog.info("Using ENV : " + cloudBaseUrl);
            }
            // A missing or empty MachineID falls back to the platform default, so verifyMachineId
            // never sees a null type.
            if (StringUtils.isEmpty(machineIdType))
            {
                if (isMac)
                {
                    AppLog.info("MachineID missing in config file, defaulted to UUID");
                    machineIdType = MACHINE_ID_UUID;

                } else
                {
                    AppLog.info("MachineID missing in config file, defaulted to BIOS");
                    machineIdType = MACHINE_ID_BIOS;
                }
            }

            singleInstancePort = 1044; // default
            if (prop.getProperty("SingleInstancePort") != null)
            {
                // A non-numeric value throws NumberFormatException, which the IOException handler
                // below does not catch, so it leaves main.
                singleInstancePort = Integer.parseInt(prop.getProperty("SingleInstancePort"));
                AppLog.info("Using Port : " + singleInstancePort);
            }
            // Built after all values are read, so session mirrors the file as loaded.
            session = new AppSettings(clientId, deviceName, serialNumber, language);
            messages = MessageBundles.load();
        }
        catch (final IOException ex)
        {
            // TODO i18n
            System.out.println("Attenzione, non e' presente il file di configurazione : " + ex);
            AppLog.log((short) 0, "Config file not found");
            JOptionPane.showMessageDialog(null,
                    messages.getString("CheckVersion") + "\r\n" + messages.getString("PleaseRetry"),
                    messages.getString("lbAppName"), JOptionPane.ERROR_MESSAGE);
            // Read failures end start-up after the dialog.
            System.exit(-1);
        }
    }

    public static void startGui()
    {
        try
        {
            // Forces the cross-platform Metal look; if it cannot be set, the trace is printed and
            // the default look stays.
            UIManager.setLookAndFeel("javax.swing.plaf.metal.MetalLookAndFeel");
        }
        catch (UnsupportedLookAndFeelException e1)
        {
            e1.printStackTrace();
        }
        catch (IllegalAccessException e1)
        {
            e1.printStackTrace();
        }
        catch (InstantiationException e1)
        {
            e1.printStackTrace();
        }
        catch (ClassNotFoundException e1)
        {
            e1.printStackTrace();
        }
        // Turns off Metal's bold fonts; this is set before the GUI is built so new components use
        // it.
        UIManager.put("swing.boldMetal", Boolean.FALSE);
        // StartupTask runs later on the event dispatch thread; this call returns immediately.
        SwingUtilities.invokeLater(new StartupTask());
    }

    private static boolean isMacOs()
    {
        // Lower-casing with the English locale keeps the match independent of the user's default
        // locale, e.g. "Mac OS X" contains "mac".
        return System.getProperty("os.name").toLowerCase(Locale.ENGLISH).contains("mac");
    }

    /**
     * Shows the error-state icon with a small menu (version, verification code, separator, exit)
     * built on the shared trayMenu; if the tray is unsupported or the icon cannot be added,
     * nothing is added to the menu.
     */
    static void setupTrayIcon()
    {
        if (!SystemTray.isSupported())
        {
            System.out.println("SystemTray is not supported");
            AppLog.log((short) 2, "SystemTray is not supported");
            return;
        }

        final Image image = loadImage("/tray-icon-err.png", "tray icon err");
        final TrayIcon trayIcon = new TrayIcon(image);
        trayIcon.setToolTip(messages.getString("lbAppName"));
        trayIcon.setPopupMenu(trayMenu);

        try
        {
            systemTray.add(trayIcon);
        }
        catch (final AWTException e)
        {
            System.out.println("TrayIcon could not be added.");
            AppLog.log((short) 2, "TrayIcon could not be added");
            return;
        }

        // The label appends the full version, e.g. "1.6.4", to the localized prefix.
        final MenuItem version = new MenuItem(
                messages.getString("MenuItemSoftwareVersion") + MAJOR_VERSION + "." + MINOR_VERSION + PATCH_VERSION);
        final MenuItem sVerificationItem = new MenuItem(messages.getString("MenuItemVerificationCode"));
        final MenuItem exitItem = new MenuItem(messages.getString("MenuItemExit"));

        trayMenu.add(version);
        trayMenu.add(sVerificationItem);
        trayMenu.addSeparator();
        trayMenu.add(exitItem);

        // Listeners are attached only after the icon was added, since a failed add returns early.
        sVerificationItem.addActionListener(new ShowCodeListener(sVerificationItem, trayIcon));
        exitItem.addActionListener(new ExitListener());
    }

    static void showTrayMenu()
    {
        if (!SystemTray.isSupported())
        {
            System.out.println("SystemTray is not supported");
            AppLog.log((short) 2, "SystemTray is not supported");

            return;
        }
        final Image image = loadImage("/tray-icon.png", "tray icon");

        final TrayIcon trayIcon = new TrayIcon(image);

        final MenuItem disconnectItem = new MenuItem(messages.getString("MenuItemDisconnect"));
        final MenuItem statusItem = new MenuItem(messages.getString("MenuItemStatusN"));
        final MenuItem lastConnection = new MenuItem(messages.getString("MenuItemLastConn"));
        final MenuItem serial = new MenuItem(messages.getString("MenuItemSerial") + session.serialNumber);
        final MenuItem appName = new MenuItem(messages.getString("lbAppName") + ": " + session.deviceName);
        final MenuItem supporto = new MenuItem("support@vendor.example");
        final MenuItem version = new MenuItem(
                messages.getString("MenuItemSoftwareVersion") + MAJOR_VERSION + "." + MINOR_VERSION + PATCH_VERSION);
        final MenuItem sVerificationItem = new MenuItem(messages.getString("MenuItemVerificationCode"));
        final MenuItem sExitItem = new MenuItem(messages.getString("MenuItemExit"));

        // Drops the items added by setupTrayIcon so the indexes below start at 0.
        trayMenu.removeAll();

        trayMenu.add(appName);
        trayMenu.add(version);
        trayMenu.add(serial);
        trayMenu.addSeparator();
        trayMenu.add(statusItem);
        trayMenu.addSeparator();
        trayMenu.add(lastConnection);
        trayMenu.addSeparator();
        trayMenu.add(sVerificationItem);
        trayMenu.addSeparator();
        trayMenu.add(sExitItem);
        trayIcon.setPopupMenu(trayMenu);
        trayIcon.setToolTip(messages.getString("lbAppName"));
        try
        {
            systemTray.add(trayIcon);
        }
        catch (final AWTException e)
        {
            System.out.println("TrayIcon could not be added.");
            AppLog.log((short) 2, "TrayIcon could not be added");
            return;
        }

        // The controller is shown only after the icon was added, since a failed add returns early.
        final TrayController trayController = TrayController.getInstance();

        sVerificationItem.addActionListener(new VerificationListener(trayController));

        trayController.show();
        supporto.addActionListener(new AboutListener());

        // Exit pressed. Close dialog and program
        sExitItem.addActionListener(new ExitActionListener(trayController, trayIcon));

    }

    public static void setVerificationLabel(String label)
    {
        // Relabels the item at index 6, which in the showTrayMenu layout is the last-connection
        // entry; with only the setupTrayIcon menu the index is out of range and getItem throws.
        final MenuItem item = trayMenu.getItem(6);
        item.setLabel(label);
    }

    public static void setStatusLabel(String label)
    {
        // Index 4 is the status entry in the showTrayMenu layout, so that method must have run
        // first.
        final MenuItem item = trayMenu.getItem(4);
        item.setLabel(label);
    }

    public static void setSerialLabel(String label)
    {
        final MenuItem item = trayMenu.getItem(2);
        // Index 2 is the serial entry; the localized prefix is kept and only the value after it
        // changes.
        item.setLabel(messages.getString("MenuItemSerial") + label);
    }

    public static void setTrayImage(String path)
    {
        // Changes the first icon the system tray reports; with no icon added the array is empty
        // and this throws.
        final TrayIcon icon = systemTray.getTrayIcons()[0];

        final Image newImage = loadImage(path, messages.getString("lbAppName"));
        icon.setImage(newImage);

    }

    public static Image loadImage(String path, String desc)
    {
        // The path is looked up on the classpath relative to this class, so a leading slash means
        // the resource root.
        URL imageURL = Start.class.getResource(path);

        if (imageURL == null)
        {
            AppLog.log((short) 0, "Resource not found: " + path);
            System.err.println("Resource not found: " + path);
            // A missing resource gives null rather than an exception, so callers receive a null
            // image.
            return null;
        }
        return (new ImageIcon(imageURL, desc)).getImage();
    }

    /**
     * Send Request to Web Service
     */
    public static JSONObject sendRequest(final String cmd, final String ids2p, final String serialNumber,
                                         final String streamReader)
    {
        // POSTs a JSON body to cloudBaseUrl + "/Extensions/epod/gw.php" and returns the parsed
        // reply; the request carries an MD5 hash of serial, command, timestamp and a fixed salt,
        // and every failure is rethrown unchecked.
        try (final CloseableHttpClient httpclient = HttpClientBuilder.create().build())
        {
            final String url = cloudBaseUrl + "/Extensions/epod/gw.php";
            final String salt = "HASH_SALT_PLACEHOLDER";
            String podSn = serialNumber;

            final String fixedSoftVersion = MAJOR_VERSION + "." + MINOR_VERSION;

            // Local time in the default time zone; the same text goes into the hash and the DT
            // field, so both sides can recompute the hash.
            final DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            final Date date = Calendar.getInstance().getTime();
            final String dt = dateFormat.format(date);

            // A null serial becomes "", so the hash and PODSN agree, e.g. the HELO before
            // activation hashes "HELO" + dt + salt.
            if (podSn == null)
                podSn = "";

            final String hashSrc = podSn + cmd + dt + salt;
            final MessageDigest md = MessageDigest.getInstance("MD5");
            // getBytes uses the platform default charset for the hash input.
            md.update(hashSrc.getBytes());
            byte[] digest = md.digest();
            // The 16-byte digest becomes 32 lowercase hex characters.
            final String hash = DatatypeConverter.printHexBinary(digest).toLowerCase();

            final JSONObject json = new JSONObject();
            json.put("CMD", cmd);
            json.put("PODSN", podSn);
            json.put("STATE", "BUTTON");
            json.put("IDS2P", ids2p);
            json.put("CARDTECH", "");
            json.put("SILICONID", "");
            json.put("STREAM", streamReader);
            json.put("HWVER", "");
            json.put("SWVER", fixedSoftVersion);
            json.put("FWVER", "");
            json.put("SYSVER", machineId);
            json.put("HASH", hash);
            json.put("DT", dt);

            System.out.println("Json ==> : " + json.toString());
            AppLog.info("Json ==> : " + json.toString());
            // The whole JSON text is the body, sent with the header set just below.
            final StringEntity entity = new StringEntity(json.toString());
            final HttpPost httpPost = new HttpPost(url);
            httpPost.addHeader("content-type", "application/x-www-form-urlencoded");
            httpPost.setEntity(entity);
            HttpResponse response = null;
            try
            {
                response = httpclient.execute(httpPost);
            }
            catch (Exception e)
            {
                JOptionPane.getRootFrame().toFront();
                JOptionPane.getRootFrame().setAlwaysOnTop(true);
                JOptionPane.showMessageDialog(JOptionPane.getRootFrame(), "An error occured while contacting the server",
                        messages.getString("lbAppName"), JOptionPane.ERROR_MESSAGE);
                // This exception is caught by the outer handler and rethrown through sneakyThrow,
                // so callers see it unchecked after the dialog.
                throw new Exception("An error occured while contacting the server");
            }
            final String responseString = EntityUtils.toString(response.getEntity(), "UTF-8");
            AppLog.info("Response string : " + responseString);
            httpclient.close();
            // A reply that is not a JSON object makes this constructor throw, which also reaches
            // the caller unchecked.
            final JSONObject jsonObj = new JSONObject(responseString);
            System.out.println("Json <== : " + jsonObj.toString());
            AppLog.info("Json <== : " + jsonObj.toString());
            return jsonObj;
        }
        catch (Throwable t)
        {
            throw sneakyThrow(t);
        }
    }

    // Rethrows any throwable, checked or not, without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
    {
        // The cast is erased at runtime, so the original throwable propagates unchanged while T is
        // inferred as an unchecked type at each call; the RuntimeException return type lets
        // callers write "throw sneakyThrow(t)", so the compiler treats that path as ending.
        throw (T) thrown;
    }
}
