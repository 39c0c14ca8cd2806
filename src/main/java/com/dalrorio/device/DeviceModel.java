/*
 * Picks a device configuration from the Wi-Fi network name. fromContext reads the current SSID and
 * hands it to fromSsid, which strips quotes, takes the text before the first underscore and looks
 * it up in the static models table. A match asks that entry's factory for an instance, and the
 * factories build one object lazily and then keep returning it. An SSID with no usable prefix gets
 * a new DefaultDevice, and an unknown prefix gets one shared DefaultDevice. Subclasses change the
 * protected flags in their constructors.
 */
package com.dalrorio.device;

import android.content.Context;
import android.net.wifi.WifiManager;

import com.dalrorio.rc.UpdateStrings;

import java.util.HashMap;

public abstract class DeviceModel {


    /**
     * One row of the models table: a numeric id, a display name, an image resource and the factory
     * that builds the matching device.
     */
    public static class ModelInfo {
        public int id;
        public String name;
        public int imageRes;

        Factory factory;

        public ModelInfo(int id, String name, int imageRes, Factory factory) {
            this.name = name;
            this.imageRes = imageRes;
            this.factory = factory;
            this.id = id;
        }
    }

    /**
     * Implementations may return the same object on every call, so callers must not assume a fresh
     * instance.
     */
    interface Factory {
        DeviceModel create();
    }

    /**
     * Builds the StandardDevice on the first call and returns that same instance on every later
     * call.
     */
    private static Factory standardFactory = new Factory() {
        private DeviceModel cached = null;

        @Override
        public DeviceModel create() {
            if (cached == null) {
                cached = new StandardDevice();
            }
            return cached;
        }
    };

    private static Factory legacyFactory = new Factory() {
        private DeviceModel cached = null;
        @Override
        public DeviceModel create() {
            if (cached == null) {
                cached = new LegacyDevice();
            }

            return cached;
        }
    };

    private static Factory selfieFactory = new Factory() {
        private DeviceModel cached = null;

        @Override
        public DeviceModel create() {
            if (cached == null) {
                cached = new SelfieDevice();
            }

            return cached;
        }
    };
    
    private static Factory remoteFactory = new Factory() {
        private DeviceModel cached = null;

        @Override
        public DeviceModel create() {
            if (cached == null) {
                cached = new RemoteDevice();
            }

            return cached;
        }
    };

    private static Factory proFactory = new Factory() {
        private DeviceModel cached = null;

        @Override
        public DeviceModel create() {
            if (cached == null) {
                cached = new ProDevice();
            }

            return cached;
        }
    };

    /**
     * List of all supported device, to add more device, you only need:
     * - Add a entry below for the supported device,
     * - Create a new factory for the new device, if the new device need
     * custom behaviour
     */
    private static final HashMap<String, ModelInfo> models = new HashMap<String, ModelInfo>();
    static {
    	// Keys are matched exactly against the SSID prefix. Several keys share a factory, and so
    	// they also share one object. ES-Fun, UAV and ES-Fun2 all resolve to the same cached
    	// ProDevice.
    	models.put("ES-More", new ModelInfo(0, "Elan Selfie More",
                UpdateStrings.Images.img_esmore, selfieFactory));
        
    	models.put("ES-Ultra", new ModelInfo(1, "Elan Selfie Ultra",
                UpdateStrings.Images.img_esultra, remoteFactory));
        
    	models.put("ES-Fun", new ModelInfo(2, "Elan Selfie Fun",
                UpdateStrings.Images.img_esfun, proFactory));
        
    	models.put("QuasaVo2", new ModelInfo(3, "QuasaVo2",
                UpdateStrings.Images.img_quasavo2, selfieFactory));

        models.put("UAV", new ModelInfo(4, "FERRY",
            UpdateStrings.Images.img_esfun, proFactory));

		models.put("ES-Fun2", new ModelInfo(5, "Elan Selfie Fun2",
				UpdateStrings.Images.img_esfun, proFactory));

    }

    protected String ssid;
    /**
     * These are the defaults for every model. A subclass constructor overwrites only the values
     * that differ. DefaultDevice, for example, sets mode to 0 and turns off previewEnabled and
     * wifiEnabled.
     */
    protected int mode = 1;
    protected int retryCount = 3;
    protected int channel = 1;
    protected boolean autoStart = false;
    protected boolean usesHotspot = false;
    protected boolean streaming = false;
    protected boolean recording = false;
    protected boolean connected = false;
    protected boolean paused = false;
    protected boolean previewEnabled = true;
    protected boolean locked = false;
    protected boolean wifiEnabled = true;
    protected boolean muted = false;
    protected boolean flipped = false;
    protected boolean mirrored = false;
    protected boolean fastRecovery = false;
    protected boolean secureLink = false;
    protected boolean dualBand = false;
    protected boolean reversed = false;
    protected boolean calibrated = false;
    protected boolean cameraEnabled = true;
    protected boolean gyroEnabled = true;


    /**
     * A null context leaves the SSID null, and fromSsid then returns a new DefaultDevice.
     */
    public static DeviceModel fromContext(Context context) {
        String ssid = null;
        if (context !=  null) {
            WifiManager wifiManager =
                (WifiManager)context.getApplicationContext()
                    .getSystemService(Context.WIFI_SERVICE);
            // Android reports the SSID wrapped in double quotes when it can be read as UTF-8, so
            // fromSsid removes quote characters before parsing.
            ssid = wifiManager.getConnectionInfo().getSSID();
        }
        return  fromSsid(ssid);
    }

    /**
     * Created on the first unknown prefix and reused for every later one.
     */
    static private DeviceModel fallbackDevice = null;
    public static DeviceModel fromSsid(String ssid) {
        int nameLen = 0;
        if (ssid != null) {
            ssid = ssid.replaceAll("\"", "").trim();
            // indexOf gives -1 when there is no underscore and 0 when the name starts with one.
            // Both cases fall through to a new DefaultDevice below. Take "\"ES-Fun_1234\"": it
            // becomes ES-Fun_1234, the underscore is at index 6, and the prefix is ES-Fun.
            nameLen = ssid.indexOf('_');
        }
        if (nameLen <= 0) {
            return new DefaultDevice();
        }
        final String deviceName = ssid.substring(0, nameLen);
        ModelInfo info = models.get(deviceName);
        if (info == null) {
            if (fallbackDevice == null) {
                fallbackDevice = new DefaultDevice();
            }
            return fallbackDevice;
        }
        // The factory may hand back an object it has returned before. Setting ssid here then
        // replaces the SSID that an earlier caller saw on that same object.
        DeviceModel deviceModel = info.factory.create();
        deviceModel.ssid = ssid;
        return deviceModel;
    }
}
