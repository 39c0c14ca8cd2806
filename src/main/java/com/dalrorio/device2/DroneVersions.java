/*
 * Reads the cam, fc and op firmware versions from the connected drone and compares them with
 * version strings and file names stored in the app's manifest meta-data. getInstance picks a
 * per-model subclass from the Wi-Fi SSID and keeps one shared instance until the detected id
 * changes or release is called. load starts a worker thread that asks a camera controller for each
 * value, waits on a lock until onResult stores the reply, then runs onVersionsLoaded and the
 * listener. Subclasses override onVersionsLoaded to swap meta-data keys and register feature and
 * version checks, and override the needs*Update rules that decide which extra requests run.
 */
package com.dalrorio.device2;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.text.TextUtils;
import android.util.Log;

import com.dalrorio.camera.CameraRequest;
import com.dalrorio.camera.CameraFactory;
import com.dalrorio.camera.ElanVersion;

import java.util.ArrayList;
import java.util.HashMap;

public class DroneVersions implements CameraRequest.CommandListener {
    /**
     * Shared object returned by getInstance; it is replaced when the detected id differs from
     * droneId and cleared by release.
     */
    private static DroneVersions instance = null;

    /**
     * Detects the id on every call, so a Wi-Fi change between calls returns a new object and the
     * old one's loaded state and listener are no longer reachable through here.
     */
    public static DroneVersions getInstance(Context context) {
        int id = detectDroneId(context);
        Log.i("Versions", "## drone id: " + id + ", mDroneId=" + droneId);

        // droneId starts at 0, so with id 0 and no instance yet the null check alone forces
        // creation of the base class.
        if (droneId != id || instance == null) {
            // not same with last, should re-create
            droneId = id;
            switch (id) {
                case 7:
                    instance = new EsFunVersions(context);
                    break;
                case 5:
                    instance = new EsMoreVersions(context);
                    break;
                case 6:
                    instance = new EsUltraVersions(context);
                    break;
                case 4:
                    instance = new QuasaVoVersions(context);
                    break;
                // Ids 1, 2 and 3 have no subclass in this switch, so they get the base rules, as
                // does 0, whose needs*Update methods return false.
                default:
                    Log.w("Versions", "Unknown drone ID: " + id);
                    instance = new DroneVersions(context);
                    break;
            }
        }

        return instance;
    }

    // Derives the drone id from the SSID of the connected Wi-Fi network, 0 if unknown
    private static int detectDroneId(Context context) {
        WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wm.getConnectionInfo();
        // Android reports a UTF-8 SSID wrapped in double quotes; a null or empty value, or one
        // that fits no pattern, leaves id at 0.
        String ssid = wifiInfo.getSSID();
        int id = 0;
        if (ssid != null && ssid.length() > 0) {
            if (ssid.startsWith("\"") && ssid.endsWith("\"")) {
                ssid = ssid.substring(1, ssid.length() - 1);
            }
            // Lowercasing first makes the prefixes case-insensitive: "ES-More_AB12cd34" becomes
            // "es-more_ab12cd34" and gives id 5.
            ssid = ssid.toLowerCase();
            // matches() needs the whole name to fit, so exactly 8 alphanumerics must follow the
            // prefix (8 or 16 for quasavo).
            if (ssid.matches("cicada_[A-Za-z0-9]{8}")) {
                id = 1;
            } else if (ssid.matches("cicada_s_[A-Za-z0-9]{8}")) {
                id = 2;
            } else if (ssid.matches("cicada_k_[A-Za-z0-9]{8}")) {
                id = 3;
            } else if (ssid.matches("quasavo_[A-Za-z0-9]{8}") || ssid.matches("quasavo_[A-Za-z0-9]{16}")) {
                id = 4;
            } else if (ssid.matches("es-more_[A-Za-z0-9]{8}")) {
                id = 5;
            } else if (ssid.matches("es-ultra_[A-Za-z0-9]{8}")) {
                id = 6;
            } else if (ssid.matches("es-fun_[A-Za-z0-9]{8}")) {
                id = 7;
            }
        }
        return id;
    }

    public interface LoadListener {
        void onLoaded();
    }

    interface FeatureCheck {
        boolean isAvailable();
    }

    interface VersionCheck {
        boolean isSatisfied();
    }

    /**
     * Static, so it records the id of whichever instance getInstance last built; release resets it
     * to 0.
     */
    private static int droneId;
    protected ApplicationInfo appInfo = null;
    /**
     * Static and overwritten by every constructor, so all instances share the newest context;
     * startLoading attaches the loader to it.
     */
    protected static Context appContext;
    /**
     * Keys and folder read by the get*Meta, get*File* and check* methods; these defaults stay in
     * effect until a subclass's onVersionsLoaded replaces them after its first finished load.
     */
    protected String camVersionKey = "cam_version";
    protected String fcVersionKey = "fc_version";
    protected String opVersionKey = "op_version";
    protected String updateDirectory = "update/";
    protected String camFileKey = "cam_file";
    protected String fcFileKey = "fc_file";
    protected String opFileKey = "op_file";
    /**
     * Set by onResult during a load; read by every version getter and by the subclasses'
     * needs*Update rules.
     */
    protected ElanVersion elanVersion;
    protected String fcType;
    protected String fcBootloaderVersion;

    private CameraFactory.CameraController versionLoader;
    /**
     * Each lock pairs one request with its onResult case: the worker waits on it and onResult
     * notifies it whether or not the reply succeeded.
     */
    private final Object versionLock = new Object();
    private final Object fcTypeLock = new Object();
    private final Object bootloaderLock = new Object();
    /**
     * 0 means not loaded, 1 a load is running, 2 the versions loaded with non-empty, non-default
     * values; load switches on it.
     */
    private volatile int loadState = 0;
    /**
     * Replaced by each load call, so only the latest caller's listener hears the end of a running
     * load.
     */
    private volatile LoadListener loadListener = null;

    /**
     * Keyed by feature name; isFeatureSupported answers false for any key not registered here.
     */
    private HashMap<String, FeatureCheck> featureChecks = new HashMap<String, FeatureCheck>();
    private ArrayList<VersionCheck> versionChecks = new ArrayList<>();

    /**
     * Fetches the app's ApplicationInfo with meta-data; if the package lookup fails appInfo stays
     * null. The state starts at 0 with no listener and empty check lists.
     */
    public DroneVersions(Context context) {
        appContext = context;

        // load application meta data
        if (appInfo == null) {
            try {
                appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                        PackageManager.GET_META_DATA);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }

        loadState = 0;
        loadListener = null;
        clearFeatureChecks();
        clearVersionChecks();
    }

    private void clearFeatureChecks() {
        if (featureChecks != null) {
            featureChecks.clear();
        }
    }

    private void clearVersionChecks() {
        if (versionChecks != null) {
            versionChecks.clear();
        }
    }

    /**
     * Gets a controller from the factory, attaches it to appContext and runs the whole request
     * sequence on a new thread, so load returns at once.
     */
    private void startLoading() {
        versionLoader = CameraFactory.getCamera(100);
        versionLoader.attach(appContext);
        // Each worker keeps its own reference, as a load that ends first clears the field.
        final CameraFactory.CameraController loader = versionLoader;
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (loader != null) {
                    // Passes this object as the listener, so the reply reaches onResult, which
                    // stores the value and notifies versionLock.
                    loader.requestVersions(DroneVersions.this);
                    synchronized (versionLock) {
                        try {
                            // Waits at most 5000 ms; on timeout or interrupt the sequence goes on
                            // with whatever elanVersion holds, possibly a value from an earlier
                            // load.
                            versionLock.wait(5000);
                        } catch (InterruptedException e) {
                            // ignore
                        }
                    }

                    // check FC type, only check when needs FC update
                    if (needsFcUpdate()) {
                        // needsFcUpdate reads the elanVersion stored by the first request, so this
                        // step has to follow that wait; the base class never reaches it.
                        loader.requestFcType(DroneVersions.this);
                        synchronized (fcTypeLock) {
                            try {
                                fcTypeLock.wait(5000);
                            } catch (InterruptedException e) {
                                // ignore
                            }
                        }
                    }

                    // check Bootloader version, only check when needs bootloader update
                    if (needsBootloaderUpdate()) {
                        // Same pattern for the bootloader version, stored in fcBootloaderVersion
                        // and signalled through bootloaderLock.
                        loader.requestBootloaderVersion(DroneVersions.this);
                        synchronized (bootloaderLock) {
                            try {
                                bootloaderLock.wait(5000);
                            } catch (InterruptedException e) {
                                // ignore
                            }
                        }
                    }

                    // Runs before the listener, so a subclass has already swapped its keys and
                    // registered its checks when onLoaded fires.
                    onVersionsLoaded();

                    // onLoaded is called on this worker thread, not on the thread that called
                    // load.
                    if (loadListener != null) {
                        loadListener.onLoaded();
                    }
                } else {
                    // Thrown on the worker thread, so load's caller never sees it.
                    throw new IllegalArgumentException("Can not loadVersions version!");
                }
            }
        }).start();
    }

    /**
     * Runs once per finished load on the worker thread; subclasses call super first, which sets
     * loadState and clears versionLoader.
     */
    protected void onVersionsLoaded() {
        Log.i("Versions", "## Versions loaded!");
        versionLoader = null;

        // State 2 needs all three strings non-empty and neither fc nor op equal to the literal
        // values shown; otherwise 0 lets the next load start over. For example, fcVersion
        // "E03D-000000" gives 0.
        loadState = (elanVersion != null
                && !TextUtils.isEmpty(elanVersion.camVersion)
                && !TextUtils.isEmpty(elanVersion.fcVersion)
                && !"E03D-000000".equals(elanVersion.fcVersion)
                && !TextUtils.isEmpty(elanVersion.opVersion)
                && !"E03V-0.0.0".equals(elanVersion.opVersion)) ? 2 : 0;
    }

    /**
     * Handles message id 8 (versions), 36 (fc type) and 37 (bootloader version); result code 100
     * marks success and other ids are ignored.
     */
    @Override
    public void onResult(int msgId, int resultCode, Object object) {
        // result code 100 means success
        switch (msgId) {
            case 8:
                Log.i("Versions", "REQUEST_GET_VERSION response");
                // A failed reply keeps the previous elanVersion, while a successful reply with a
                // non-ElanVersion object clears it.
                if (resultCode == 100) {
                    if (object instanceof ElanVersion) {
                        elanVersion = (ElanVersion) object;
                        Log.i("Versions", "## mElanVersion=" + elanVersion.toString());
                    } else {
                        Log.e("Versions", "Not ElanVersion");
                        elanVersion = null;
                    }
                } else {
                    Log.e("Versions", "Get ElanVersion failed");
                }

                // Notifies even on failure, so the worker stops waiting instead of using up the
                // full 5000 ms.
                synchronized (versionLock) {
                    versionLock.notifyAll();
                }
                break;

            case 36:
                // A failure or a non-String object leaves fcType from an earlier load in place.
                if (resultCode == 100) {
                    if (object instanceof String) {
                        fcType = (String) object;
                        Log.i("Versions", "## mFcType=" + fcType);
                    } else {
                        Log.e("Versions", "Not FC type");
                    }
                } else {
                    Log.e("Versions", "Get FC type failed");
                }

                synchronized (fcTypeLock) {
                    fcTypeLock.notifyAll();
                }
                break;
            case 37:
                if (resultCode == 100) {
                    if (object instanceof String) {
                        this.fcBootloaderVersion = (String) object;
                        Log.i("Versions", "## mFcBootLoaderVersion=" + fcBootloaderVersion);
                    } else {
                        Log.e("Versions", "Not FC bootloader version");
                    }
                } else {
                    Log.e("Versions", "Get FC bootloader version");
                }

                synchronized (bootloaderLock) {
                    bootloaderLock.notifyAll();
                }

                break;
            default:
                break;
        }
    }

    /**
     * HashMap.put replaces any check already under the key, so registering again on each load
     * keeps one check per name.
     */
    protected void addFeatureCheck(String key, FeatureCheck check) {
        if (featureChecks != null) {
            featureChecks.put(key, check);
        }
    }

    /**
     * Appends to the list that anyCheckPasses scans; ArrayList.add returns true.
     */
    protected boolean addVersionCheck(VersionCheck check) {
        if (versionChecks != null) {
            return versionChecks.add(check);
        }
        return false;
    }

    public boolean load(LoadListener listener) {
        return load(listener, false);
    }

    /**
     * Returns true when a load is started or already running, false when already loaded, in which
     * case the listener is called at once on the caller's thread. force resets the state to 0, so
     * a new worker starts even while one is running.
     */
    public boolean load(LoadListener listener, boolean force) {
        loadListener = listener;
        if (force) {
            loadState = 0;
        }
        switch (loadState) {
            case 0:
                Log.i("Versions", "## start loading");
                loadState = 1;
                startLoading();
                return true;
            case 1:
                Log.i("Versions", "## is loading");
                return true;
            case 2:
                Log.i("Versions", "## is loaded");
                if (loadListener != null) {
                    // Repeats the test from onVersionsLoaded; if the stored values no longer pass,
                    // the state drops to 0 so the next call reloads, but the listener is still
                    // told now. With a null listener neither happens.
                    if (elanVersion == null
                            || TextUtils.isEmpty(elanVersion.camVersion)
                            || TextUtils.isEmpty(elanVersion.fcVersion)
                            || "E03D-000000".equals(elanVersion.fcVersion)
                            || TextUtils.isEmpty(elanVersion.opVersion)
                            || "E03V-0.0.0".equals(elanVersion.opVersion)) {
                        loadState = 0;
                    }
                    loadListener.onLoaded();
                }
                return false;
            default:
                return false;
        }
    }

    /**
     * Delegates to the registered check; false for unknown keys, which covers every key until a
     * subclass finishes its first load.
     */
    public boolean isFeatureSupported(String key) {
        if (featureChecks != null && featureChecks.containsKey(key)) {
            return featureChecks.get(key).isAvailable();
        }
        return false;
    }

    /**
     * Reads meta-data under the current fcVersionKey, which changes once a subclass finishes
     * loading.
     */
    public String getFcVersionMeta() {
        return appInfo.metaData.getString(fcVersionKey);
    }

    /**
     * Prefixes the current folder; a missing meta-data entry makes the concatenation end in the
     * text "null", e.g. "update/null".
     */
    public String getFcFilePath() {
        return updateDirectory + appInfo.metaData.getString(fcFileKey);
    }

    /**
     * Base rule: false, so the worker skips the fc type request.
     */
    public boolean needsFcUpdate() {
        return false;
    }

    public boolean needsBootloaderUpdate() {
        return false;
    }

    /**
     * Clears the shared instance and droneId so the next getInstance builds a new object; this
     * object's keys and registered checks stay as they are.
     */
    public void release() {
        Log.i("Versions", "## release");
        loadListener = null;
        loadState = 0;
        elanVersion = null;
        fcType = null;
        fcBootloaderVersion = null;
        droneId = 0;
        instance = null;
    }

    public ElanVersion getElanVersion() {
        return elanVersion;
    }

    /**
     * Null until a version reply has been stored.
     */
    public String getFcVersion() {
        return (elanVersion != null) ? elanVersion.fcVersion : null;
    }

    public String getCamVersion() {
        return (elanVersion != null) ? elanVersion.camVersion : null;
    }

    public String getOpVersion() {
        return (elanVersion != null) ? elanVersion.opVersion : null;
    }

    public String getFcType() {
        return fcType;
    }

    public String getCamVersionMeta() {
        return appInfo.metaData.getString(camVersionKey);
    }

    public String getOpVersionMeta() {
        return appInfo.metaData.getString(opVersionKey);
    }

    public String getCamFileName() {
        return appInfo.metaData.getString(camFileKey);
    }

    public String getFcFileName() {
        return appInfo.metaData.getString(fcFileKey);
    }

    public String getOpFileName() {
        return appInfo.metaData.getString(opFileKey);
    }

    public String getCamFilePath() {
        return updateDirectory + appInfo.metaData.getString(camFileKey);
    }

    public String getOpFilePath() {
        return updateDirectory + appInfo.metaData.getString(opFileKey);
    }

    /**
     * Compares the drone's reported cam version with the manifest value; the result is one of the
     * VersionUtils codes.
     */
    public int checkCamVersion() {
        return VersionUtils.compareVersions(getCamVersion(), getCamVersionMeta());
    }

    public int checkFcVersion() {
        return VersionUtils.compareVersions(getFcVersion(), getFcVersionMeta());
    }

    public int checkOpVersion() {
        return VersionUtils.compareVersions(getOpVersion(), getOpVersionMeta());
    }

    /**
     * NOT_EQUAL counts as outdated, which includes a missing drone version and a model prefix
     * differing from the manifest value.
     */
    public boolean isCamOutdated() {
        int state = checkCamVersion();
        return (state == VersionUtils.NOT_EQUAL || state == VersionUtils.LESS);
    }

    public boolean isFcOutdated() {
        int state = checkFcVersion();
        return (state == VersionUtils.NOT_EQUAL || state == VersionUtils.LESS);
    }

    public boolean isOpOutdated() {
        int state = checkOpVersion();
        return (state == VersionUtils.NOT_EQUAL || state == VersionUtils.LESS);
    }

    /**
     * True when at least one registered version check passes; false with an empty list, as in the
     * base class and the es-* subclasses.
     */
    public boolean anyCheckPasses() {
        if (versionChecks != null && versionChecks.size() > 0) {
            for (VersionCheck check : versionChecks) {
                if (check.isSatisfied()) {
                    return true;
                }
            }
        }
        return false;
    }
}
