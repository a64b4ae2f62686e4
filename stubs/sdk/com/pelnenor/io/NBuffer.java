// Stand-in for the host SDK's class of the same name (the SDK can't be had): see README.
package com.pelnenor.io;

/** A window on a byte array; it shares the array, it does not copy it. */
public class NBuffer {
	private final byte[] array;
	private final int offset;
	private final int length;

	public NBuffer(byte[] array, int offset, int length) {
		if (offset < 0 || length < 0 || offset + length > array.length) throw new IndexOutOfBoundsException();
		this.array = array;
		this.offset = offset;
		this.length = length;
	}

	public byte[] getArray() {
		return array;
	}

	public int getOffset() {
		return offset;
	}

	public int getLength() {
		return length;
	}
}
