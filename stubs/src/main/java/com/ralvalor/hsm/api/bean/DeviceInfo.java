/*
 * Stand-in for the HSM SDF SDK's device information.
 */
package com.ralvalor.hsm.api.bean;

public class DeviceInfo {
    private String deviceName;
    private String deviceSerial;

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public void setDeviceSerial(String deviceSerial) {
        this.deviceSerial = deviceSerial;
    }

    @Override
    public String toString() {
        return "DeviceInfo{deviceName=" + deviceName + ", deviceSerial=" + deviceSerial + "}";
    }
}
