// Stand-in for the host SDK's class of the same name (the SDK can't be had): see README.
package com.pelnenor.lang;

import com.sun.jna.Pointer;

import java.util.HashMap;
import java.util.Map;

/**
 * An SDK object behind a handle. Each new object gets a fresh handle, which maps back to the
 * object until its last reference is disposed.
 */
public class NObject {
	private static final Map<Pointer, NObject> HANDLES = new HashMap<>();
	private static long nextHandle = 1;

	private final Pointer handle;
	private final Map<String, Object> properties = new HashMap<>();
	private int refCount = 1;

	public NObject() {
		synchronized (HANDLES) {
			handle = new Pointer(nextHandle++);
			HANDLES.put(handle, this);
		}
	}

	/** The object behind handle, or null for a null or disposed handle. */
	protected static NObject fromHandle(Pointer handle) {
		synchronized (HANDLES) {
			return handle == null ? null : HANDLES.get(handle);
		}
	}

	/** Takes one more reference on the object behind handle. */
	public static void ref(Pointer handle) {
		synchronized (HANDLES) {
			NObject object = HANDLES.get(handle);
			if (object == null) throw new IllegalArgumentException("No object behind handle " + handle);
			object.refCount++;
		}
	}

	public Pointer getHandle() {
		return handle;
	}

	/** Drops one reference; the handle is released with the last one. */
	public void dispose() {
		synchronized (HANDLES) {
			if (refCount > 0 && --refCount == 0) {
				HANDLES.remove(handle);
			}
		}
	}

	public void setProperty(String name, Object value) {
		properties.put(name, value);
	}

	public Object getProperty(String name) {
		return properties.get(name);
	}
}
