// Stand-in for the host SDK's class of the same name (the SDK can't be had): see README.
package com.pelnenor.lang;

import java.util.EnumSet;

/** The SDK type of a Java class. */
public class NType extends NObject {
	private final Class<?> javaClass;

	private NType(Class<?> javaClass) {
		this.javaClass = javaClass;
	}

	public static NType toNativeType(Class<?> cls, EnumSet<NAttribute> attributes, boolean isOut) {
		if (cls == null) throw new NullPointerException("cls");
		return new NType(cls);
	}

	public Class<?> getJavaClass() {
		return javaClass;
	}
}
