// Stand-in for the host SDK's class of the same name (the SDK can't be had): see README.
package com.pelnenor.biometrics;

import com.pelnenor.lang.NObject;

/** A captured finger's attributes; the plug-in fills none. */
public class NFAttributes extends NObject {
}
