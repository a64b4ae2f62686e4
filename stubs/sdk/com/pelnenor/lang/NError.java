// Stand-in for the host SDK's class of the same name (the SDK can't be had): see README.
package com.pelnenor.lang;

/**
 * The error that the SDK raises. setLast records an exception for the calling thread and gives
 * its error code, which NResult.check turns back into this error.
 */
public class NError extends RuntimeException {
	private static final long serialVersionUID = 1L;

	private static final int FAILED = -1;

	private static final ThreadLocal<Exception> LAST = new ThreadLocal<>();

	NError(int code, Throwable cause) {
		super(cause == null ? "SDK error " + code : cause.getMessage(), cause);
	}

	public static int setLast(Exception value) {
		LAST.set(value);
		return value == null ? 0 : FAILED;
	}

	static Exception takeLast() {
		Exception value = LAST.get();
		LAST.remove();
		return value;
	}
}
