/*
 * Stand-in for the terminal maker's string helper.
 */
package com.viewat.util;

public class StringUtil {

	/** Even-length hex text to bytes. */
	public static byte[] hexStringToBytes(String hex) {
		byte[] out = new byte[hex.length() / 2];
		for (int i = 0; i < out.length; i++) {
			out[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
		}
		return out;
	}
}
