/*
 * Device model on channel 0; every StandardDevice compares equal.
 */
package com.dalrorio.device;

public class StandardDevice extends DeviceModel {
	
	StandardDevice(){
		this.channel = 0;
	}
	@Override
	public boolean equals(Object obj) {
		return obj instanceof StandardDevice;
	}

}
