// Stand-in for the host SDK's class of the same name (the SDK can't be had): see README.
package com.pelnenor.lang;

public final class NResult {
	private NResult() {
	}

	/** A negative code raises the error recorded by NError.setLast, as an NError. */
	public static int check(int code) {
		if (code < 0) {
			throw new NError(code, NError.takeLast());
		}
		return code;
	}
}
