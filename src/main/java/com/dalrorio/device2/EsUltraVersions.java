/*
 * Rules for es-ultra drones: when a load finishes, onVersionsLoaded applies the esultra_ meta-data
 * keys and the update/esultra/ folder and registers calibration and snap_hint checks that return
 * true. The fc type and bootloader requests follow any non-empty fc version other than
 * E03D-000000.
 */
package com.dalrorio.device2;

import android.content.Context;

public class EsUltraVersions extends DroneVersions {
    public EsUltraVersions(Context context) {
        super(context);
    }

    @Override
    protected void onVersionsLoaded() {
        // super runs first to set loadState; the new keys are set before the listener is called.
        super.onVersionsLoaded();

        camVersionKey = "esultra_cam_version";
        fcVersionKey = "esultra_fc_version";
        opVersionKey = "esultra_op_version";
        updateDirectory = "update/esultra/";
        camFileKey = "esultra_cam_file";
        fcFileKey = "esultra_fc_file";
        opFileKey = "esultra_op_file";

        addFeatureCheck("calibration", new EsUltraCalibrationCheck());
        addFeatureCheck("snap_hint", new EsUltraSnapHintCheck());
    }

    @Override
    public boolean needsFcUpdate() {
        // Shared by both needs*Update methods: false when the fc version is null, empty or exactly
        // E03D-000000.
        String version = getFcVersion();
        return version != null
                && version.length() > 0
                && !"E03D-000000".equals(version);
    }

    @Override
    public boolean needsBootloaderUpdate() {
        String version = getFcVersion();
        return version != null
                && version.length() > 0
                && !"E03D-000000".equals(version);
    }

    private class EsUltraCalibrationCheck implements FeatureCheck {

        @Override
        public boolean isAvailable() {
            return true;
        }
    }

    private class EsUltraSnapHintCheck implements FeatureCheck {

        @Override
        public boolean isAvailable() {
            return true;
        }
    }
}
