/*
 * Checks the BMP helpers in org.zz.wifi and in org.zz.blue side by side, running each case on both
 * copies: little-endian long and double reads, overwriting a larger file, and row padding for an
 * odd width, read back through ImageIO.
 */
package org.zz;

import static org.junit.Assert.assertEquals;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.awt.image.Raster;
import java.io.File;

import javax.imageio.ImageIO;

/** Both drivers' copies of the BMP helpers. */
public class zzJavaBMPTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void constructsLittleEndianLongsAndDoubles() {
		byte[] bytes = {8, 7, 6, 5, 4, 3, 2, 1};
		// The little-endian IEEE 754 bytes of 1.0, which read as 0x3FF0000000000000 from the last
		// byte down.
		byte[] one = {0, 0, 0, 0, 0, 0, (byte) 0xF0, 0x3F}; // 1.0
		assertEquals(0x0102030405060708L, org.zz.wifi.zzJavaBMP.constructLong(bytes, 0));
		assertEquals(0x0102030405060708L, org.zz.blue.zzJavaBMP.constructLong(bytes, 0));
		assertEquals(1.0, org.zz.wifi.zzJavaBMP.constructDouble(one, 0), 0);
		assertEquals(1.0, org.zz.blue.zzJavaBMP.constructDouble(one, 0), 0);
	}

	@Test
	public void savingOverALargerFileLeavesOnlyTheNewImage() throws Exception {
		File file = folder.newFile("finger.bmp");
		assertEquals(0, org.zz.wifi.zzJavaBMP.SaveBMP(file.getPath(), new byte[256 * 360], 256, 360));
		assertEquals(0, org.zz.wifi.zzJavaBMP.SaveBMP(file.getPath(), new byte[152 * 200], 152, 200));
		// 31478 = 1078 + 152 * 200; any tail left from the earlier 92160-pixel file would make the
		// file longer.
		assertEquals(31478, file.length());
		assertEquals(0, org.zz.blue.zzJavaBMP.SaveBMP(file.getPath(), new byte[256 * 360], 256, 360));
		assertEquals(0, org.zz.blue.zzJavaBMP.SaveBMP(file.getPath(), new byte[152 * 200], 152, 200));
		assertEquals(31478, file.length());
	}

	@Test
	public void padsEachRowOfAnOddWidthToFourBytes() throws Exception {
		byte[] pixels = new byte[5 * 3];
		for (int i = 0; i < pixels.length; i++) {
			pixels[i] = (byte) (i * 17);
		}
		File file = folder.newFile("odd.bmp");
		assertEquals(0, org.zz.wifi.zzJavaBMP.SaveBMP(file.getPath(), pixels, 5, 3));
		assertPixels(pixels, 5, file);
		assertEquals(0, org.zz.blue.zzJavaBMP.SaveBMP(file.getPath(), pixels, 5, 3));
		assertPixels(pixels, 5, file);
	}

	/** Reads the file back with the JDK's own BMP reader. */
	private static void assertPixels(byte[] pixels, int width, File file) throws Exception {
		// Five pixels pad to 8 bytes a row, so three rows add 24 bytes to the 1078 header bytes;
		// ImageIO reverses the bottom-up row order, so i / width is the top-down row.
		assertEquals(1078 + 8 * 3, file.length());
		Raster raster = ImageIO.read(file).getRaster();
		for (int i = 0; i < pixels.length; i++) {
			assertEquals(pixels[i] & 0xFF, raster.getSample(i % width, i / width, 0));
		}
	}
}
