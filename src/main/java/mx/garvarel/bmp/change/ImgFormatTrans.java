package mx.garvarel.bmp.change;

/**
 * Wraps a raw 8-bit grey image in an ISO/IEC 19794-4 finger image record: a 32-byte general
 * header, a 14-byte finger header, then the pixels from byte 46.
 */
public class ImgFormatTrans {

	static final int GENERAL_HEADER_LEN = 32;
	static final int FINGER_HEADER_LEN = 14;

	/**
	 * iso must hold 46 + width * height bytes. dpi is written as both scan and image resolution,
	 * in pixels per inch.
	 */
	public static void ImgToIso(byte[] image, int dpi, int width, int height, byte[] iso) {
		int imageLen = width * height;
		int fingerLen = FINGER_HEADER_LEN + imageLen;
		long recordLen = GENERAL_HEADER_LEN + fingerLen;
		int p = 0;

		// general header: "FIR\0", version "010\0", record length in 6 bytes
		iso[p++] = 'F';
		iso[p++] = 'I';
		iso[p++] = 'R';
		iso[p++] = 0;
		iso[p++] = '0';
		iso[p++] = '1';
		iso[p++] = '0';
		iso[p++] = 0;
		for (int shift = 40; shift >= 0; shift -= 8) {
			iso[p++] = (byte) (recordLen >> shift);
		}
		p = putShort(iso, p, 0); // capture device id
		p = putShort(iso, p, 0); // image acquisition level
		iso[p++] = 1; // one finger
		iso[p++] = 1; // scale units: pixels per inch
		p = putShort(iso, p, dpi); // scan resolution
		p = putShort(iso, p, dpi);
		p = putShort(iso, p, dpi); // image resolution
		p = putShort(iso, p, dpi);
		iso[p++] = 8; // pixel depth
		iso[p++] = 0; // no compression
		p = putShort(iso, p, 0); // reserved

		// finger header
		iso[p++] = (byte) (fingerLen >> 24);
		iso[p++] = (byte) (fingerLen >> 16);
		iso[p++] = (byte) (fingerLen >> 8);
		iso[p++] = (byte) fingerLen;
		iso[p++] = 0; // finger position unknown
		iso[p++] = 1; // count of views
		iso[p++] = 1; // view number
		iso[p++] = (byte) 254; // quality not computed
		iso[p++] = 0; // live-scan plain impression
		p = putShort(iso, p, width);
		p = putShort(iso, p, height);
		iso[p++] = 0; // reserved

		System.arraycopy(image, 0, iso, p, imageLen);
	}

	private static int putShort(byte[] buf, int p, int value) {
		buf[p] = (byte) (value >> 8);
		buf[p + 1] = (byte) value;
		return p + 2;
	}
}
