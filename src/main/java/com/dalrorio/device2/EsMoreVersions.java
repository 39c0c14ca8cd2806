/*
 * Rules for es-more drones: once the base load test has run, onVersionsLoaded swaps in the esmore_
 * meta-data keys and the update/esmore/ folder and registers calibration and snap_hint checks that
 * return true. A reported fc version that is non-empty and not E03D-000000 triggers the fc type
 * and bootloader requests.
 */
package com.dalrorio.device2;

import android.content.Context;

public class EsMoreVersions extends DroneVersions {
    public EsMoreVersions(Context context) {
        super(context);
    }

    @Override
    protected void onVersionsLoaded() {
        // Calling super first sets loadState; the keys change before the listener is told.
        super.onVersionsLoaded();

        camVersionKey = "esmore_cam_version";
        fcVersionKey = "esmore_fc_version";
        opVersionKey = "esmore_op_version";
        updateDirectory = "update/esmore/";
        camFileKey = "esmore_cam_file";
        fcFileKey = "esmore_fc_file";
        opFileKey = "esmore_op_file";

        addFeatureCheck("calibration", new EsMoreCalibrationCheck());
        addFeatureCheck("snap_hint", new EsMoreSnapHintCheck());
    }

    @Override
    public boolean needsFcUpdate() {
        // Both needs*Update methods here share this test: false for null, empty or the literal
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

    private class EsMoreCalibrationCheck implements FeatureCheck {

        @Override
        public boolean isAvailable() {
            return true;
        }
    }

    private class EsMoreSnapHintCheck implements FeatureCheck {

        @Override
        public boolean isAvailable() {
            return true;
        }
    }
}
