/*
 * Miaxis scanner reached over Bluetooth by MAC address, calling zzBlueFingerDriver directly on the
 * caller's thread. Every driver call is synchronized on the device, and a negative driver return
 * becomes a MiaxisException. The device is opened only for a capture or to read its version, which
 * is cached after the first successful read.
 */
package com.pelnenor.devices.fscanners.miaxis;

import org.zz.blue.zzBlueFingerDriver;

public class NDMMiaxisBluetoothDevice extends NDMMiaxisDevice {
	
	private static final String TAG = "NDMMiaxisBluetoothDevice";
	
	private static final boolean DEBUG = false;
	
	/** Scanner native resolution */
	private static final int WIDTH = 152;
	private static final int HEIGHT = 200;
	private static final float DPI = 363;
	private static final boolean DEVICE_IS_DISCONNECTABLE = true;
	
	protected String mac;
	
	protected zzBlueFingerDriver api = new zzBlueFingerDriver();
	/**
	 * Falls back to the make and the MAC joined by a space when no id or display name was given.
	 */
	private String getStringOf(String value) {
		if (value != null) {
			return value;
		} else {
			return String.format("%s %s", getMake(), mac);
		}
	}

	@Override
	protected synchronized void open() throws MiaxisException {
		int ret = api.OpenBlueDevice(mac);
		if (ret < 0) {
			throw new MiaxisException(ret);
		}
	}
	
	@Override
	protected synchronized void close() {
		api.CloseBlueDevice();
	}
	
	/**
	 * Returns the cached version if there is one. Otherwise it opens the device, reads up to 100
	 * bytes and keeps the first ret bytes as the version. It then closes the device, even when the
	 * read fails, but not when open failed.
	 */
	@Override
	protected synchronized String getVersion() throws MiaxisException {
		if (version != null) return version;
		
		boolean connected = false;
		try {
			open();
			connected = true;
			byte[] version = new byte[100];
			int ret = api.GetDeviceVersion(version);
			if (ret < 0) throw new MiaxisException(ret);
			this.version = new String(version, 0, ret);
		} finally {
			if (connected) close();
		}
		return this.version;
	}

	/**
	 * Passes the whole caller array as the destination and returns the driver's non-negative
	 * result.
	 */
	@Override
	protected synchronized int getIsoFingerImage(byte[] bIsoFingerImage, long iTimeout) throws MiaxisException {
		int ret = api.GetIsoFingerImage(bIsoFingerImage, bIsoFingerImage.length, iTimeout);
		if (ret < 0) throw new MiaxisException(ret);
		return ret;
	}

	@Override
	protected String getId() {
		return getStringOf(id);
	}

	@Override
	protected String getDisplayName() {
		return getStringOf(displayName);
	}

	@Override
	protected int getWidth() {
		return WIDTH;
	}

	@Override
	protected int getHeight() {
		return HEIGHT;
	}

	@Override
	protected float getDpi() {
		return DPI;
	}

	@Override
	protected boolean isDisconnectable() {
		return DEVICE_IS_DISCONNECTABLE;
	}
}
