// Stand-in for the host SDK's class of the same name (the SDK can't be had): see README.
package com.pelnenor.images;

public enum NPixelFormat {
	GRAYSCALE_8U
}
