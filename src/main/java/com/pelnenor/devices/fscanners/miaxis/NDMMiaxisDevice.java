/*
 * Shared state and contract for Miaxis scanners: subclasses supply the transport, image size and
 * driver calls, while NDMMiaxis uses these fields to coordinate capture, cancellation and
 * connect/disconnect ownership.
 */
package com.pelnenor.devices.fscanners.miaxis;

import com.pelnenor.devices.impl.NDMDevice;
import com.sun.jna.Pointer;

abstract class NDMMiaxisDevice extends NDMDevice {
	private static final String NDM_MIAXIS_MAKE = "Miaxis";

	/**
	 * Volatile because cancel may read and set these from a different thread than the capture
	 * loop.
	 */
	protected volatile boolean isCapturing;
	protected volatile boolean cancelCapturing;
	protected Pointer pConnectParam = null;
	protected Pointer pCaptureParam = null;
	protected String displayName;
	protected String id;
	protected String version;
	/**
	 * Held by captureFScanner for a whole capture; cancel locks it to wait for that capture to
	 * end.
	 */
	protected Object captureEvent = new Object();
	
	protected abstract int getWidth();
	
	protected abstract int getHeight();
	
	protected abstract float getDpi();
	
	protected abstract boolean isDisconnectable();
	
	protected abstract void open() throws MiaxisException;
	
	protected abstract void close();
	
	protected abstract String getVersion() throws MiaxisException;

	protected abstract int getIsoFingerImage(byte[] bIsoFingerImage, long iTimeout) throws MiaxisException;
	
	protected abstract String getId();

	protected abstract String getDisplayName();
	
	/**
	 * The first version read opens and closes the device, so connectToDevice fails early for an
	 * unreachable scanner.
	 */
	protected void init() throws MiaxisException {
		// open/close device to get updated parameters
		getVersion();
	}
	
	protected String getMake() {
		return NDM_MIAXIS_MAKE;
	}
}
