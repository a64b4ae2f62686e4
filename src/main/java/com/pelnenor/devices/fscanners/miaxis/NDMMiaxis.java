/*
 * Plug-in module for Miaxis fingerprint scanners reached over Wi-Fi (by IP and port) or Bluetooth
 * (by MAC). Devices are added only by connectToDevice, which builds a device from the connection
 * parameters, probes it once through init and puts it in the list that updateDeviceListInternal
 * returns. disconnectFromDevice and unplugInternal take devices down again. captureFScanner opens
 * the device, polls for an image in one-second attempts and passes each frame to the preview
 * callback until a final status is reached. Capture and cancellation coordinate through each
 * device's isCapturing and cancelCapturing flags and its captureEvent lock, which the capture
 * holds for its whole run.
 */
package com.pelnenor.devices.fscanners.miaxis;

import android.os.Build;

import com.pelnenor.beans.NCustomParameterDescriptor;
import com.pelnenor.beans.NParameterBag;
import com.pelnenor.beans.NParameterDescriptor;
import com.pelnenor.biometrics.NBiometricStatus;
import com.pelnenor.biometrics.NBiometricType;
import com.pelnenor.biometrics.NFAttributes;
import com.pelnenor.biometrics.NFImpressionType;
import com.pelnenor.biometrics.NFPosition;
import com.pelnenor.devices.NDeviceType;
import com.pelnenor.devices.impl.NDMDevice;
import com.pelnenor.devices.impl.NDMInterfaceV1;
import com.pelnenor.devices.impl.NDMModuleV1Impl;
import com.pelnenor.images.NImage;
import com.pelnenor.images.NPixelFormat;
import com.pelnenor.io.NBuffer;
import com.pelnenor.lang.NAttribute;
import com.pelnenor.lang.NCore;
import com.pelnenor.lang.NError;
import com.pelnenor.lang.NModule;
import com.pelnenor.lang.NObject;
import com.pelnenor.lang.NResult;
import com.pelnenor.lang.NType;
import com.pelnenor.lang.NValue;
import com.pelnenor.util.NPropertyBag;
import com.sun.jna.Pointer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NDMMiaxis extends NDMModuleV1Impl {
	private static final String PLUGIN_COMPONENT_CATEGORY = "Fingerprint Scanner";
	private static final String PLUGIN_NAME = "Miaxis";

	private static final String TAG = "Miaxis";

	private static final String MODULE_NAME = "NdmMiaxis";
	private static final String MODULE_COPYRIGHT_YEARS = "2014-2015";
	private static final int COMPONENT_VERSION_MAJOR = 5;
	private static final int COMPONENT_VERSION_MINOR = 1;
	private static final int MODULE_VERSION_BUILD = 0;
	private static final int MODULE_VERSION_REVISION = 0;

	/**
	 * Error code that captureFScanner treats as an expired attempt: it keeps polling on this code
	 * and rethrows any other MiaxisException.
	 */
	private static final int TIMEOUT_ERROR_CODE = -2;

	private static final boolean DEBUG = false;

	/**
	 * Lazily created singleton behind moduleOf.
	 */
	private static NDMMiaxis instance;

	/**
	 * Builds a parameter descriptor for a Java type. cls is mapped to a native NType, and the
	 * default and each standard value are converted to NValue with the same attributes. The
	 * standard values are passed as a name-to-value entry array, which is null when theStdValues
	 * is null. The temporary NType and default NValue are disposed only after the descriptor is
	 * built, and also when building throws.
	 */
	private static <E> NParameterDescriptor createDeviceCreateParameter(String name, Class<E> cls, EnumSet<NAttribute> attributes, E theDefaultValue, Map<String, E> theStdValues) {
		if (name == null) {
			throw new NullPointerException("name");
		}
		if (cls == null) {
			throw new NullPointerException("cls");
		}
		NCustomParameterDescriptor descriptor;
		Map<String, NValue> stdValues = null;
		Map.Entry<String,Object>[] arStrValues = null;
		NType type = NType.toNativeType(cls, attributes, false);
		try {
			NValue defaultValue = NValue.fromClass(cls, theDefaultValue, attributes);
			try {
				if (theStdValues != null) {
					stdValues = new HashMap<>();
					for (Map.Entry<String, E> entry : theStdValues.entrySet()) {
						NValue value = NValue.fromClass(cls, entry.getValue(), attributes);
						stdValues.put(entry.getKey(), value);
					}
					arStrValues = stdValues.entrySet().toArray(new Map.Entry[stdValues.size()]);
				}
				descriptor = new NCustomParameterDescriptor(name, type, attributes, null, defaultValue, null, null, arStrValues, null);
			} finally {
				if (defaultValue != null) {
					defaultValue.dispose();
				}
			}
		} finally {
			type.dispose();
		}
		return descriptor;
	}

	/**
	 * Synchronized so that concurrent first calls create just one NDMMiaxis; later calls return
	 * the module of that same instance.
	 */
	public synchronized static NModule moduleOf() {
		if (instance == null) {
			instance = new NDMMiaxis();
		}
		return instance.getModule();
	}

	/**
	 * Per-attempt wait in milliseconds passed to getIsoFingerImage. The capture loop checks for
	 * cancellation only between attempts, so a cancel is seen after the current attempt returns.
	 */
	private static final int GET_IMAGE_TIMEOUT = 1000;
	private static List<NParameterDescriptor> connectToDeviceParameters = null;

	private static String getErrorMessage(int code) {
		return "Unknown Miaxis SDK error occured";
	}

	/**
	 * Records the exception as the last NError and passes the resulting code to NResult.check;
	 * captureFScanner routes any failure from its capture loop through here.
	 */
	private static void check(Exception value) {
		NResult.check(NError.setLast(value));
	}

	/**
	 * Builds the descriptor list once and then reuses it, in this order: Ip, Port (default 9000),
	 * Mac, then the optional Id and DisplayName. connectToDevice decides between Ip and Mac at
	 * runtime.
	 */
	private static List<NParameterDescriptor> getConnectToDeviceParametersInternal() {
		final int port = 9000;
		if (connectToDeviceParameters == null) {
			connectToDeviceParameters = new ArrayList<>();
			connectToDeviceParameters.add(createDeviceCreateParameter("Ip", String.class, EnumSet.noneOf(NAttribute.class), null, null));
			connectToDeviceParameters.add(createDeviceCreateParameter("Port", Integer.class, EnumSet.of(NAttribute.DEFAULT_VALUE), port, null));
			connectToDeviceParameters.add(createDeviceCreateParameter("Mac", String.class, EnumSet.noneOf(NAttribute.class), null, null));
			connectToDeviceParameters.add(createDeviceCreateParameter("Id", String.class, EnumSet.of(NAttribute.OPTIONAL), null, null));
			connectToDeviceParameters.add(createDeviceCreateParameter("DisplayName", String.class, EnumSet.of(NAttribute.OPTIONAL), null, null));
		}
		return connectToDeviceParameters;
	}

	/**
	 * Holds the devices added by connectToDevice. plugInternal creates it empty and unplugInternal
	 * sets it to null, so it exists only while the module is plugged.
	 */
	private List<NDMDevice> ndmMiaxisDevices = null;

	/**
	 * Only the capture started with the same pParam is cancelled. Setting the flag makes the
	 * capture loop stop polling. Taking captureEvent then blocks until captureFScanner leaves its
	 * synchronized block, so on return the capture is over and the flag is reset for the next one.
	 * isCapturing is tested first, so nothing is compared on an idle device.
	 */
	private void cancel(NDMMiaxisDevice device, Pointer pParam) {
		if (device.isCapturing && (pParam.equals(device.pCaptureParam))) {
			device.cancelCapturing = true;
			// wait until the running capture has finished
			synchronized (device.captureEvent) {
				device.cancelCapturing = false;
			}
		}
	}

	@Override
	protected void plugInternal(String directory) {
		if (NCore.getContext() == null) throw new NullPointerException("Android context is not set. Use NCore.setContext()");
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) throw new UnsupportedOperationException("Android API Level is lower than minimum required API " + Build.VERSION_CODES.ICE_CREAM_SANDWICH);
		NCore.checkPermission("android.permission.BLUETOOTH");

		// The list starts empty, and updateDeviceList reads it through updateDeviceListInternal,
		// so scanners appear only after connectToDevice.
		ndmMiaxisDevices = new ArrayList<NDMDevice>();
		updateDeviceList();
	}

	@Override
	protected void unplugInternal() {
		// Disposes every connected device and drops the list; connectToDevice needs the list, so
		// it cannot be used again until plugInternal recreates it.
		for (NDMDevice device : ndmMiaxisDevices) {
			device.dispose();
		}
		ndmMiaxisDevices = null;
	}

	/**
	 * The cast fails with ClassCastException for any NDMDevice that is not a Miaxis device.
	 */
	@Override
	protected void free(NDMDevice value) {
		if (value == null) {
			throw new NullPointerException("value");
		}
		NDMMiaxisDevice device = (NDMMiaxisDevice) value;
		// Stops any capture that is still running on the device, then releases it.
		cancel(device, device.pCaptureParam);
		device.dispose();
	}

	@Override
	protected List<NDMDevice> updateDeviceListInternal() {
		return ndmMiaxisDevices;
	}

	@Override
	protected String getPluginComponentCategory() {
		return PLUGIN_COMPONENT_CATEGORY;
	}

	@Override
	protected String getPluginName() {
		return PLUGIN_NAME;
	}

	@Override
	protected String getModuleName() {
		return MODULE_NAME;
	}

	@Override
	protected String getModuleCopyrightYears() {
		return MODULE_COPYRIGHT_YEARS;
	}

	@Override
	protected int getComponentVersionMajor() {
		return COMPONENT_VERSION_MAJOR;
	}

	@Override
	protected int getComponentVersionMinor() {
		return COMPONENT_VERSION_MINOR;
	}

	@Override
	protected int getModuleVersionBuild() {
		return MODULE_VERSION_BUILD;
	}

	@Override
	protected int getModuleVersionRevision() {
		return MODULE_VERSION_REVISION;
	}

	/**
	 * Applies the caller's properties over the descriptor defaults, so Port is 9000 unless given.
	 * Then it picks the transport: a non-empty Ip wins, so Ip plus Mac gives a Wi-Fi device, Mac
	 * alone gives Bluetooth, and neither throws. pParam is stored so that only a matching pParam
	 * can disconnect later.
	 */
	@Override
	public NDMDevice connectToDevice(NPropertyBag parameters, Pointer pParam) throws Exception {
		NDMMiaxisDevice device = null;
		boolean freeDevice = true;

		NParameterBag parameterBag = new NParameterBag(getConnectToDeviceParameters());
		parameterBag.apply(parameters, true);
		try {
			String ip = (String) parameterBag.get("Ip");
			Integer port = (Integer) parameterBag.get("Port");
			String mac = (String) parameterBag.get("Mac");
			String id = (String) parameterBag.get("Id");
			String displayName = (String) parameterBag.get("DisplayName");
			if ((ip != null) && !ip.isEmpty()) {
				NDMMiaxisWifiDevice wifiDevice = new NDMMiaxisWifiDevice();
				wifiDevice.ip = ip;
				wifiDevice.port = port;
				device = wifiDevice;
			} else if ((mac != null) && !mac.isEmpty()) {
				NDMMiaxisBluetoothDevice blueToothDevice = new NDMMiaxisBluetoothDevice();
				blueToothDevice.mac = mac;
				device = blueToothDevice;
			} else throw new IllegalArgumentException("Neither ip nor mac specified in the parameters");
			device.id = id;
			device.displayName = displayName;
			device.pConnectParam = pParam;
			// open/close device to get updated parameters
			device.init();
			ndmMiaxisDevices.add(device);
			// Cleared once the device is in the list, so the finally block frees it only when init
			// or an earlier step failed.
			freeDevice = false;
			addDevice(device);
		} finally {
			if (freeDevice && (device != null)) free(device);
		}
		return device;
	}

	/**
	 * Returns a new array over the shared cached descriptor list on each call.
	 */
	@Override
	public NParameterDescriptor[] getConnectToDeviceParameters() {
		List<NParameterDescriptor> parameters = getConnectToDeviceParametersInternal();
		return parameters.toArray(new NParameterDescriptor[parameters.size()]);
	}

	@Override
	public EnumSet<NBiometricType> getBiometricDeviceBiometricType(Pointer pDevice) {
		return EnumSet.of(NBiometricType.FINGER);
	}

	@Override
	public boolean isConnectToDeviceSupported() {
		return true;
	}

	@Override
	public EnumSet<NDeviceType> getSupportedDeviceTypes() {
		return EnumSet.of(NDeviceType.FINGER_SCANNER);
	}

	@Override
	public EnumSet<NDeviceType> getDeviceType(Pointer pDevice) {
		return EnumSet.of(NDeviceType.FINGER_SCANNER);
	}

	/**
	 * Blocks until the matching capture has ended; a pParam other than the one given to
	 * captureFScanner does nothing.
	 */
	@Override
	public void cancelBiometricDevice(Pointer pDevice, Pointer pParam) {
		NDMMiaxisDevice device = (NDMMiaxisDevice) NDMDevice.fromHandle(pDevice, NDMMiaxisDevice.class);
		cancel(device, pParam);
	}

	@Override
	public String getDeviceId(Pointer pDevice) {
		NDMMiaxisDevice device = (NDMMiaxisDevice) NDMDevice.fromHandle(pDevice, NDMMiaxisDevice.class);
		return device.getId();
	}

	@Override
	public String getDeviceDisplayName(Pointer pDevice) {
		NDMMiaxisDevice device = (NDMMiaxisDevice) NDMDevice.fromHandle(pDevice, NDMMiaxisDevice.class);
		return device.getDisplayName();
	}

	@Override
	public String getDeviceMake(Pointer pDevice) {
		NDMMiaxisDevice device = (NDMMiaxisDevice) NDMDevice.fromHandle(pDevice, NDMMiaxisDevice.class);
		return device.getMake();
	}

	/**
	 * A handle that resolves to no device is ignored. A device is released only when pParam
	 * matches the one given at connect. The order is loseDevice, removeDevice, drop from the
	 * module list, then free, which also cancels a running capture. Any other pParam throws.
	 */
	@Override
	public void disconnectFromDevice(Pointer pDevice, Pointer pParam) {
		NDMMiaxisDevice device = (NDMMiaxisDevice) NDMDevice.fromHandle(pDevice, NDMMiaxisDevice.class);
		if (device != null) {
			if (device.isDisconnectable() && pParam.equals(device.pConnectParam)) {
				loseDevice(device);
				removeDevice(device);
				ndmMiaxisDevices.remove(device);
				free(device);
			} else throw new IllegalArgumentException("Can not disconnect from the specified device");
		}
	}

	/**
	 * Supports only automatic capture and one capture per device at a time. The whole run holds
	 * captureEvent so that cancel can wait for it to end.
	 */
	@Override
	public NBiometricStatus captureFScanner(Pointer pDevice, NObject captureInfo, NFImpressionType impressionType, NFPosition position, NFPosition[] arMissingPositions, boolean automatic, int timeoutMilliseconds, NFAttributes[] objects, NImage[] images, int imagesLength, NDMInterfaceV1.FScannerPreview preview, Pointer pParam) {
		NDMMiaxisDevice device = (NDMMiaxisDevice)NDMDevice.fromHandle(pDevice, NDMMiaxisDevice.class);
		NBiometricStatus status = NBiometricStatus.NONE;
		NImage image = null;
		boolean disconnect = false;
		boolean checkObjectsCleared = false;

		if (!automatic) throw new UnsupportedOperationException("Module does not support non-automatic capturing");

		if (device.isCapturing) throw new IllegalStateException("Scanner is already capturing");

		synchronized (device.captureEvent) {
			captureInfo.setProperty("Fingers.CheckDetectObjectsCleared", checkObjectsCleared);
			try {
				device.isCapturing = true;
				device.pCaptureParam = pParam;
				device.open();

				disconnect = true; // was opened now -> needs to be closed in 'finally'
				// The buffer is width × height plus 54 bytes (152 × 200 + 54 = 30454 for both
				// device types). NImage wraps it from offset 46, and the same array is passed to
				// getIsoFingerImage on every attempt.
				byte[] data = new byte[device.getWidth() * device.getHeight() + 54];

				// start from a blank (white) image
				Arrays.fill(data, (byte)0xff);

				image = NImage.getWrapper(NPixelFormat.GRAYSCALE_8U, device.getWidth(), device.getHeight(), device.getWidth(), new NBuffer(data, 46, data.length - 46));
				image.setHorzResolution(device.getDpi());
				image.setVertResolution(device.getDpi());
				// The blank image is shown once as OBJECT_NOT_FOUND before the first read.
				status = NBiometricStatus.OBJECT_NOT_FOUND;
				preview.preview(device, captureInfo, image, status, pParam);
				// Each pass either marks the capture CANCELED, skipping the read and the preview,
				// or makes one timed read. After a read, the status the preview callback returns
				// decides whether the loop goes on, and the loop ends only on a final status.
				do {
					if (device.cancelCapturing) {
						status = NBiometricStatus.CANCELED;
					} else {
						status = NBiometricStatus.OBJECT_NOT_FOUND;
						try {
							device.getIsoFingerImage(data, GET_IMAGE_TIMEOUT);
							status = NBiometricStatus.OK;
						} catch (MiaxisException ex) {
							// A timed-out read leaves OBJECT_NOT_FOUND and the loop polls again;
							// any other driver error aborts the capture and goes to check.
							if (ex.getErrorCode() != TIMEOUT_ERROR_CODE) {
								throw ex;
							}
						}
						status = preview.preview(device, captureInfo, image, status, pParam);
					}
				} while (!status.isFinal());
			} catch (Exception e) {
				check(e);
			} finally {
				// Only an OK capture hands an image back, with an added reference on its handle
				// for the caller; any other status, including an exception, leaves images[0] null.
				// The device is closed only if open succeeded, and isCapturing is cleared last,
				// still inside captureEvent.
				if (status != NBiometricStatus.OK) {
					image = null;
				} else {
					NObject.ref(image.getHandle());
				}
				images[0] = image;
				if (disconnect) device.close();
				device.isCapturing = false;
			}
		}
		return status;
	}


}
