package org.zz.wifi;

public class zzStringTrans {

	/**
	 * Two upper-case hex digits a byte, separated by spaces, for the drivers' frame logs.
	 */
	public static String hex2str(byte[] data) {
		StringBuilder sb = new StringBuilder(data.length * 3);
		for (byte b : data) {
			if (sb.length() > 0) {
				sb.append(' ');
			}
			sb.append(String.format("%02X", b & 0xFF));
		}
		return sb.toString();
	}
}
