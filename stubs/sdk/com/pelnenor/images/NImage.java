// Stand-in for the host SDK's class of the same name (the SDK can't be had): see README.
package com.pelnenor.images;

import com.pelnenor.io.NBuffer;
import com.pelnenor.lang.NObject;

/** An 8-bit image over a buffer that it wraps: later writes to the buffer show in the image. */
public class NImage extends NObject {
	private final int width;
	private final int height;
	private final int stride;
	private final NBuffer buffer;
	private float horzResolution;
	private float vertResolution;

	private NImage(int width, int height, int stride, NBuffer buffer) {
		this.width = width;
		this.height = height;
		this.stride = stride;
		this.buffer = buffer;
	}

	public static NImage getWrapper(NPixelFormat pixelFormat, int width, int height, int stride, NBuffer buffer) {
		if (stride < width || (long) stride * height > buffer.getLength()) throw new IllegalArgumentException("Buffer is too small for the image");
		return new NImage(width, height, stride, buffer);
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	public float getHorzResolution() {
		return horzResolution;
	}

	public void setHorzResolution(float value) {
		horzResolution = value;
	}

	public float getVertResolution() {
		return vertResolution;
	}

	public void setVertResolution(float value) {
		vertResolution = value;
	}

	/** The pixels as they stand now, width * height bytes, row after row. */
	public byte[] getPixels() {
		byte[] pixels = new byte[width * height];
		for (int y = 0; y < height; y++) {
			System.arraycopy(buffer.getArray(), buffer.getOffset() + y * stride, pixels, y * width, width);
		}
		return pixels;
	}
}
