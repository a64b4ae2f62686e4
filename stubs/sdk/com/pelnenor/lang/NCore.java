// Stand-in for the host SDK's class of the same name (the SDK can't be had): see README.
package com.pelnenor.lang;

import android.content.Context;
import android.content.pm.PackageManager;

/** Holds the app's Android context for the SDK. */
public final class NCore {
	private static Context context;

	private NCore() {
	}

	public static void setContext(Context value) {
		context = value;
	}

	public static Context getContext() {
		return context;
	}

	/** Throws SecurityException unless the context holds permission. */
	public static void checkPermission(String permission) {
		if (context == null || context.checkCallingOrSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
			throw new SecurityException("Permission " + permission + " is not granted");
		}
	}
}
