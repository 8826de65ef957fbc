/*
 * Holds four session values as plain mutable fields; MessageBundles reads language from it, and
 * TrayController sends serialNumber with each HELO.
 */
package core;

/**
 * Settings of the running session, read from config.properties.
 */
public class AppSettings
{
    public String clientId;
    public String deviceName;
    public String serialNumber;
    public String language;

    public AppSettings(String clientId, String deviceName, String serialNumber, String language)
    {
        this.clientId = clientId;
        this.deviceName = deviceName;
        this.serialNumber = serialNumber;
        this.language = language;
    }
}
