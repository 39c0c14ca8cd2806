package com.dalrorio.device;

/**
 * Legacy device, for this kind of device:
 * 
 * - It use channel 0 as default connection
 * 
 */
class LegacyDevice extends DeviceModel {
    LegacyDevice() {
        channel = 0;
    }

    /**
     * Equality is by type only, so any two LegacyDevice objects compare equal.
     */
    @Override
    public boolean equals(Object obj) {
        return obj instanceof LegacyDevice;
    }
}
