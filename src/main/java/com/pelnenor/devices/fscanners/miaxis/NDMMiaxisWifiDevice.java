/*
 * Miaxis scanner reached over Wi-Fi by IP and port, with every zzWifiFingerDriver call run on a
 * dedicated HandlerThread. Each operation stores its inputs in fields, closes the
 * ConditionVariable mSig, posts an operation code to the handler and blocks until the handler
 * opens mSig, then reads the driver result from ret. open starts the worker thread, and close or a
 * failed open stops it. So getIsoFingerImage works only between open and close, while getVersion
 * opens and closes on its own. The synchronized methods keep one request in flight, since all of
 * them share ret and the input fields.
 */
package com.pelnenor.devices.fscanners.miaxis;

import android.os.ConditionVariable;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import org.zz.wifi.zzWifiFingerDriver;

public class NDMMiaxisWifiDevice extends NDMMiaxisDevice {
	
	/** Scanner native resolution */
	private static final int WIDTH = 152;
	private static final int HEIGHT = 200;
	private static final float DPI = 363;
	private static final boolean DEVICE_IS_DISCONNECTABLE = true;

	private static final String TAG = "NDMMiaxisWifiDevice";
	
	/**
	 * Operation codes sent as Message.what; handleMessage maps each to one driver call.
	 */
	private static final int OPEN_DEVICE = 1;
	private static final int CLOSE_DEVICE = 2;
	private static final int GET_DEVICE_VERSION = 3;
	private static final int GET_ISO_FINGER_IMAGE = 4;
	
	private ScannerConnectionThreadHandler mScannerConnectionHandler;
	
	private class ScannerConnectionThreadHandler extends Handler {
		public ScannerConnectionThreadHandler(Looper looper) {
			super(looper);
		}

		/**
		 * Runs on the worker thread. mSig is opened after every message, including unknown codes
		 * and driver exceptions, so a blocked caller always resumes.
		 */
		@Override
		public void handleMessage(Message msg) {
			try {
				switch(msg.what) {
				case OPEN_DEVICE:
					ret = api.OpenWifiDevice(ip, port);
					break;
				case CLOSE_DEVICE:
					api.CloseWifiDevice();
					break;
				case GET_DEVICE_VERSION:
					ret = api.GetDeviceVersion(mVersion);
					break;
				case GET_ISO_FINGER_IMAGE:
					// A null buffer is passed to the driver with size 0.
					int iImageSize = mbIsoFingerImage != null ? mbIsoFingerImage.length : 0;
					ret = api.GetIsoFingerImage(mbIsoFingerImage, iImageSize, mITimeout);
					break;
				default:
					throw new IllegalArgumentException("handler msg what field not recognised");
				}
			} catch (Exception ex) {
				Log.e(TAG, ex.toString(), ex);
				// A driver that throws has failed: no stale result may pass for success.
				ret = -1;
			}
			mSig.open();
		}
	}
	
	private HandlerThread mConnectionThread = null;
	/**
	 * Creates the thread and its handler once; a second call while the thread is running keeps the
	 * existing ones.
	 */
	private synchronized void startScannerConnection() {
		if (mConnectionThread == null) {
			mConnectionThread = new HandlerThread("scanner_connection_thread");
			mConnectionThread.start();
			mScannerConnectionHandler = new ScannerConnectionThreadHandler(mConnectionThread.getLooper());
		}
	}
	
	/**
	 * Quitting also drops the handler, and the null handler is how close, getVersion and
	 * getIsoFingerImage detect an unopened device.
	 */
	private synchronized void stopScannerConnection() {
		if (mConnectionThread != null) {
			mConnectionThread.quit();
			mConnectionThread = null;
			mScannerConnectionHandler = null;
		}
	}
	
	/**
	 * Result of the last handler operation, written on the worker thread and read by the caller
	 * after mSig.block returns.
	 */
	private int ret;
	protected String ip;
	protected int port;
	protected zzWifiFingerDriver api = new zzWifiFingerDriver();
	
	public NDMMiaxisWifiDevice() {
		mSig = new ConditionVariable();
	}
	
	/**
	 * Falls back to the make, IP and port in the form make ip:port when no id or display name was
	 * given.
	 */
	private String getStringOf(String value) {
		if (value != null) {
			return value;
		} else {
			return String.format("%s %s:%d", getMake(), ip, port);
		}
	}
	
	@Override
	protected synchronized void open() throws MiaxisException {
		// Closed before posting, so block waits for this request rather than passing on a signal
		// left open by the previous one.
		mSig.close();
		startScannerConnection();
		mScannerConnectionHandler.obtainMessage(OPEN_DEVICE).sendToTarget();
		mSig.block();
		if (ret < 0) {
			// Not opened, so close() won't run: the worker thread is stopped here.
			stopScannerConnection();
			throw new MiaxisException(ret);
		}
	}
	
	/**
	 * Throws unless open succeeded; otherwise closes the driver on the worker thread and then
	 * stops that thread.
	 */
	@Override
	protected synchronized void close() {
		if (mScannerConnectionHandler == null) throw new IllegalStateException("Device was not opened");
		mSig.close();
		mScannerConnectionHandler.obtainMessage(CLOSE_DEVICE).sendToTarget();
		mSig.block();
		stopScannerConnection();
	}
	
	/**
	 * Same cache, open, read, close order as the Bluetooth device. The read runs on the worker
	 * thread into a new 100-byte buffer, and its first ret bytes become the version.
	 */
	@Override
	protected synchronized String getVersion() throws MiaxisException {
		if (version != null) return version;
		boolean connected = false;
		try {
			open();
			connected = true;
			if (mScannerConnectionHandler == null) throw new IllegalStateException("Device was not opened");
			mSig.close();
			mVersion = new byte[100];
			mScannerConnectionHandler.obtainMessage(GET_DEVICE_VERSION).sendToTarget();
			mSig.block();
			if (ret < 0) throw new MiaxisException(ret);
			version = new String(mVersion, 0, ret);
		} finally {
			if (connected) close();
		}
		return version;
	}
	
	/**
	 * Needs an open device. The caller's array goes to the worker thread, which fills it, and the
	 * driver's count is returned once block returns.
	 */
	@Override
	protected synchronized int getIsoFingerImage(byte[] bIsoFingerImage, long iTimeout) throws MiaxisException {
		if (mScannerConnectionHandler == null) throw new IllegalStateException("Device was not opened");
		mSig.close();
		mbIsoFingerImage = bIsoFingerImage;
		mITimeout = iTimeout;
		mScannerConnectionHandler.obtainMessage(GET_ISO_FINGER_IMAGE).sendToTarget();
		mSig.block();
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

	private long mITimeout;
	private byte[] mbIsoFingerImage;
	private byte[] mVersion;

	private ConditionVariable mSig;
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
