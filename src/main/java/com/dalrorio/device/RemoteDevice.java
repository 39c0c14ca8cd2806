package com.dalrorio.device;

/**
 * 
 * for the RemoteDevice
 * - It use connect to the devic's hotsopt
 *
 */
public class RemoteDevice extends DeviceModel {

	/**
	 * Channel keeps the base default of 1; only the hotspot flag changes here.
	 */
	public RemoteDevice() {
		usesHotspot = true;
	}

}
