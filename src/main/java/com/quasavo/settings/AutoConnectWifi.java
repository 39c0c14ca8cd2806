/*
 * Settings variant whose constructor switches automatic connection on after base setup.
 */
package com.quasavo.settings;

import android.content.Context;

public class AutoConnectWifi extends AppSettings {

	protected AutoConnectWifi(Context context) {
		super(context);
		setAutoConnect(true);
	}

}
