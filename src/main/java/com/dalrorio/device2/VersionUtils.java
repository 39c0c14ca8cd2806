/*
 * Compares dash-separated version strings and builds a short display form from the three firmware
 * versions. compareVersions returns one of the int codes below; formatVersion cuts the numeric
 * part out of each string.
 */
package com.dalrorio.device2;

import android.util.Log;

import com.dalrorio.camera.ElanVersion;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class VersionUtils {
    /**
     * NOT_EQUAL covers unusable or mismatched current input, UNKNOWN an empty reference version.
     */
    public final static int NOT_EQUAL = 3;
    public final static int GREATER = 1;
    public final static int EQUAL = 0;
    public final static int LESS = 2;
    public final static int UNKNOWN = 4;

    // Compares versions of the form "MODEL-x.y.z-date" by their digits
    public static int compareVersions(String currentVersion, String supportedVersion) {
        // The current version is tested first, so with both empty the result is NOT_EQUAL, not
        // UNKNOWN.
        if (currentVersion == null || currentVersion.equals("")) {
            Log.e("VersionUtils", "version empty");
            return NOT_EQUAL;
        } else if (supportedVersion == null || supportedVersion.equals("")) {
            Log.e("VersionUtils", "support version empty");
            return UNKNOWN;
        }

        String[] currents = currentVersion.split("-");
        String[] supports = supportedVersion.split("-");

        // return if register string split length and model fail
        if (currents.length != 3 || !currents[0].equals(supports[0])) return NOT_EQUAL;

        // compare master version
        String currentMaster = digitsOnly(currents[1]);
        // Non-digits are stripped and the rest compared with String.compareTo, character by
        // character: 2.0.4 against 2.0.5 becomes "204" against "205", so LESS.
        String supportMaster = digitsOnly(supports[1]);
        if (currentMaster == null) {
            return NOT_EQUAL;
        }

        if (currentMaster.compareTo(supportMaster) < 0) return LESS;
        if (currentMaster.compareTo(supportMaster) > 0) return GREATER;

        // compare date version
        String currentDate = digitsOnly(currents[2]);
        // Dates are compared only when the version parts match; "170812 10:17:15" becomes
        // "170812101715".
        String supportDate = digitsOnly(supports[2]);

        if (currentDate == null) {
            return NOT_EQUAL;
        }

        if (currentDate.compareTo(supportDate) < 0) return LESS;
        if (currentDate.compareTo(supportDate) > 0) return GREATER;

        return EQUAL;
    }

    public static String formatVersion(ElanVersion version) {
        if (version != null) {
            return formatVersion(version.camVersion, version.fcVersion, version.opVersion);
        }
        return null;
    }

    private static String digitsOnly(String str) {
        if (str == null) {
            return null;
        }
        Pattern p = Pattern.compile("[^0-9]");
        Matcher matcher = p.matcher(str);
        return matcher.replaceAll("").trim();
    }

    public static String formatVersion(String cam, String fc, String op) {
        // Takes characters 5 to 9 of each string longer than 10, else "0.0.0": "SLFC-2.2.4-170812
        // 10:17:15" gives "2.2.4", so a result looks like "2.2.4-2.0.5-0.0.0".
        return ((cam != null && cam.length() > 10) ? cam.substring(5, 10) : "0.0.0") + "-"
                + ((fc != null && fc.length() > 10) ? fc.substring(5, 10) : "0.0.0") + "-"
                + ((op != null && op.length() > 10) ? op.substring(5, 10) : "0.0.0");
    }
}
