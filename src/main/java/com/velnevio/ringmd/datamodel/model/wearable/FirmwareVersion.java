/*
 * Pairs a firmware version string with the address of its package, both read-only; no method here
 * sets either field.
 */
package com.velnevio.ringmd.datamodel.model.wearable;

/**
 * The latest band firmware: its version and where its DFU package is downloaded from.
 */
public class FirmwareVersion {
    private String version;
    private String firmware_url;

    public String getFirmwareUrl() {
        return firmware_url;
    }

    public String getVersion() {
        return version;
    }
}
