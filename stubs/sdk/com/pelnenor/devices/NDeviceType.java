// Stand-in for the host SDK's class of the same name (the SDK can't be had): see README.
package com.pelnenor.devices;

public enum NDeviceType {
	FINGER_SCANNER
}
