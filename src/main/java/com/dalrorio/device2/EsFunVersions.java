/*
 * Rules for es-fun drones: after the base load test, onVersionsLoaded switches to the esfun_
 * meta-data keys and the update/esfun/ folder and registers calibration and snap_hint checks that
 * return true. The fc type and bootloader requests run whenever a non-empty fc version other than
 * E03D-000000 was reported.
 */
package com.dalrorio.device2;

import android.content.Context;

public class EsFunVersions extends DroneVersions {
    public EsFunVersions(Context context) {
        super(context);
    }

    @Override
    protected void onVersionsLoaded() {
        // super first sets loadState; the keys below are in place before the listener runs.
        super.onVersionsLoaded();

        camVersionKey = "esfun_cam_version";
        fcVersionKey = "esfun_fc_version";
        opVersionKey = "esfun_op_version";
        updateDirectory = "update/esfun/";
        camFileKey = "esfun_cam_file";
        fcFileKey = "esfun_fc_file";
        opFileKey = "esfun_op_file";

        addFeatureCheck("calibration", new EsFunCalibrationCheck());
        addFeatureCheck("snap_hint", new EsFunSnapHintCheck());
    }

    @Override
    public boolean needsFcUpdate() {
        // Null, empty or the literal E03D-000000 means no request; needsBootloaderUpdate applies
        // the same test.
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

    private class EsFunCalibrationCheck implements FeatureCheck {

        @Override
        public boolean isAvailable() {
            return true;
        }
    }

    private class EsFunSnapHintCheck implements FeatureCheck {

        @Override
        public boolean isAvailable() {
            return true;
        }
    }


}
