package com.pelnenor.devices.fscanners.miaxis;

/**
 * A negative return code of a Miaxis scanner driver. -2 is the driver's timeout (no finger yet).
 */
public class MiaxisException extends Exception {
	private static final long serialVersionUID = 1L;

	private final int errorCode;

	public MiaxisException(int errorCode) {
		super("Miaxis driver error " + errorCode);
		this.errorCode = errorCode;
	}

	public int getErrorCode() {
		return errorCode;
	}
}
