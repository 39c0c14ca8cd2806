package com.dalrorio.camera;

/**
 * The drone's three firmware versions: camera, flight controller and optical flow.
 */
public class ElanVersion {
    public final String camVersion;
    public final String fcVersion;
    public final String opVersion;

    public ElanVersion(String camVersion, String fcVersion, String opVersion) {
        this.camVersion = camVersion;
        this.fcVersion = fcVersion;
        this.opVersion = opVersion;
    }

    @Override
    public String toString() {
        return camVersion + "," + fcVersion + "," + opVersion;
    }
}
