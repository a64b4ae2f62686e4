// Stand-in for the host SDK's class of the same name (the SDK can't be had): see README.
package com.pelnenor.biometrics;

public enum NBiometricStatus {
	NONE,
	OK,
	OBJECT_NOT_FOUND,
	CANCELED;

	/** Whether a capture ends with this status; NONE and OBJECT_NOT_FOUND go on. */
	public boolean isFinal() {
		return this != NONE && this != OBJECT_NOT_FOUND;
	}
}
