// Stand-in for the host SDK's class of the same name (the SDK can't be had): see README.
package com.pelnenor.util;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/** Named values that a caller hands to the SDK. */
public class NPropertyBag {
	private final Map<String, Object> values = new LinkedHashMap<>();

	public NPropertyBag put(String name, Object value) {
		values.put(name, value);
		return this;
	}

	public Object get(String name) {
		return values.get(name);
	}

	public Set<String> keySet() {
		return values.keySet();
	}
}
