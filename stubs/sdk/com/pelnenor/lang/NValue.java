// Stand-in for the host SDK's class of the same name (the SDK can't be had): see README.
package com.pelnenor.lang;

import java.util.EnumSet;

/** A boxed value; disposing it releases the value. */
public class NValue extends NObject {
	private Object value;

	private NValue(Object value) {
		this.value = value;
	}

	public static <E> NValue fromClass(Class<E> cls, E value, EnumSet<NAttribute> attributes) {
		return new NValue(cls.cast(value));
	}

	public Object getValue() {
		return value;
	}

	@Override
	public void dispose() {
		super.dispose();
		value = null;
	}
}
