package com.dalrorio.device;

/**
 * 
 * for the SelfieDevice
 * - It use channel 0 as default connection,
 * - It use connect to the existing AP, DO NOT started the Hotsopt 
 * - It is designed with fast recovery,
 * - It connected with secure link
 * - It may support 5G dual band WIFI 
 *
 */
public class SelfieDevice extends DeviceModel {

	/**
	 * Channel 1 becomes 0 and four feature flags turn on. reversed is already false by default.
	 */
	public SelfieDevice() {
		channel = 0;
		fastRecovery = true;
		autoStart = true;
		secureLink = true;
		dualBand = true;
		reversed = false;
	}

    @Override
    public boolean equals(Object obj) {
        return obj instanceof SelfieDevice;
    }
}
