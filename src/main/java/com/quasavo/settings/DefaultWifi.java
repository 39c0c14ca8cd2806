/*
 * Settings variant built with a null context and no further changes.
 */
package com.quasavo.settings;

public class DefaultWifi extends AppSettings {

	protected DefaultWifi() {
		super(null);
	}

}
