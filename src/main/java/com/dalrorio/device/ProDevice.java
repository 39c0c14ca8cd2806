package com.dalrorio.device;

/**
 * for the ProDevice (ES-Fun, UAV, ES-Fun2)
 * - It keeps the base defaults
 */
public class ProDevice extends DeviceModel {

	ProDevice() {
	}

	/**
	 * Equality is by type only; fields such as ssid are never compared.
	 */
	@Override
	public boolean equals(Object obj) {
		return obj instanceof ProDevice;
	}

}
