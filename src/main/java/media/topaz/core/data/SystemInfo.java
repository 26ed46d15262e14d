/*
 * Snapshot of app, operating system, device and screen details, filled once through the
 * constructor with no setters; toString prints every field except capabilities.
 */
package media.topaz.core.data;

public class SystemInfo {


    private String appVersion;
    private String os;
    private String osVersion;
    private String deviceModel;
    private String screenResolution;
    private String screenPhysicalResolution;
    private Orientation screenOrientation;
    private boolean showDebugInformation;
    private PlayerCapabilities capabilities;

    /**
     * The parameter order differs from the field order, and several neighbouring parameters are
     * Strings, so swapped arguments compile without error.
     */
    public SystemInfo(boolean showDebugInformation,
                      String appVersion,
                      String os, String osVersion, String deviceModel,
                      String screenResolution, String screenPhysicalResolution,
                      PlayerCapabilities capabilities,
                      Orientation screenOrientation) {
        this.showDebugInformation = showDebugInformation;
        this.appVersion = appVersion;
        this.os = os;
        this.osVersion = osVersion;
        this.deviceModel = deviceModel;
        this.screenResolution = screenResolution;
        this.screenPhysicalResolution = screenPhysicalResolution;
        this.capabilities = capabilities;
        this.screenOrientation = screenOrientation;
    }

    @Override
    public String toString() {
        return "SystemInfo{" +
                "showDebugInformation='" + showDebugInformation + '\'' +
                ", appVersion='" + appVersion + '\'' +
                ", os='" + os + '\'' +
                ", osVersion='" + osVersion + '\'' +
                ", deviceModel='" + deviceModel + '\'' +
                ", screenResolution='" + screenResolution + '\'' +
                ", screenPhysicalResolution='" + screenPhysicalResolution + '\'' +
                ", screenOrientation=" + screenOrientation +
                '}';
    }
}
