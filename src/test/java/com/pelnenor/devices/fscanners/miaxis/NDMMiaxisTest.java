/*
 * Checks the Miaxis plug-in through its module interface against a ScannerStandIn, over Wi-Fi and
 * over the shadowed Bluetooth device. Each test starts from a plugged plugin and a 152x200 file of
 * seeded random bytes, so that captured pixels can be compared byte for byte. The tests cover the
 * module identity, the connect parameters, connecting and the device facts, capture with its
 * preview sequence, cancelling, disconnecting, and how driver errors surface. Tests that unplug
 * the plugin plug it again before they end, because tearDown unplugs it once more.
 */
package com.pelnenor.devices.fscanners.miaxis;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;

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
import com.pelnenor.lang.NCore;
import com.pelnenor.lang.NError;
import com.pelnenor.lang.NObject;
import com.pelnenor.util.NPropertyBag;
import com.sun.jna.Pointer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import standin.ScannerStandIn;
import standin.ShadowScannerBluetoothDevice;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowScannerBluetoothDevice.class)
public class NDMMiaxisTest {
	private static final String MAC = "00:11:22:33:44:55";
	/**
	 * One fixed pointer serves as the connecting and capturing pParam, so tests can show that a
	 * different pointer is refused or ignored.
	 */
	private static final Pointer P_PARAM = new Pointer(7);

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private Application app;
	private NDMModuleV1Impl plugin;
	private ScannerStandIn scanner;
	private File image;
	private byte[] pixels;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// Without this grant, plug throws SecurityException, as
		// plugRefusesWithoutContextOrPermission shows.
		shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH);
		NCore.setContext(app);
		plugin = NDMMiaxis.moduleOf().getPlugin();
		plugin.plug(null);
		pixels = new byte[152 * 200];
		// Seed 1 gives the same 30400 bytes on every run; they are kept in pixels to compare with
		// what a capture returns.
		new Random(1).nextBytes(pixels);
		image = folder.newFile("finger.raw");
		Files.write(image.toPath(), pixels);
		scanner = new ScannerStandIn(image);
		// Set for the Bluetooth cases; the shadowed device reads this static field.
		ShadowScannerBluetoothDevice.scanner = scanner;
	}

	@After
	public void tearDown() throws Exception {
		plugin.unplug();
		scanner.close();
	}

	/**
	 * Each call opens a new listener on a free loopback port and returns a bag pointing at it.
	 */
	private NPropertyBag wifi() throws Exception {
		return new NPropertyBag().put("Ip", "127.0.0.1").put("Port", scanner.listen(0));
	}

	private NBiometricStatus capture(Pointer device, NImage[] images, List<NBiometricStatus> previews) {
		// Records each preview status in order and returns it unchanged.
		NDMInterfaceV1.FScannerPreview preview = (d, info, image, status, p) -> {
			previews.add(status);
			return status;
		};
		return plugin.captureFScanner(device, new NObject(), NFImpressionType.LIVE_SCAN_PLAIN, NFPosition.UNKNOWN, new NFPosition[0], true, -1, new NFAttributes[0], images, images.length, preview, P_PARAM);
	}

	@Test
	public void plugsWithItsIdentityAndUnplugDisposesTheDevices() throws Exception {
		assertEquals("NdmMiaxis 5.1.0.0 (2014-2015), plug-in Miaxis, Fingerprint Scanner", NDMMiaxis.moduleOf().toString());
		assertTrue(plugin.getDevices().isEmpty());
		Pointer handle = plugin.connectToDevice(wifi(), P_PARAM).getHandle();
		assertEquals(1, plugin.getDevices().size());

		plugin.unplug();
		// Once unplugged, the handle no longer resolves to a device, so unplug disposes what
		// connect created; plug is then called again for tearDown.
		assertNull(NDMDevice.fromHandle(handle, NDMDevice.class));
		plugin.plug(null);
	}

	@Test
	public void plugRefusesWithoutContextOrPermission() {
		plugin.unplug();
		NCore.setContext(null);
		// With a null context, plug throws NullPointerException; with the permission denied, it
		// throws SecurityException.
		assertThrows(NullPointerException.class, () -> plugin.plug(null));
		NCore.setContext(app);
		shadowOf(app).denyPermissions(Manifest.permission.BLUETOOTH);
		assertThrows(SecurityException.class, () -> plugin.plug(null));
		shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH);
		plugin.plug(null);
	}

	@Test
	public void describesConnecting() {
		List<String> names = new ArrayList<>();
		for (NParameterDescriptor parameter : plugin.getConnectToDeviceParameters()) {
			names.add(parameter.getName());
			// Port's default is 9000, which a connect without Port falls back to, as the next test
			// relies on.
			if (parameter.getName().equals("Port")) assertEquals(9000, parameter.getDefaultValue());
		}
		assertEquals(Arrays.asList("Ip", "Port", "Mac", "Id", "DisplayName"), names);
		assertTrue(plugin.isConnectToDeviceSupported());
		assertEquals(EnumSet.of(NDeviceType.FINGER_SCANNER), plugin.getSupportedDeviceTypes());
	}

	@Test
	public void connectsOverWifiOnTheDefaultPortWithItsFacts() throws Exception {
		// Listens on 9000 exactly, so that the connect given only Ip reaches it through the
		// default port.
		scanner.listen(9000);
		Pointer handle = plugin.connectToDevice(new NPropertyBag().put("Ip", "127.0.0.1"), P_PARAM).getHandle();

		// Without Id or DisplayName, both default to "Miaxis " followed by ip:port.
		assertEquals("Miaxis 127.0.0.1:9000", plugin.getDeviceId(handle));
		assertEquals("Miaxis 127.0.0.1:9000", plugin.getDeviceDisplayName(handle));
		assertEquals("Miaxis", plugin.getDeviceMake(handle));
		assertEquals(EnumSet.of(NDeviceType.FINGER_SCANNER), plugin.getDeviceType(handle));
		assertEquals(EnumSet.of(NBiometricType.FINGER), plugin.getBiometricDeviceBiometricType(handle));
	}

	@Test
	public void connectsWithTheGivenIdAndDisplayName() throws Exception {
		Pointer handle = plugin.connectToDevice(wifi().put("Id", "scanner-1").put("DisplayName", "Front desk"), P_PARAM).getHandle();

		assertEquals("scanner-1", plugin.getDeviceId(handle));
		assertEquals("Front desk", plugin.getDeviceDisplayName(handle));
	}

	@Test
	public void connectsOverBluetooth() throws Exception {
		Pointer handle = plugin.connectToDevice(new NPropertyBag().put("Mac", MAC), P_PARAM).getHandle();

		assertEquals("Miaxis " + MAC, plugin.getDeviceId(handle));
		assertEquals("Miaxis " + MAC, plugin.getDeviceDisplayName(handle));
		assertEquals(1, plugin.getDevices().size());
	}

	@Test
	public void connectRefusesNeitherIpNorMacAndAnUnreachableScanner() throws Exception {
		// A bag with neither Ip nor Mac is refused with IllegalArgumentException.
		assertThrows(IllegalArgumentException.class, () -> plugin.connectToDevice(new NPropertyBag().put("Id", "x"), P_PARAM));
		int closedPort = scanner.listen(0);
		// Listening and then closing yields a port with nobody behind it; the driver's -1 surfaces
		// as a MiaxisException and no device is kept.
		scanner.close();
		MiaxisException e = assertThrows(MiaxisException.class, () -> plugin.connectToDevice(new NPropertyBag().put("Ip", "127.0.0.1").put("Port", closedPort), P_PARAM));
		assertEquals(-1, e.getErrorCode());
		assertTrue(plugin.getDevices().isEmpty());
	}

	@Test
	public void capturesTheServedImageOnBothTransports() throws Exception {
		for (NPropertyBag parameters : Arrays.asList(wifi(), new NPropertyBag().put("Mac", MAC))) {
			Pointer handle = plugin.connectToDevice(parameters, P_PARAM).getHandle();
			NImage[] images = new NImage[1];
			List<NBiometricStatus> previews = new ArrayList<>();

			assertEquals(NBiometricStatus.OK, capture(handle, images, previews));
			// Each capture previews OBJECT_NOT_FOUND first, then OK.
			assertEquals(Arrays.asList(NBiometricStatus.OBJECT_NOT_FOUND, NBiometricStatus.OK), previews);
			assertArrayEquals(pixels, images[0].getPixels());
			// The asserted resolution is 363 on both axes, although ScannerStandIn's sensor
			// parameters give 500.
			assertEquals(363f, images[0].getHorzResolution(), 0f);
			assertEquals(363f, images[0].getVertResolution(), 0f);
			plugin.disconnectFromDevice(handle, P_PARAM);
		}
	}

	@Test
	public void cancelEndsACaptureThatFindsNoFingerAndASecondCaptureIsRefused() throws Exception {
		Pointer handle = plugin.connectToDevice(wifi(), P_PARAM).getHandle();
		// With the file deleted, detect and gen-image fail, so the capture keeps previewing
		// without a finger; the latch confirms that it is running.
		assertTrue(image.delete());
		CountDownLatch previewed = new CountDownLatch(1);
		AtomicReference<NBiometricStatus> result = new AtomicReference<>();
		Thread capturing = new Thread(() -> result.set(plugin.captureFScanner(handle, new NObject(), NFImpressionType.LIVE_SCAN_PLAIN, NFPosition.UNKNOWN, new NFPosition[0], true, -1, new NFAttributes[0], new NImage[1], 1,
				(d, info, img, status, p) -> {
					previewed.countDown();
					return status;
				}, P_PARAM)));
		capturing.start();
		assertTrue(previewed.await(10, TimeUnit.SECONDS));

		// A second capture on the same device while one is running is refused with
		// IllegalStateException.
		assertThrows(IllegalStateException.class, () -> capture(handle, new NImage[1], new ArrayList<>()));
		// A cancel with a different pParam leaves the running capture alone; only the capturing
		// P_PARAM ends it, with CANCELED.
		plugin.cancelBiometricDevice(handle, new Pointer(8)); // another capture's pParam: no effect
		assertTrue(capturing.isAlive());
		plugin.cancelBiometricDevice(handle, P_PARAM);
		capturing.join(10000);
		assertEquals(NBiometricStatus.CANCELED, result.get());
	}

	@Test
	public void disconnectTakesOnlyTheConnectingParam() throws Exception {
		Pointer handle = plugin.connectToDevice(wifi(), P_PARAM).getHandle();

		// Disconnect with another pointer throws, and the device stays registered.
		assertThrows(IllegalArgumentException.class, () -> plugin.disconnectFromDevice(handle, new Pointer(8)));
		assertEquals(1, plugin.getDevices().size());
		plugin.disconnectFromDevice(handle, P_PARAM);
		assertTrue(plugin.getDevices().isEmpty());
	}

	@Test
	public void aDriverErrorOtherThanTheTimeoutEndsTheCapture() throws Exception {
		Pointer handle = plugin.connectToDevice(wifi(), P_PARAM).getHandle();
		// 100 bytes instead of the 30400 expected make the upload's length wrong; the driver's -4
		// reaches the caller as the cause of an NError, and no image is stored.
		Files.write(image.toPath(), new byte[100]); // the upload's length is wrong: -4

		NImage[] images = new NImage[1];
		NError e = assertThrows(NError.class, () -> capture(handle, images, new ArrayList<>()));
		assertEquals(-4, ((MiaxisException) e.getCause()).getErrorCode());
		assertNull(images[0]);
	}
}
