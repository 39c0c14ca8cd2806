/*
 * Handler base that reaches its target only weakly; get returns null once collected.
 */
package com.quasavo.util;

import android.os.Handler;

import java.lang.ref.WeakReference;

public abstract class WeakHandler<T> extends Handler {
	private WeakReference<T> ref;

	public WeakHandler(T r) {
		super();
		ref = new WeakReference<T>(r);
	}

	public T get() {
		return ref.get();
	}

}
