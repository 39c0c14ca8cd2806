package com.dalrorio.device;

/**
 * This device will be loaded, when:
 * - The system not connected
 * - The connected WIFI filed with unmatched prefix.
 */
public class DefaultDevice extends DeviceModel {
    
    /**
     * Mode 0 with preview and WiFi off; autoStart is on, unlike the base default.
     */
    public DefaultDevice() {
        // invalid no preview
        mode = 0;
        previewEnabled = false;
        wifiEnabled = false;
        autoStart = true;
    }
}
