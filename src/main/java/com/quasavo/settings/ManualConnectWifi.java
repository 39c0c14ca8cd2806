/*
 * Settings variant whose constructor switches automatic connection off after base setup.
 */
package com.quasavo.settings;

import android.content.Context;

public class ManualConnectWifi extends AppSettings {

	protected ManualConnectWifi(Context context) {
		super(context);
		setAutoConnect(false);
	}

}
