/*
 * Compares the drone's cam and fc versions against fixed thresholds to decide which extra requests
 * run, which features exist and which update paths apply. onVersionsLoaded switches to the
 * quasavo_ keys and folder, then registers two feature checks and two version checks that
 * anyCheckPasses scans.
 */
package com.dalrorio.device2;

import android.content.Context;

/**
 * QuasaVo rules: its own meta-data keys and update folder, plus separate FC entries when the FC
 * type is "3CCF".
 */
public class QuasaVoVersions extends DroneVersions {
    public QuasaVoVersions(Context context) {
        super(context);
    }

    @Override
    protected void onVersionsLoaded() {
        super.onVersionsLoaded();

        camVersionKey = "quasavo_cam_version";
        fcVersionKey = "quasavo_fc_version";
        opVersionKey = "quasavo_op_version";
        updateDirectory = "update/quasavo/";
        camFileKey = "quasavo_cam_file";
        fcFileKey = "quasavo_fc_file";
        opFileKey = "quasavo_op_file";

        addFeatureCheck("calibration", new CalibrationCheck());
        addFeatureCheck("snap_hint", new SnapHintCheck());

        addVersionCheck(new OldFcCheck());
        addVersionCheck(new NewFcCheck());
    }

    @Override
    public String getFcVersionMeta() {
        // fcType is only fetched when needsFcUpdate held during load, so both conditions are
        // tested; "3CCF" selects the quasavo_fc_gd_version entry.
        if (needsFcUpdate() && "3CCF".equals(getFcType())) {
            return appInfo.metaData.getString("quasavo_fc_gd_version");
        }
        return super.getFcVersionMeta();
    }

    @Override
    public String getFcFilePath() {
        // Uses the same file-name key as the default path; only the folder differs,
        // update/quasavo/gd/.
        if (needsFcUpdate() && "3CCF".equals(getFcType())) {
            return "update/quasavo/gd/" + appInfo.metaData.getString(fcFileKey);
        }
        return super.getFcFilePath();
    }

    @Override
    public boolean needsFcUpdate() {
        // Both must be EQUAL or GREATER: cam SLFC-2.2.4-170812 10:17:15 with fc SLFD-2.0.5-170901
        // 00:00:00 gives EQUAL and GREATER, so true. A missing version gives NOT_EQUAL and so
        // false.
        int camRet = VersionUtils.compareVersions(getCamVersion(), "SLFC-2.2.4-170812 10:17:15");
        int fcRet = VersionUtils.compareVersions(getFcVersion(), "SLFD-2.0.5-170814 00:00:00");
        return (camRet == VersionUtils.EQUAL || camRet == VersionUtils.GREATER)
                && (fcRet == VersionUtils.EQUAL || fcRet == VersionUtils.GREATER);
    }

    @Override
    public boolean needsBootloaderUpdate() {
        // Same shape with later thresholds: a cam at SLFC-2.2.4 gives LESS, so the bootloader
        // request is skipped even when the fc type request runs.
        int camRet = VersionUtils.compareVersions(getCamVersion(), "SLFC-2.2.5-170906 00:00:00");
        int fcRet = VersionUtils.compareVersions(getFcVersion(), "SLFD-2.0.5-170906 00:00:00");
        return (camRet == VersionUtils.EQUAL || camRet == VersionUtils.GREATER)
                && (fcRet == VersionUtils.EQUAL || fcRet == VersionUtils.GREATER);
    }

    private class CalibrationCheck implements FeatureCheck {

        @Override
        public boolean isAvailable() {
            int fcRet = VersionUtils.compareVersions(getFcVersion(), "SLFD-2.0.2-170505 13:09:38");
            return (fcRet == VersionUtils.EQUAL || fcRet == VersionUtils.GREATER);
        }
    }

    private class SnapHintCheck implements FeatureCheck{

        @Override
        public boolean isAvailable() {
            int camRet = VersionUtils.compareVersions(getCamVersion(), "SLFC-2.2.1-000000 00:00:00");
            return (camRet == VersionUtils.EQUAL || camRet == VersionUtils.GREATER);
        }
    }

    private class OldFcCheck implements VersionCheck {

        @Override
        public boolean isSatisfied() {
            // Compares the app's bundled fc version, possibly the gd entry, with the drone's cam:
            // bundled SLFD-2.0.5 and cam SLFC-2.2.0 give GREATER and LESS, so true.
            int fcRet = VersionUtils.compareVersions(
                    getFcVersionMeta(), "SLFD-2.0.4-170607 13:36:31");
            int camRet = VersionUtils.compareVersions(getCamVersion(), "SLFC-2.2.1-170607 16:40:27");
            return (fcRet == VersionUtils.EQUAL || fcRet == VersionUtils.GREATER)
                    && camRet == VersionUtils.LESS;
        }
    }

    private class NewFcCheck implements VersionCheck{

        @Override
        public boolean isSatisfied() {
            // Same test with the thresholds that needsFcUpdate uses; anyCheckPasses is true if
            // either check holds.
            int fcRet = VersionUtils.compareVersions(
                    getFcVersionMeta(), "SLFD-2.0.5-170814 00:00:00");
            int camRet = VersionUtils.compareVersions(getCamVersion(), "SLFC-2.2.4-170812 10:17:15");
            return (fcRet == VersionUtils.EQUAL || fcRet == VersionUtils.GREATER)
                    && camRet == VersionUtils.LESS;
        }
    }
}
