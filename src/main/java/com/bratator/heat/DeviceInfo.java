/*
 * Plain serializable record of one thermostat. probeList fills it, ProbeDeviceActivity merges it
 * into the history list, and FileManager writes whole lists of it.
 */
package com.bratator.heat;

import java.io.Serializable;

/**
 * One thermostat as the app keeps it: saved in the device and history lists, handed to the SDK.
 */
public class DeviceInfo implements Serializable {
    /**
     * Kept fixed so that lists written earlier still deserialize while the fields stay compatible.
     */
    private static final long serialVersionUID = 1L;
    public String mac;
    public String name;
    /**
     * Sent together with the mac when the device is added to the SDK.
     */
    public String key;
    public String password;
    /**
     * 0 shows as unlocked in the probe list, and any other value shows as locked.
     */
    public int lock;
    /**
     * Filled from the probe answer's "hardware" value.
     */
    public int type;
    public int subdevice;

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public int getLock() {
        return lock;
    }

    public void setLock(int lock) {
        this.lock = lock;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public int getSubdevice() {
        return subdevice;
    }

    public void setSubdevice(int subdevice) {
        this.subdevice = subdevice;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }
}
