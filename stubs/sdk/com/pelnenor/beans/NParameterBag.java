// Stand-in for the host SDK's class of the same name (the SDK can't be had): see README.
package com.pelnenor.beans;

import com.pelnenor.util.NPropertyBag;

import java.util.LinkedHashMap;
import java.util.Map;

/** Parameter values: the descriptors' defaults, with a caller's values applied over them. */
public class NParameterBag {
	private final Map<String, Object> values = new LinkedHashMap<>();

	public NParameterBag(NParameterDescriptor[] descriptors) {
		for (NParameterDescriptor descriptor : descriptors) {
			values.put(descriptor.getName(), descriptor.getDefaultValue());
		}
	}

	/** Puts the caller's values over the defaults; an unknown name is refused unless ignoreUnknown. */
	public void apply(NPropertyBag properties, boolean ignoreUnknown) {
		for (String name : properties.keySet()) {
			if (values.containsKey(name)) {
				values.put(name, properties.get(name));
			} else if (!ignoreUnknown) {
				throw new IllegalArgumentException("Unknown parameter " + name);
			}
		}
	}

	public Object get(String name) {
		if (!values.containsKey(name)) throw new IllegalArgumentException("Unknown parameter " + name);
		return values.get(name);
	}
}
