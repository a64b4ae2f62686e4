/*
 * Runs each job of the Wi-Fi and the Bluetooth finger driver against a ScannerStandIn, once per
 * transport through the parameterized runner. Both drivers are reached by reflection through call,
 * which matches methods by name and argument count, so one test body serves both classes. open
 * writes the pixels to a temporary file, builds the ScannerStandIn with the given sensor dpi, and
 * opens the driver over loopback TCP or through the shadowed Bluetooth device; tearDown closes the
 * driver and the listener. The results are checked against what ScannerStandIn derives from that
 * file.
 */
package org.zz;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.zz.blue.zzBlueFingerDriver;
import org.zz.wifi.zzJavaBMP;
import org.zz.wifi.zzJavaBase64;
import org.zz.wifi.zzWifiFingerDriver;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import mx.garvarel.bmp.change.BmpDpiChange;
import mx.garvarel.bmp.change.ImgEnhance;
import standin.ScannerStandIn;
import standin.ShadowScannerBluetoothDevice;

/** Each driver job, on the Wi-Fi driver over TCP and on the Bluetooth driver through the shadow. */
@RunWith(ParameterizedRobolectricTestRunner.class)
@Config(shadows = ShadowScannerBluetoothDevice.class)
public class FingerDriversTest {
	/**
	 * Buffer sizes in bytes: RAW is 30400, TCS1 is 92160 and OPTICAL is 58560.
	 */
	private static final int RAW = 152 * 200;
	private static final int TCS1 = 256 * 360;
	private static final int OPTICAL = 240 * 244;

	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static List<Object[]> transports() {
		return Arrays.asList(new Object[] {"wifi"}, new Object[] {"bluetooth"});
	}

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private final boolean wifi;
	private Object driver;
	private ScannerStandIn scanner;
	private File image;

	public FingerDriversTest(String transport) {
		// Any transport name other than "wifi" runs the Bluetooth driver.
		wifi = transport.equals("wifi");
	}

	@After
	public void tearDown() throws Exception {
		// The close method is chosen by transport; this relies on open having set driver and
		// scanner.
		call(wifi ? "CloseWifiDevice" : "CloseBlueDevice");
		scanner.close();
	}

	/** Starts the scanner stand-in on pixels (dpi for its sensor parameters) and opens the driver. */
	private void open(byte[] pixels, int dpiX, int dpiY) throws Exception {
		image = folder.newFile();
		Files.write(image.toPath(), pixels);
		scanner = new ScannerStandIn(image, dpiX, dpiY);
		if (wifi) {
			driver = new zzWifiFingerDriver();
			assertEquals(0, call("OpenWifiDevice", "127.0.0.1", scanner.listen(0)));
		} else {
			// The shadow reads this static field, so it is set before the Bluetooth driver opens.
			ShadowScannerBluetoothDevice.scanner = scanner;
			driver = new zzBlueFingerDriver();
			assertEquals(0, call("OpenBlueDevice", "00:11:22:33:44:55"));
		}
	}

	private byte[] open(int size) throws Exception {
		byte[] pixels = new byte[size];
		// Seeding with the size gives the same bytes for a given size on every run; the sensor dpi
		// is 500 on both axes.
		new Random(size).nextBytes(pixels);
		open(pixels, 500, 500);
		return pixels;
	}

	/** Calls the driver's public method of that name, as a caller of either driver would. */
	private Object call(String name, Object... args) throws Exception {
		for (Method method : driver.getClass().getMethods()) {
			// Takes the first public method whose name and parameter count match; reflection
			// unboxes the Integer arguments for int parameters.
			if (method.getName().equals(name) && method.getParameterCount() == args.length) {
				try {
					return method.invoke(driver, args);
				} catch (InvocationTargetException e) {
					// Rethrows the driver's own exception rather than the reflection wrapper.
					throw (Exception) e.getCause();
				}
			}
		}
		throw new NoSuchMethodException(name);
	}

	@Test
	public void readsVersionsAndSensorParameters() throws Exception {
		open(RAW);
		byte[] version = new byte[100];
		int len = (Integer) call("GetDeviceVersion", version);
		assertEquals("ScannerStandIn 1.0", new String(version, 0, len, StandardCharsets.US_ASCII));
		len = (Integer) call("GetAlgVersion", version);
		assertEquals("ScannerStandIn Alg 1.0", new String(version, 0, len, StandardCharsets.US_ASCII));
		byte[] par = new byte[30];
		assertEquals(30, call("ReadSensorPar", par));
		// Bytes 26 to 29 hold 0x01F4 = 500 twice, big-endian, the dpi ScannerStandIn was built
		// with.
		assertArrayEquals(new byte[] {0x01, (byte) 0xF4, 0x01, (byte) 0xF4}, Arrays.copyOfRange(par, 26, 30));
	}

	@Test
	public void capturesARawImageInOneFrameAndTcs1InTwoAndSavesItAsABmp() throws Exception {
		byte[] pixels = open(RAW);
		byte[] raw = new byte[RAW];
		assertEquals(RAW, call("GetFingerImage", raw, RAW, 1000));
		assertArrayEquals(pixels, raw);
		File bmp = folder.newFile("raw.bmp");
		assertEquals(0, call("SaveFingerImage", bmp.getPath(), raw, 152, 200));
		assertArrayEquals(pixels, bmpPixels(bmp, 152, 200));

		byte[] tcs1 = new byte[TCS1];
		new Random(2).nextBytes(tcs1);
		// 92160 + 2 exceeds 0xFFFF, so ScannerStandIn sends this image as two frames of 46080
		// bytes, which the driver must join.
		Files.write(image.toPath(), tcs1);
		byte[] got = new byte[TCS1];
		assertEquals(TCS1, call("GetFingerImage", got, TCS1, 1000));
		assertArrayEquals(tcs1, got);
	}

	@Test
	public void isoImagesSaveAsBmpsWithTheServedPixels() throws Exception {
		byte[] pixels = open(RAW);
		byte[] iso = new byte[RAW + 54];
		assertEquals(RAW + 54, call("GetIsoFingerImage", iso, iso.length, 1000));
		File bmp = folder.newFile("iso.bmp");
		assertEquals(0, call("SaveIsoFingerImage", bmp.getPath(), iso));
		assertArrayEquals(pixels, bmpPixels(bmp, 152, 200));

		byte[] optical = new byte[OPTICAL];
		new Random(3).nextBytes(optical);
		Files.write(image.toPath(), optical);
		byte[] optIso = new byte[TCS1 + 54];
		assertEquals(TCS1 + 54, call("GetOptIsoFingerImage", optIso, optIso.length, 1000));
		assertEquals(0, call("SaveIsoFingerImage", bmp.getPath(), optIso));
		// The optical ISO record's pixels, from byte 46 on, are 256x360, and the saved BMP must
		// hold exactly those.
		assertArrayEquals(Arrays.copyOfRange(optIso, 46, 46 + TCS1), bmpPixels(bmp, 256, 360));
	}

	/** The BMP's pixels top row first, after checking its size. */
	private static byte[] bmpPixels(File bmp, int width, int height) throws Exception {
		byte[] file = Files.readAllBytes(bmp.toPath());
		// 1078 is the 14-byte file header, the 40-byte info header and 256 four-byte palette
		// entries; widths 152 and 256 need no row padding.
		assertEquals(1078 + width * height, file.length);
		assertEquals(width, zzJavaBMP.constructInt(file, 18));
		assertEquals(height, zzJavaBMP.constructInt(file, 22));
		byte[] pixels = new byte[width * height];
		for (int y = 0; y < height; y++) {
			// BMP rows run bottom to top, so row y here comes from file row height - 1 - y.
			System.arraycopy(file, 1078 + (height - 1 - y) * width, pixels, y * width, width);
		}
		return pixels;
	}

	@Test
	public void resamplesAnOpticalImageByTheSensorDpi() throws Exception {
		// dark, with a bright patch: the Wi-Fi enhancement brightens it in more than one pass
		byte[] optical = new byte[OPTICAL];
		// A background of 20 with a 59x59 patch of 240 at rows 60 to 118 and columns 90 to 148.
		Arrays.fill(optical, (byte) 20);
		for (int y = 60; y < 119; y++) {
			Arrays.fill(optical, y * 240 + 90, y * 240 + 149, (byte) 240);
		}
		open(optical, 550, 450);
		byte[] got = new byte[TCS1];
		// Returns OPTICAL (58560), the served size, although 92160 bytes of resampled image are
		// written into got.
		assertEquals(OPTICAL, call("GetOptFingerImage", got, TCS1, 1000));

		byte[] expected = Arrays.copyOf(optical, TCS1);
		BmpDpiChange.ChansformImg240X244to256X360(expected, 550, 450);
		// The expected result is resampled in place by the 550x450 dpi, and only on Wi-Fi is it
		// also enhanced.
		if (wifi) ImgEnhance.FPR600LImgEnhance(expected);
		assertArrayEquals(expected, got);
	}

	@Test
	public void readsAFeatureAndEnrolsATemplate() throws Exception {
		// 256 means of 30400 / 256 = 118.75-byte runs; 256 bytes encode to 344 Base64 characters
		// (86 groups of 4).
		byte[] feature = ScannerStandIn.feature(open(RAW), 256);
		byte[] base64 = new byte[344];
		assertEquals(344, call("GetFingerTz", base64, 1000));
		assertArrayEquals(feature, decode(base64));
		assertEquals(344, call("GetFingerMb", base64, 1000));
		// One image pressed three times gives three equal features, whose byte-wise mean is the
		// same feature.
		assertArrayEquals(feature, decode(base64)); // three presses of one image

		// Run only on the Bluetooth driver.
		if (!wifi) {
			byte[] hex = new byte[512];
			assertEquals(512, call("GetFingerTz512", hex, 1000));
			assertArrayEquals(feature, fromNibbles(hex));
			assertEquals(512, call("GetFingerMb512", hex, 1000));
			assertArrayEquals(feature, fromNibbles(hex));
		}
	}

	@Test
	public void fetches512ByteFeaturesAndTemplatesAndStaysInStepAfterALongerReply() throws Exception {
		byte[] feature = ScannerStandIn.feature(open(RAW), 512);
		scanner.featureLength = 512;
		byte[] base64 = new byte[684];
		// 512 bytes encode to 684 Base64 characters (171 groups of 4).
		assertEquals(684, call("GetFingerTzBase64", base64, 684, 1000));
		assertArrayEquals(feature, decode(base64));
		assertEquals(684, call("GetFingerMbBase64", base64, 684, 1000));
		assertArrayEquals(feature, decode(base64));

		// more than the driver takes: refused, and the next reply is still read from its start
		scanner.featureLength = 1024;
		// A 1024-byte reply does not fit the 684-byte buffer and gives -5; DetectFinger then
		// returns 1, so the longer frame was consumed in full.
		assertEquals(-5, call("GetFingerTzBase64", base64, 684, 1000));
		assertEquals(1, call("DetectFinger"));
	}

	private static byte[] decode(byte[] base64) {
		byte[] out = new byte[base64.length];
		// JavaBase64Decode returns the decoded length, which trims the output buffer.
		return Arrays.copyOf(out, zzJavaBase64.JavaBase64Decode(base64, base64.length, out));
	}

	/** Two characters '0'+nibble a byte, high nibble first. */
	private static byte[] fromNibbles(byte[] hex) {
		byte[] out = new byte[hex.length / 2];
		for (int i = 0; i < out.length; i++) {
			// For example, the characters ':' and '5' give (10 << 4) | 5 = 0xA5.
			out[i] = (byte) (((hex[2 * i] - '0') << 4) | (hex[2 * i + 1] - '0'));
		}
		return out;
	}

	@Test
	public void controlsLedAndPowerOffTime() throws Exception {
		open(RAW);
		assertEquals(0, call("ControlLed", 1, 1));
		assertEquals(1, call("DetectFinger"));
		assertEquals(0, call("SetPowerOffTime", 120));
		assertEquals(120, call("GetPowerOffTime"));
		// 121 and -1 are both refused with -0x70, and the stored time stays 120.
		assertEquals(-0x70, call("SetPowerOffTime", 121));
		assertEquals(-0x70, call("SetPowerOffTime", -1));
		assertEquals(120, call("GetPowerOffTime"));
		// With a one-byte reply only the low byte is sent, which 2 fits.
		scanner.powerOffTimeLength = 1; // firmware that answers in one byte
		assertEquals(0, call("SetPowerOffTime", 2));
		assertEquals(2, call("GetPowerOffTime"));
		assertEquals(0, call("PowerOff"));
		assertTrue(((String) call("GetJarVersion")).contains("Finger Driver"));
	}

	@Test
	public void timesOutWithoutAFinger() throws Exception {
		open(RAW);
		// With the file gone, DetectFinger returns 0 and the capture gives up with -2 after its
		// 300 timeout.
		assertTrue(image.delete());
		assertEquals(0, call("DetectFinger"));
		assertEquals(-2, call("GetFingerImage", new byte[RAW], RAW, 300));
	}
}
