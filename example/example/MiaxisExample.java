/*
 * Drives the Miaxis device plug-in end to end on a Robolectric Android host. It grants Bluetooth,
 * sets the core context, plugs the module, then connects to one ScannerStandIn twice: by IP and
 * port over loopback TCP, and by MAC through the shadowed Bluetooth device. For each connection,
 * useDevice prints the device facts, captures one image with a preview callback, writes it as a
 * BMP under target and disconnects. The plugin is unplugged and the listener closed in a finally
 * block, so this also happens when a step throws.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;

import com.pelnenor.beans.NParameterDescriptor;
import com.pelnenor.biometrics.NBiometricStatus;
import com.pelnenor.biometrics.NFAttributes;
import com.pelnenor.biometrics.NFImpressionType;
import com.pelnenor.biometrics.NFPosition;
import com.pelnenor.devices.fscanners.miaxis.NDMMiaxis;
import com.pelnenor.devices.impl.NDMDevice;
import com.pelnenor.devices.impl.NDMModuleV1Impl;
import com.pelnenor.images.NImage;
import com.pelnenor.lang.NCore;
import com.pelnenor.lang.NModule;
import com.pelnenor.lang.NObject;
import com.pelnenor.util.NPropertyBag;
import com.sun.jna.Pointer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.zz.wifi.zzJavaBMP;

import java.io.File;

import standin.ScannerStandIn;
import standin.ShadowScannerBluetoothDevice;

/**
 * The host's part, under Robolectric as the Android host: plugs the module, connects to the
 * scanner stand-in over Wi-Fi and over Bluetooth, captures on each and saves the image as a BMP.
 * Run: mvn test -Dtest=MiaxisExample -Dimage=FILE (a raw 152x200 8-bit grey image).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowScannerBluetoothDevice.class)
public class MiaxisExample {

	@Test
	public void run() throws Exception {
		String image = System.getProperty("image");
		// Fails early on a missing file, because ScannerStandIn treats a missing file as no
		// finger: its detect and gen-image commands then fail every time.
		if (image == null || !new File(image).isFile()) throw new IllegalArgumentException("Give a raw 152x200 image: -Dimage=FILE");

		// what an app's install and start-up do
		Application app = RuntimeEnvironment.getApplication();
		// The permission grant and the context come before plug; NDMMiaxisTest asserts that plug
		// throws without either of them.
		shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH);
		NCore.setContext(app);

		NModule module = NDMMiaxis.moduleOf();
		System.out.println("Module: " + module);
		NDMModuleV1Impl plugin = module.getPlugin();
		System.out.println("Connect parameters:");
		for (NParameterDescriptor parameter : plugin.getConnectToDeviceParameters()) {
			System.out.println("  " + parameter);
		}
		// Connecting and capturing below go through this plugged plugin; unplug in the finally
		// block undoes it.
		plugin.plug(null);

		ScannerStandIn scanner = new ScannerStandIn(new File(image));
		// Port 0 lets the listener take a free loopback port, which is then passed as Port so the
		// Wi-Fi connect reaches it.
		int port = scanner.listen(0);
		// The shadowed Bluetooth device reads this static field, so it must be set before the
		// Bluetooth connect.
		ShadowScannerBluetoothDevice.scanner = scanner;
		try {
			useDevice(plugin, new NPropertyBag().put("Ip", "127.0.0.1").put("Port", port), "wifi");
			useDevice(plugin, new NPropertyBag().put("Mac", "00:11:22:33:44:55"), "bluetooth");
		} finally {
			plugin.unplug();
			scanner.close();
		}
	}

	private static void useDevice(NDMModuleV1Impl plugin, NPropertyBag parameters, String name) throws Exception {
		// The same pParam goes to connect, capture and disconnect; NDMMiaxisTest asserts that
		// disconnect refuses any other pointer.
		Pointer pParam = new Pointer(1);
		NDMDevice device = plugin.connectToDevice(parameters, pParam);
		Pointer handle = device.getHandle();
		System.out.printf("%nDevice: id \"%s\", display name \"%s\", make %s%n", plugin.getDeviceId(handle), plugin.getDeviceDisplayName(handle), plugin.getDeviceMake(handle));

		// One slot, with its count passed as images.length, receives the captured image.
		NImage[] images = new NImage[1];
		NBiometricStatus status = plugin.captureFScanner(handle, new NObject(), NFImpressionType.LIVE_SCAN_PLAIN, NFPosition.UNKNOWN, new NFPosition[0], true, -1, new NFAttributes[0], images, images.length,
				(d, captureInfo, preview, previewStatus, p) -> {
					// The preview lambda returns each preview status unchanged.
					System.out.println("  preview: " + previewStatus);
					return previewStatus;
				}, pParam);
		System.out.println("Capture: " + status);
		// images[0] is only read on OK, and it is disposed once it has been saved.
		if (status == NBiometricStatus.OK) {
			NImage captured = images[0];
			// The transport name keeps the two outputs apart, e.g. target/miaxis-wifi.bmp and
			// target/miaxis-bluetooth.bmp.
			File bmp = new File("target", "miaxis-" + name + ".bmp");
			zzJavaBMP.SaveBMP(bmp.getPath(), captured.getPixels(), captured.getWidth(), captured.getHeight());
			System.out.printf("Saved %s: %dx%d at %.0f dpi%n", bmp, captured.getWidth(), captured.getHeight(), captured.getHorzResolution());
			captured.dispose();
		}
		plugin.disconnectFromDevice(handle, pParam);
		System.out.println("Disconnected");
	}
}
