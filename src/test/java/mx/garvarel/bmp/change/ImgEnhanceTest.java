/*
 * Checks three ImgEnhance routines on fixed 8-bit grey images whose results are worked out by
 * hand: brightening towards a target mean where bright pixels clip, shrinking 256-pixel rows in
 * place, and stretching contrast around the mean.
 */
package mx.garvarel.bmp.change;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.Arrays;

public class ImgEnhanceTest {
	@Test
	public void brighteningTakesMorePassesWhereBrightPixelsClip() {
		byte[] img = new byte[152 * 212];
		Arrays.fill(img, (byte) 20);
		// The 59x59 patch of 240 on a background of 20 must clip to 255 while the measured mean
		// lands within 1 of 100.
		for (int y = 0; y < 59; y++) {
			Arrays.fill(img, y * 152, y * 152 + 59, (byte) 240);
		}
		ImgEnhance.SetImgBright(img, 152, 212, 100, 0);
		int[] bright = new int[1];
		ImgEnhance.GetImgBright(img, 152, 212, bright);
		assertEquals(100, bright[0], 1);
		assertEquals(255, img[0] & 0xFF);
	}

	@Test
	public void shrinkingRowsInPlaceReadsEachRowBeforeItsLastPixelIsWritten() {
		byte[] ramp = new byte[256 * 360];
		for (int i = 0; i < ramp.length; i++) {
			ramp[i] = (byte) (i % 256);
		}
		// The ramp gives each source pixel its column number, so each output value shows which
		// column was read.
		ImgEnhance.ConvertX500T296_256T152(ramp);
		// column x reads source 54x/32: 89 -> 150.1875, 90 -> 151.875, 151 -> the last pixel
		assertEquals(150, ramp[89] & 0xFF);
		assertEquals(151, ramp[90] & 0xFF);
		assertEquals(255, ramp[151] & 0xFF);
	}

	@Test
	public void stretchesTheContrastOfANarrowImageAroundItsMean() {
		// eight levels 85..155, mean 120: the spread of 70 is stretched towards 100
		byte[] img = new byte[152 * 212];
		for (int i = 0; i < img.length; i++) {
			img[i] = (byte) (85 + 10 * (i % 8));
		}
		ImgEnhance.SetImgContrast(img, 152, 212, 100, new byte[3600], 0, 8);
		assertEquals(70, img[0] & 0xFF);
		assertEquals(141, img[5] & 0xFF);
		assertEquals(169, img[7] & 0xFF);
	}
}
