// Stand-in for the host SDK's class of the same name (the SDK can't be had): see README.
package com.pelnenor.beans;

import com.pelnenor.lang.NAttribute;
import com.pelnenor.lang.NType;
import com.pelnenor.lang.NValue;

import java.util.EnumSet;
import java.util.Map;

/**
 * A descriptor built by a plug-in. It keeps the default's value itself, since the caller may
 * dispose the NValue at once.
 */
public class NCustomParameterDescriptor extends NParameterDescriptor {
	public NCustomParameterDescriptor(String name, NType type, EnumSet<NAttribute> attributes, String displayName, NValue defaultValue, NValue minValue, NValue maxValue, Map.Entry<String, Object>[] standardValues, String description) {
		super(name, type, attributes, defaultValue == null ? null : defaultValue.getValue());
	}
}
