/* Stand-in for the lock SDK's lock versions. */
package cc.makepower.blesdk.bean;

public class BleInfoEntity {

    private String firmwareVersion;
    private String hardwareVersion;

    public String getFirmwareVersion() {
        return firmwareVersion;
    }

    public void setFirmwareVersion(String firmwareVersion) {
        this.firmwareVersion = firmwareVersion;
    }

    public String getHardwareVersion() {
        return hardwareVersion;
    }

    public void setHardwareVersion(String hardwareVersion) {
        this.hardwareVersion = hardwareVersion;
    }
}
