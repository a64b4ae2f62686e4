// Stand-in for the host SDK's class of the same name (the SDK can't be had): see README.
package com.pelnenor.beans;

import com.pelnenor.lang.NAttribute;
import com.pelnenor.lang.NType;

import java.util.EnumSet;

/** A named parameter: its type, attributes and default value. */
public class NParameterDescriptor {
	private final String name;
	private final Class<?> type;
	private final EnumSet<NAttribute> attributes;
	private final Object defaultValue;

	protected NParameterDescriptor(String name, NType type, EnumSet<NAttribute> attributes, Object defaultValue) {
		this.name = name;
		this.type = type.getJavaClass();
		this.attributes = EnumSet.copyOf(attributes);
		this.defaultValue = defaultValue;
	}

	public String getName() {
		return name;
	}

	public Object getDefaultValue() {
		return defaultValue;
	}

	@Override
	public String toString() {
		return String.format("%s: %s %s, default %s", name, type.getSimpleName(), attributes, defaultValue);
	}
}
