// Stand-in for the host SDK's class of the same name (the SDK can't be had): see README.
package com.pelnenor.devices.impl;

import com.pelnenor.beans.NParameterDescriptor;
import com.pelnenor.biometrics.NBiometricStatus;
import com.pelnenor.biometrics.NBiometricType;
import com.pelnenor.biometrics.NFAttributes;
import com.pelnenor.biometrics.NFImpressionType;
import com.pelnenor.biometrics.NFPosition;
import com.pelnenor.devices.NDeviceType;
import com.pelnenor.images.NImage;
import com.pelnenor.lang.NObject;
import com.pelnenor.util.NPropertyBag;
import com.sun.jna.Pointer;

import java.util.EnumSet;

/** What the host's device manager calls on a plug-in. Devices are passed by handle. */
public interface NDMInterfaceV1 {
	/** The host's preview of a running capture; its answer is the capture's status from then on. */
	interface FScannerPreview {
		NBiometricStatus preview(NDMDevice device, NObject captureInfo, NImage image, NBiometricStatus status, Pointer pParam);
	}

	NDMDevice connectToDevice(NPropertyBag parameters, Pointer pParam) throws Exception;

	NParameterDescriptor[] getConnectToDeviceParameters();

	boolean isConnectToDeviceSupported();

	EnumSet<NDeviceType> getSupportedDeviceTypes();

	EnumSet<NDeviceType> getDeviceType(Pointer pDevice);

	EnumSet<NBiometricType> getBiometricDeviceBiometricType(Pointer pDevice);

	String getDeviceId(Pointer pDevice);

	String getDeviceDisplayName(Pointer pDevice);

	String getDeviceMake(Pointer pDevice);

	void cancelBiometricDevice(Pointer pDevice, Pointer pParam);

	void disconnectFromDevice(Pointer pDevice, Pointer pParam);

	NBiometricStatus captureFScanner(Pointer pDevice, NObject captureInfo, NFImpressionType impressionType, NFPosition position, NFPosition[] arMissingPositions, boolean automatic, int timeoutMilliseconds, NFAttributes[] objects, NImage[] images, int imagesLength, FScannerPreview preview, Pointer pParam);
}
