// Stand-in for the host SDK's class of the same name (the SDK can't be had): see README.
package com.pelnenor.devices.impl;

import com.pelnenor.lang.NObject;
import com.sun.jna.Pointer;

/** A device that a plug-in created; the host knows it by its handle. */
public class NDMDevice extends NObject {
	/** The device behind handle as cls, or null for a null or released handle. */
	public static NDMDevice fromHandle(Pointer handle, Class<? extends NDMDevice> cls) {
		return cls.cast(NObject.fromHandle(handle));
	}
}
